/*
 * Shows a small rounded spinner in a transparent dialog near the bottom of the screen; the window
 * neither takes focus nor receives touches, so the activity stays usable. Lua sets its state
 * through run() with the value at index 3: 0 hides the spinner, 1 shows it tinted grey, and any
 * other value shows it in white or black depending on the theme. The constructor already shows the
 * dialog when the activity is alive, but the spinner stays hidden until a state change makes it
 * visible.
 */
package com.prinovik.v1x;

import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatDialog;

import org.garmera.Lua;

public class JUiProgress extends  AppCompatDialog implements Lua.Function{
   private static final int GRY=Color.parseColor("#7f7f7f");
   /**
    * Starts at 0, so a first state(0) returns early and the spinner stays GONE instead of
    * INVISIBLE.
    */
   int _state=0;
   final JUi ui;
   private  final RelativeLayout progressParent;
   private final ProgressBar progress;

  public JUiProgress(final JUi ui) {
	 super(ui);
	 requestWindowFeature(Window.FEATURE_NO_TITLE);
	 final Window window = getWindow();
	 window.getDecorView().setBackgroundResource(android.R.color.transparent);
	 window.setGravity(Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL);
	 setCancelable(false);
	 setCanceledOnTouchOutside(false);
	 // not focusable, not touchable, no dim behind
	 int flags=WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE|WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
		 |WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL|WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
		 |WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR;
	 // FLAG_DIM_BEHIND is in the mask but not in the value, so dimming is switched off.
	 window.setFlags(flags, flags|WindowManager.LayoutParams.FLAG_DIM_BEHIND);
	 window.setFormat(PixelFormat.TRANSLUCENT);
	 window.getAttributes().windowAnimations = 0;
	 WindowManager.LayoutParams wmlp = window.getAttributes();
	 wmlp.windowAnimations = 0;
	 // With bottom gravity, y lifts the dialog up from the screen's bottom edge.
	 wmlp.y = ui.px(50.);
	 window.setAttributes(wmlp);
	 int sz_pd=ui.px(50);
	 // Half the side of the square, so the rounded box becomes a circle.
	 int radius=sz_pd/2;

	 this.ui = ui;
	 progressParent= new RelativeLayout(ui);
	 progressParent.setClickable(false);
	 progressParent.setFocusable(false);
	 RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(sz_pd, sz_pd);
	 layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
	 layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
	 int pd=ui.px(2.);
	 progressParent.setPadding(pd, pd, pd, pd);
	 progressParent.setLayoutParams(layoutParams);
	 progressParent.setVisibility(View.GONE);
	 progressParent.setAlpha(.8f);
	 // The radius is cut to one byte and repeated in all four bytes: 25 becomes 0x19191919, while
	 // 300 would become 44.
	 radius&=0xff;
	 ui.binder.bind_style(progressParent,-1,1,radius<<24 | (radius<<16) | (radius<<8) |radius,0,4,null);
	 progress = new ProgressBar(ui);
	 progress.setPadding(0, 0, 0, 0);
	 progress.setClickable(false);
	 progress.setFocusable(false);
	 RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ui.px(44), sz_pd-ui.px(6));
	 ui.set_margin(progress,pd,pd,pd,pd);
	 // This tint applies only until the first visible state, which sets its own color.
	 if (ui.config.theme_mode==0)
		 progress.getIndeterminateDrawable().setColorFilter(Color.parseColor("#111111"), android.graphics.PorterDuff.Mode.SRC_IN);
	 else
		 progress.getIndeterminateDrawable().setColorFilter(Color.parseColor("#EEEEEE"), android.graphics.PorterDuff.Mode.SRC_IN);
	 lp.addRule(RelativeLayout.CENTER_IN_PARENT);
	 progressParent.addView(progress,lp);
	 setContentView(progressParent);
	 // Showing a dialog for an activity that is finishing is skipped, as is showing one before app
	 // is set.
	 if (!isShowing()&&!ui.isFinishing()&&ui.app!=null)
		 show();
  }
  private void state(int s){
	 // Repeating the current state does nothing, and a dismissed dialog is shown again when a new
	 // state arrives.
	 if (s==_state)return;
	 _state=s;
	 if (!isShowing()){
			if (ui.isFinishing()||ui.app==null)
				return;
			show();
	 }
	 if (s==0)
	   progressParent.setVisibility(View.INVISIBLE);
	 else if (s==1){
	   progress.getIndeterminateDrawable().setColorFilter(GRY,android.graphics.PorterDuff.Mode.SRC_IN);
	   progressParent.setVisibility(View.VISIBLE);
	 }
	 else{
	   progress.getIndeterminateDrawable().setColorFilter(ui.config.theme_mode==0?Color.WHITE:Color.BLACK,android.graphics.PorterDuff.Mode.SRC_IN);
	   progressParent.setVisibility(View.VISIBLE);
	 }
  }
  @Override
  public int run(long L) throws Exception{
	  state(Lua.tointeger(L,3));
	  return 0;
  }
}
