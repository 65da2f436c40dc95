/*
 * Shows a floating, movable and resizable log panel over the app root layout, and serves as the
 * RecyclerView adapter for its lines. Lua drives it through run(), which picks an action from the
 * string at stack index 3; "add" stamps a line with the time elapsed since the activity was
 * created and scrolls to it. Buttons clear, minimize, maximize, or ask a global Lua function to
 * close the panel. The bar drags the panel and the resize handle resizes it; both share one touch
 * handler, which records the start on down, applies the delta on move and clamps size and position
 * when the gesture ends.
 */
package com.prinovik.v1x;

import android.graphics.Color;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Locale;

import org.garmera.Lua;

public class  JUiLog extends RecyclerView.Adapter<JUiLog.ViewHolder> implements Lua.Function, View.OnTouchListener,
			View.OnClickListener{
				private boolean isMoving=false;
				private float initialX,initialY;
				private int pinitialX,pinitialY;
				/**
				 * Indexed by level, so a level must be 0 to 4 or binding throws.
				 */
				private  final char[]  Level_Char={'E','W','I','D','V'};
				private  final RecyclerView recycler_view;
				private  final CardView card_view;
				private  final LinearLayoutCompat lnc_bar;
				private  final ImageView img_resize;
				final ImageView img_maximize;
				View parent;
				/**
				 * One row per level: the level badge's background color, the badge's text color,
				 * and the message text color.
				 */
				private  final int[][] ico_cols={
		{Color.parseColor("#FFCE5B56"),Color.parseColor("#FFFEFEFE"),Color.parseColor("#cc3300")},
		{Color.parseColor("#FFF4E9C0"),Color.parseColor("#FF405E88"),Color.parseColor("#cc9900")},
		{Color.parseColor("#FFCEE6FE"),Color.parseColor("#FF040000"),Color.parseColor("#006600")},
		{Color.parseColor("#FFCEE6FE"),Color.parseColor("#FF4E6468"),Color.parseColor("#333333")},
		{Color.parseColor("#FFCEE6FE"),Color.parseColor("#FF4E6468"),Color.parseColor("#333333")}
	};
  private  final int back_dup_col=Color.parseColor("#fffafafa");
  private  final ArrayList<Item> items;
  public  final JUi ui;
  public final long L;
  /**
   * Longest message length bound so far; clear() sets it back to 0.
   */
  private int max_str_len=0;
  /**
   * Empties the list, then detaches the whole inflated panel from the root layout.
   */
  public void close(){
	  clear();
	  ((RelativeLayout)ui.findViewById(R.id.rl_app_root)).removeView(parent);
  }
  public void minimize(){
	  card_view.setVisibility(View.GONE);
	  img_maximize.setVisibility(View.VISIBLE);
  }
  public void maximize(){
	  img_maximize.setVisibility(View.GONE);
	  card_view.setVisibility(View.VISIBLE);
  }
  @Override
  public int run(long L) throws Exception {
	  String a=Lua.tostring(L,3);
	  switch(a){
	  	case "minimize":minimize();break;
		case "maximize":maximize();break;
		case "clear":clear();break;
	  	case "this":Lua.pushjavaobject(L,this);return 1;
		case "add":
				byte[]bA=Lua.tobuffer(L,5);
  				 String str=new String(bA,"UTF-8");
				 // ArrayList.add always returns true, so the value pushed back to Lua is always
				 // true.
				 boolean flag=items.add(new Item(Lua.tointeger(L,4),str));
				 if (flag){
						notifyItemInserted( items.size() - 1);
						recycler_view.smoothScrollToPosition(items.size() - 1);
				 }
				 Lua.pushboolean(L,flag);
				 return 1;
	  	default:throw ui.app.not_imp;
	  }

	  return 0;
  }
  @Override
  public void onClick(View v){
  	 if (v.getId()==R.id.img_log_clear)
		  clear();
	 else if(v.getId()==R.id.img_log_close){
		  // Close goes through the global Lua function stored at JApp.APP_G_L_FN_IDX, called with
		  // ("Log", "close") and no results, instead of calling close() directly.
		  Lua.rawgeti(L, Lua.GLOBALSINDEX, JApp.APP_G_L_FN_IDX);
		  Lua.pushstring(L,"Log");
		  Lua.pushstring(L,"close");
		  ui.app.pcall(2,0);
	 }
	 else if(v.getId()==R.id.img_log_maximize)
		maximize();
	 else if(v.getId()==R.id.img_log_minimize)
		minimize();

  }

  public void clear(){
		// The count is read before clearing because the removal notice needs the old size.
		int sz=items.size();
	  	items.clear();
	   notifyItemRangeRemoved(0, sz);
	   max_str_len=0;
  }
  class ViewHolder extends RecyclerView.ViewHolder{

	  final TextView time, level, msg;


	  public ViewHolder(View itemView) {
	   super(itemView);
	   time =  itemView.findViewById(R.id.time);
	   time.setTextColor(ui.config.s_color[2][ui.config.theme_mode]);
	   level =  itemView.findViewById(R.id.level);
	   msg =itemView.findViewById(R.id.msg);
	   	// setLetterSpacing exists only from API 21 on.
	   	if (android.os.Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP){
			time.setLetterSpacing(-0.05f);
			msg.setLetterSpacing(-0.05f);
		}
	  }
  }
	// one log line with its level, message and timestamp
	  class Item{
		public  final int level;
		public  final String time;
		public  final String msg;
		public Item(int level,String msg){

			this.level=level;
			this.msg=msg;

			// Elapsed time is split into minutes, seconds and milliseconds: 125042 ms gives m=2,
			// s=5, ms_=42, formatted as "2:05.042".
			long ms=System.currentTimeMillis()-ui.create_time,
			m=ms/60000,
			s=(ms%60000)/1000,
			ms_ = ms%1000;
			this.time=String.format(Locale.US,"%d:%02d.%03d",m,s,ms_);
		}
	  }
  public JUiLog(JUi ui) {

    this.ui = ui;
	// Inflated with no root, so the panel gets its MATCH_PARENT params when it is added at the end
	// of the constructor.
	parent=LayoutInflater.from(ui).inflate(R.layout.log_panel,null,false);
    L = this.ui.app.L;
    recycler_view = parent.findViewById(R.id.cycler_log_container);
	recycler_view.setLayoutManager(new LinearLayoutManager(ui));
    recycler_view.setAdapter(this);
    card_view=parent.findViewById(R.id.card_log_container);
	if (ui.config.theme_mode==1)
		card_view.setCardBackgroundColor(Color.parseColor("#FFFFFF"));
	else
		card_view.setCardBackgroundColor(Color.parseColor("#000000"));
	img_maximize=parent.findViewById(R.id.img_log_maximize);
	img_maximize.setOnClickListener(this);
	lnc_bar=parent.findViewById(R.id.lnc_log_bar);
	// The bar and the resize handle share onTouch, which tells them apart by view id.
	lnc_bar.setOnTouchListener(this);
	img_resize=parent.findViewById(R.id.img_log_resize);
	img_resize.setOnTouchListener(this);
	parent.findViewById(R.id.img_log_clear).setOnClickListener(this);
	parent.findViewById(R.id.img_log_close).setOnClickListener(this);
	parent.findViewById(R.id.img_log_minimize).setOnClickListener(this);
    items=new ArrayList<>();
	((RelativeLayout)ui.findViewById(R.id.rl_app_root)).addView(parent,new ViewGroup.LayoutParams(
												ViewGroup.LayoutParams.MATCH_PARENT,
												ViewGroup.LayoutParams.MATCH_PARENT));
  }
  @Override
  public ViewHolder onCreateViewHolder( ViewGroup parent, int viewType) {
    final View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.log_item_layout, parent, false);
    return new ViewHolder(v);
  }
  @Override
  public void onBindViewHolder(ViewHolder holder, int position){

  	final Item item=items.get(position);
  	holder.time.setText(item.time);
  	holder.level.setText(String.valueOf(Level_Char[item.level]));
  	holder.level.setBackgroundColor(ico_cols[item.level][0]);
	holder.level.setTextColor(ico_cols[item.level][1]);
	holder.msg.setTextColor(ico_cols[item.level][2]);
	holder.msg.setText(item.msg);
	int len = item.msg.length();
	// When a longer message binds, the list's minimum width is set to its parent's current width.
	if (len>max_str_len){
	   max_str_len = len;
	   recycler_view.setMinimumWidth(((ViewGroup)recycler_view.getParent()).getWidth());
	}
  }


  @Override
  public int getItemCount() {
	return items.size();
  }
  @Override
  public boolean onTouch(View view, MotionEvent event) {
	  switch (event.getAction()) {
				// Saves the raw start point, plus the starting size when resizing or the starting
				// margins when moving.
				case MotionEvent.ACTION_DOWN:
					isMoving=true;
					 initialX = event.getRawX();
					 initialY = event.getRawY();
					 boolean resize= view.getId()==R.id.img_log_resize;
					 RelativeLayout.LayoutParams lparam=(RelativeLayout.LayoutParams)card_view.getLayoutParams();
					 pinitialX = resize?lparam.width:lparam.leftMargin;
					 pinitialY = resize?lparam.height:lparam.topMargin;
					 break;

				// The new value is the start value plus the finger's offset: a leftMargin of 40
				// dragged by dx=25.7 becomes 65.
				case MotionEvent.ACTION_MOVE:
					if (isMoving) {
						 float dx = event.getRawX() -initialX;
						 float dy = event.getRawY() -initialY;
						 resize= view.getId()==R.id.img_log_resize;
						 lparam=(RelativeLayout.LayoutParams)card_view.getLayoutParams();
						 if (resize){
						 	lparam.width=pinitialX + (int)dx;
						 	lparam.height=pinitialY + (int)dy;
						 }else{
						 	lparam.leftMargin=pinitialX + (int)dx;
						 	lparam.topMargin=pinitialY + (int)dy;
						 }
						 card_view.setLayoutParams(lparam);
					}
					break;

				// Any other action, such as up or cancel, ends the drag and enforces the limits.
				default:
					isMoving=false;

					// keep the panel at least 200x100 and inside the parent view
					int pw=parent.getWidth(),
						ph=parent.getHeight();
					int sw_w=ui.pxNoZoom(200.0),
						sw_h=ui.pxNoZoom(100.0);
					lparam=(RelativeLayout.LayoutParams)card_view.getLayoutParams();
					if (lparam.width< sw_w)
						 lparam.width=sw_w;
					if (lparam.height< sw_h)
						 lparam.height=sw_h;
					// With pw=1080 and sw_w=400, a leftMargin of 900 leaves 180 px, so it moves to
					// 680. The check below for a margin under 0 runs after this one, so 0 wins
					// when the parent is narrower than the minimum.
					if (pw-lparam.leftMargin< sw_w)
						 lparam.leftMargin=pw-sw_w;
					if (lparam.leftMargin<0)
						 lparam.leftMargin=0;
					if (ph-lparam.topMargin< sw_h)
						 lparam.topMargin=ph-sw_h;
					if (lparam.topMargin<0)
						 lparam.topMargin=0;
					card_view.setLayoutParams(lparam);
					break;
			}
			// Consuming every event keeps the move events coming to this view.
			return true;
	  }


  }
