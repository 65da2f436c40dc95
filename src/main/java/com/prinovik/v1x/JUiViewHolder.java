/*
 * Binds one JUiItem row of a RecyclerView list to one of seventeen inflated layouts and reports
 * user actions on that row to a Lua script. getItemViewType maps item.layout_type to a layout
 * resource, onCreateViewHolder inflates that resource, and the constructor looks up only the child
 * views that layout has, so later code tests views for null. onBindViewHolder then sets margins,
 * style, text, control state, the nested grid and the image slots, and onViewRecycled undoes
 * per-item state before reuse. Clicks, long clicks, text changes and editor actions all build the
 * same call through pre_call on the app's Lua state and run it with pcall, so an item must be
 * bound before any of them can reach the script.
 */
package com.prinovik.v1x;

import android.annotation.SuppressLint;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import org.garmera.Lua;

/**
 * Acts as the listener for its own views; the handlers that call Lua read the item field set by
 * the latest bind.
 */
class JUiViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener, TextWatcher, View.OnKeyListener, TextView.OnEditorActionListener, View.OnTouchListener, View.OnFocusChangeListener
{
    static final int BIND_MSG_IMAGES = 2;
    static final int BIND_MSG_SUB_CONTAINER = 1;

    /**
     * gone, visible and invisible call setVisibility only when the state differs, so a rebind with
     * the same state makes no call.
     */
    private static void gone(View v)
    {
        if (v.getVisibility() != View.GONE)
        {
            v.setVisibility(View.GONE);
        }
    }

    private static void visible(View v)
    {
        if (v.getVisibility() != View.VISIBLE)
        {
            v.setVisibility(View.VISIBLE);
        }
    }

    private static void invisible(View v)
    {
        if (v.getVisibility() != View.INVISIBLE)
        {
            v.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * The owning screen, which supplies the Lua app, the binder that styles views, config, and the
     * pool shared by nested grids.
     */
    final JUi ui;
    //
    // this is created once for each vh instance only
    //
    public View root;
    public LinearLayout ll_root;
    public EditText v_input;
    public ProgressBar v_progress;
    public View v_progress_line = null;
    public TextView tv_text_top, tv_text_bottom;
    public JWebViewHolder v_web;
    public JAdViewHolder v_ads;
    public SwitchCompat v_switch;
    public CheckBox v_checkbox;
    public ImageView img_eye;
    public RadioButton v_radio;
    GridLayoutManager v_grid;
    RecyclerView v_cycler;
    JUiSubContainerView v_sub_container;
    /**
     * Slots 0 to 4 hold left_1, left_2, right_1, right_2 and center; a slot stays null when the
     * inflated layout lacks that view, and bind_image then skips it.
     */
    public ImageView[] img_image = new ImageView[5];
    JUiItem item;
    /**
     * Counts binds over the holder's life; onViewRecycled does not reset it.
     */
    int bind_num = 0;

    private final int MARGIN_X = 6;
    private final int MARGIN_Y = 3;
    private final int PADDING = 4;
    /**
     * Packs four 8-bit fields, 6, 3, 6, 3 from the high byte down, matching MARGIN_X and MARGIN_Y;
     * it is passed to bind_margin for rows that are neither header nor footer.
     */
    private final int DEF_MARGIN = 0b00000110000000110000011000000011;
    /**
     * Same packing as DEF_MARGIN: four fields of 4, which is PADDING in every field.
     */
    private final int DEF_PADDING = 0b00000100000001000000010000000100;
    // indexed by JUiItem.layout_type
    static final int[] R_xml = {
            R.layout.item_header_footer,//0
            R.layout.item_default,//1
            R.layout.item_poster,//2
            R.layout.item_control_check,//3
            R.layout.item_control_radio,//4
            R.layout.item_control_switch,//5
            R.layout.item_control_input,//6
            R.layout.item_control_progress,//7
            R.layout.item_empty,//8
            R.layout.item_spliter,//9
            R.layout.item_spliter_title,//10
            R.layout.item_ads_applovin_banner,//11
            R.layout.item_ads_applovin_mrec,//12
            R.layout.item_ads_adcolony_banner,//13
            R.layout.item_ads_adcolony_mrec,//14
            R.layout.item_web,//15
            R.layout.item_control_cycler //16
    };

    /**
     * The viewType is the layout resource id from getItemViewType, so it is inflated directly;
     * attachToRoot is false because RecyclerView attaches the view itself.
     */
    public static JUiViewHolder onCreateViewHolder(JUi c, ViewGroup parent, int viewType)
    {
        View view = LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false);
        // create vh
        JUiViewHolder vh = new JUiViewHolder(c, view, viewType);
        vh.itemView.setClickable(false);
        return vh;
    }

    /**
     * Looks up only the views that layout_id contains; layouts with no text or controls return
     * early and leave every control field null, which onBindViewHolder handles by returning early
     * or by null checks.
     */
    public JUiViewHolder(JUi c, View root, int layout_id)
    {
        super(root);
        ui = c;
        this.root = root;
        ll_root = root.findViewById(R.id.ll_root);
        if (layout_id == R.layout.item_empty || layout_id == R.layout.item_spliter || layout_id == R.layout.item_header_footer)
        {
            return;
        }
        if (layout_id == R.layout.item_web)
        {
            v_web = new JWebViewHolder(this);
            return;
        }
        if (layout_id == R.layout.item_spliter_title)
        {
            tv_text_top = root.findViewById(R.id.tv_text_top);
            return;
        }
        // All four ad layouts share one JAdViewHolder, and onBindViewHolder hands their items to
        // it.
        if (layout_id == R.layout.item_ads_applovin_banner || layout_id == R.layout.item_ads_applovin_mrec || layout_id == R.layout.item_ads_adcolony_banner || layout_id == R.layout.item_ads_adcolony_mrec)
        {
            v_ads = new JAdViewHolder(this);
            return;
        }
        //region others
        tv_text_top = root.findViewById(R.id.tv_text_top);
        tv_text_bottom = root.findViewById(R.id.tv_text_bottom);
        // Poster rows get the center image and a progress line; onBindViewHolder hides that line
        // at the end of each full bind.
        if (layout_id == R.layout.item_poster)
        {
            this.img_image[4] = root.findViewById(R.id.img_image_center);
            this.v_progress_line = root.findViewById(R.id.v_progress_line);
        }
        if (layout_id == R.layout.item_control_switch)
        {
            this.img_image[0] = root.findViewById(R.id.img_image_left_1);
            v_switch = root.findViewById(R.id.v_switch);
            // The switch, checkbox and radio take neither clicks nor focus, so their checked state
            // changes only when a bind copies item.checked into them.
            v_switch.setClickable(false);
            v_switch.setFocusable(false);
        }
        else
        {
            this.img_image[3] = root.findViewById(R.id.img_image_right_2);
            if (layout_id == R.layout.item_control_check)
            {
                v_checkbox = root.findViewById(R.id.v_checkbox);
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) v_checkbox.getLayoutParams();
                // alterer checkbox expected size
                params.height = params.width = c.pxNoZoom(46.0) - c.pxNoZoom(10.0);
                // The box is square, its side pxNoZoom(46.0) minus pxNoZoom(10.0), with ICO_PADD
                // on all four sides.
                params.setMargins(c.binder.ICO_PADD, c.binder.ICO_PADD, c.binder.ICO_PADD, c.binder.ICO_PADD);
                v_checkbox.setLayoutParams(params);
                v_checkbox.setClickable(false);
                v_checkbox.setFocusable(false);
            }
            else
            {
                if (layout_id == R.layout.item_control_radio)
                {
                    v_radio = root.findViewById(R.id.v_radio);
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) v_radio.getLayoutParams();
                    // alterer radio expected size
                    params.height = params.width = c.pxNoZoom(46.0) - c.pxNoZoom(10.0);
                    params.setMargins(c.binder.ICO_PADD, c.binder.ICO_PADD, c.binder.ICO_PADD, c.binder.ICO_PADD);
                    v_radio.setLayoutParams(params);
                    v_radio.setClickable(false);
                    v_radio.setFocusable(false);
                }
                else
                {
                    // all layouts below have a left image, hidden by default
                    this.img_image[0] = root.findViewById(R.id.img_image_left_1);//image
                    // Hidden until bind_image shows it for an item that has an image in slot 0.
                    gone(this.img_image[0]);
                    if (layout_id == R.layout.item_control_input)
                    {
                        v_input = root.findViewById(R.id.v_input);

                        v_input.setBackgroundColor(Color.TRANSPARENT);
                        v_input.setFocusable(true);

                        // This inline listener, not the holder's own onFocusChange, drives the
                        // keyboard: gaining focus shows it and losing focus hides it.
                        v_input.setOnFocusChangeListener(new View.OnFocusChangeListener()
                        {
                            @Override
                            public void onFocusChange(View view, boolean b)
                            {
                                if (b)
                                {
                                    c.show_keyboard(view);
                                }
                                else
                                {
                                    c.hide_keyboard(view);
                                }
                            }
                        });
                    }
                    else
                    {
                        if (layout_id == R.layout.item_control_progress)
                        {
                            v_progress = root.findViewById(R.id.v_progress);
                            // Max 10000 matches the clamp in onBindViewHolder, so an item.progress
                            // of 2500 fills a quarter of the bar.
                            v_progress.setMax(10000);
                        }
                        else
                        {
                            if (layout_id == R.layout.item_control_cycler)
                            {
                                v_cycler = root.findViewById(R.id.v_cycler);
                                v_cycler.setDrawingCacheEnabled(true);
                                v_cycler.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_LOW);
                                v_cycler.setHasFixedSize(false);
                                v_cycler.setNestedScrollingEnabled(false);
                                v_cycler.clearOnScrollListeners();
                                v_cycler.setOnTouchListener(null);
                                v_cycler.setItemAnimator(new DefaultItemAnimator());
                                ((DefaultItemAnimator) v_cycler.getItemAnimator()).setSupportsChangeAnimations(false);
                                // scroll helper params
                                v_cycler.setSaveEnabled(false);
                                v_cycler.setScrollbarFadingEnabled(false);
                                v_cycler.setVerticalScrollBarEnabled(false);
                                // Each nested grid has its own adapter, whose item list is swapped
                                // on every bind of a type 16 item.
                                v_sub_container = new JUiSubContainerView(ui);// one per viewholder
                                v_sub_container.setHasStableIds(true);
                                // The grid has 120 spans per row, so span sizes act as shares of
                                // 120: items of span 40 sit three to a row, and span 120 fills a
                                // row.
                                v_grid = new GridLayoutManager(ui, 120);
                                v_grid.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup()
                                {
                                    @Override
                                    public int getSpanSize(int position)
                                    {
                                        final JUiItem u = v_sub_container.items.get(position);
                                        if (u != null)
                                        {
                                            // Portrait uses span_v and any other orientation
                                            // span_h, read at each layout pass, so rotation
                                            // changes how many items share a row; a null entry
                                            // gets span 0.
                                            return (ui.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) ? u.span_v : u.span_h;
                                        }
                                        return 0;
                                    }
                                });
                                v_cycler.setAdapter(v_sub_container);
                                v_cycler.setLayoutManager(v_grid);
                                // All nested grids share one view pool from ui, so child views can
                                // move between the grids of different rows.
                                v_cycler.setRecycledViewPool(ui.CcyclerPool);
                                v_cycler.setPadding(0, 0, 0, 0);
                                // Layout stays suppressed except while onBindViewHolder swaps the
                                // item list.
                                v_cycler.suppressLayout(true);
                            }
                        }
                    }
                }
            }
        }
        // Every layout that reaches here gets lookups for left_2 and right_1; findViewById returns
        // null where the layout lacks them.
        this.img_image[1] = root.findViewById(R.id.img_image_left_2);
        this.img_image[2] = root.findViewById(R.id.img_image_right_1);
        //endregion
    }

    //region helper
    private int pre_call(int event, int target)
    {
        // Returns 0 and pushes nothing when no item is bound or there is no Lua app, so every
        // caller checks for a positive count before pcall.
        if (item == null)
        {
            return 0;
        }
        if (ui.app == null)
        {
            return 0;
        }
        // main table, events table, table, event , container id, item id, args...
        Lua.rawgeti(ui.app.L, Lua.GLOBALSINDEX, JApp.APP_G_L_FN_IDX);
        Lua.pushstring(ui.app.L, "UiContainer"); // main table name
        Lua.pushstring(ui.app.L, "on_item_event"); // function
        Lua.pushinteger(ui.app.L, item.ui_container.id); // container id
        Lua.pushinteger(ui.app.L, item.id); // item id
        Lua.pushinteger(ui.app.L, event); // event code
        Lua.pushinteger(ui.app.L, target); // view code
        return 6;
    }

    /**
     * Maps an image view to its slot index plus one, as in img_image, so right_1 in slot 2 gives
     * 3; the row itself or any other view gives 0.
     */
    private int resolve_target(View view)
    {
        int rid = view.getId();
        if (rid == R.id.img_image_left_1)
        {
            return 1;
        }
        if (rid == R.id.img_image_left_2)
        {
            return 2;
        }
        if (rid == R.id.img_image_right_1)
        {
            return 3;
        }
        if (rid == R.id.img_image_right_2)
        {
            return 4;
        }
        if (rid == R.id.img_image_center)
        {
            return 5;
        }
        return 0;
    }

    @Override
    public boolean onLongClick(View view)
    {
        // Long click sends event 16 and returns true in every case, so the press is consumed and
        // no click follows, even with no Lua app.
        int ac_args = pre_call(16, resolve_target(view)); // long click event
        if (ac_args > 0)
        {
            ui.app.pcall(ac_args, 0);
        }
        return true;
    }

    @Override
    public void onClick(View view)
    {
        // Click sends event 1 with the resolved target, for example target 3 for a tap on the
        // right_1 image.
        int ac_args = pre_call(1, resolve_target(view)); // click event
        if (ac_args > 0)
        {
            ui.app.pcall(ac_args, 0);
        }
    }

    // on text changed
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after)
    {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count)
    {
        // The text is copied into the item before the event is sent, so it is kept even when no
        // Lua app is present.
        item.itext = s.toString();
        int ac_args = pre_call(64, 0); // text change event
        if (ac_args > 0)
        {
            Lua.pushstring(ui.app.L, item.itext);
            // Seven arguments: the six from pre_call plus the new text.
            ui.app.pcall(++ac_args, 0);
        }
    }

    @Override
    public void afterTextChanged(Editable s)
    {
    }

    // on editor action
    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
    {
        // Only these action ids submit; any other id returns false and is left unhandled here.
        if (actionId == EditorInfo.IME_NULL ||
                actionId == EditorInfo.IME_ACTION_NONE ||
                actionId == EditorInfo.IME_ACTION_GO ||
                actionId == EditorInfo.IME_ACTION_SEARCH ||
                actionId == EditorInfo.IME_ACTION_SEND ||
                actionId == EditorInfo.IME_ACTION_DONE)
        {
            // An Enter key calls here on its down and again on its up: the down is consumed, so
            // the up follows, and only the up submits.
            if (event != null && event.getAction() == KeyEvent.ACTION_DOWN)
            {
                return true;
            }
            // The text is read from the field rather than the item, since the watcher is detached
            // when the item lacks the text change flag.
            item.itext = v_input.getText().toString();
            ui.hide_keyboard(v);
            int ac_args = pre_call(256, 0); // editor action event
            if (ac_args > 0)
            {
                Lua.pushstring(ui.app.L, item.itext);
                // Event 256 with the final text as the seventh argument; the keyboard is already
                // hidden before the script runs.
                ui.app.pcall(ac_args + 1, 0);
            }
            return true; // consume the action
        }
        return false;
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event)
    {
        // Enter and D-pad center only raise ui.remote_pressed; returning false leaves the key to
        // the view's normal handling.
        switch (keyCode)
        {
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
                ui.remote_pressed = true;
        }
        return false;
    }

    //endregion
    // prepare view for new usage
    public void onViewRecycled()
    {
        // Drops every message and callback still queued on this holder's handler before the holder
        // serves another item.
        handler.removeCallbacksAndMessages(null);
        if (v_input != null)
        {
            // Clearing the field is no text change of the item: it keeps what was typed.
            v_input.removeTextChangedListener(this);
            v_input.setText("");
            v_input.setHint("");
        }
        // Cleared only after the watcher is detached, because onTextChanged reads item without a
        // null check and would fail on item.itext.
        item = null;
        if (ui.app != null)
        {
            // Glide clear cancels any pending load for the slot, so an image requested for the old
            // item cannot land in the reused view.
            for (int i = 0; i < img_image.length; i++)
            {
                if (img_image[i] != null)
                {
                    // required to handle recycling properly
                    Glide.with(ui).clear(img_image[i]);
                }
            }
        }
        if (v_web != null)
        {
            v_web.onViewRecycled();
        }
    }

    public static int getItemViewType(JUiItem item)
    {
        // The layout id doubles as the view type, so rows of the same layout share holders; a
        // layout_type outside 0 to 16 throws ArrayIndexOutOfBoundsException.
        return R_xml[item.layout_type];
    }

    // on bind run multiple on single ui-item
    public void bind_image(JUiItem.Image image, int vid)
    {
        // vid is the slot index 0 to 4; a slot missing from the inflated layout is skipped
        // silently.
        if (img_image[vid] == null)
        {
            return;
        }
        ImageView imageView = img_image[vid];
        // A null image hides the slot, so a reused row never keeps an earlier item's image
        // visible.
        if (image == null)
        {
            gone(imageView);
        }
        else
        {
            ui.binder.bind_image(imageView, image.value, image.type, image.event_flags, this, vid);
            visible(imageView);
        }
    }

    public void onBindViewHolder(JUiItem item)
    {
        bind_num++;
        this.item = item;
        // Blocks look
        int padding, margin;
        // Header and footer rows get no outer margin and the packed padding 10, 7, 10, 7 from the
        // high byte down; inner rows use DEF_MARGIN and DEF_PADDING.
        if (item.is_header || item.is_footer)
        {
            // blocks head/footer
            margin = 0;
            padding = 0b00001010000001110000101000000111;
        }
        else
        {
            // inner item | list
            margin = DEF_MARGIN;
            padding = DEF_PADDING;
        }
        ui.binder.bind_margin(ll_root, item.customize_margin, margin);
        ui.binder.bind_padding(ll_root, item.customize_padding, padding);
        // background
        int press_selector;
        int radius_map;
        if (item.is_header)
        {
            // Container layout 4 gives headers and footers square corners; otherwise headers take
            // the top radius map, footers the bottom one and inner rows all corners, with
            // press_selector 2, 3 or 4 for these same three cases.
            radius_map = item.ui_container.layout == 4 ? 0 : ui.config.radius_px_packed_top;
            press_selector = 2;
        }
        else if (item.is_footer)
        {
            radius_map = item.ui_container.layout == 4 ? 0 : ui.config.radius_px_packed_bottom;
            press_selector = 3;
        }
        else
        {
            radius_map = ui.config.radius_px_packed_all;
            press_selector = 4;
        }
        ui.binder.bind_style(ll_root, item.customize_style_id, press_selector, item.customize_radius, radius_map, item.event_flags, this);
        // default, poster, cycler
        if (item.layout_type == 1 || item.layout_type == 2 || item.layout_type == 16)
        {
            // Only default, poster and cycler rows show item.checked as the selected state; other
            // types clear any selection left from an earlier bind.
            ll_root.setSelected(item.checked);
        }
        else
        {
            if (ll_root.isSelected())
            {// reset from old selection
                ll_root.setSelected(false);
            }
        }
        // empty, spliter
        if (item.layout_type == 8 || item.layout_type == 9)
        {
            // Empty and splitter rows stop after margins and style, since their layouts hold no
            // text or controls.
            return;
        }
        if (item.layout_type == 15)
        {// Load WebView widget
            // Web rows are bound wholly by JWebViewHolder, and nothing below runs for them.
            v_web.onBindViewHolder(item);
            return;
        }
        if (tv_text_top != null)
        {
            if (item.text_top == null)
            {
                gone(tv_text_top);
            }
            else
            {
                ui.binder.bind_text(tv_text_top, item.text_top, item.text_top_flags, 0);
                visible(tv_text_top);
            }
        }
        // spliter title
        if (item.layout_type == 10)
        {
            // Splitter title rows carry only the top text.
            return;
        }
        // ADS
        if (item.layout_type >= 11 && item.layout_type < 16)
        {
            // Only types 11 to 14 reach here, as 15 returned above; the ad holder binds them and
            // nothing below runs.
            v_ads.onBindViewHolder(item);
            return;
        }
        if (tv_text_bottom != null)
        {
            if (item.text_bottom == null)
            {
                gone(tv_text_bottom);
            }
            else
            {
                ui.binder.bind_text(tv_text_bottom, item.text_bottom, item.text_bottom_flags, 0);
                visible(tv_text_bottom);
            }
        }
        if (item.layout_type == 6)
        {
            // A null itext hides the field; an empty string still shows it with its hint.
            if (item.itext == null)
            {
                gone(v_input);
            }
            else
            {
                // The new text is set with no watcher attached, so it sends no text change.
                v_input.removeTextChangedListener(this);
                ui.binder.bind_text(v_input, item.itext, item.itext_flags, 0);
                v_input.setHint(item.itext_hint != null ? item.itext_hint : "");
                // Flag bit 0x40 equals the text change event code 64, so an item opts in to each
                // event by the bit of its code; 0x100 below likewise matches editor action 256.
                if ((item.event_flags & 0x40) != 0) // text change event
                {
                    // avoid attaching the same watcher twice on rebind
                    v_input.removeTextChangedListener(this);
                    v_input.addTextChangedListener(this);
                }
                else
                {
                    v_input.removeTextChangedListener(this);
                }
                // Input type and IME action are set on every bind, since the field may have served
                // an item with other settings.
                v_input.setInputType(item.itext_type);
                v_input.setImeOptions(item.itext_action);
                v_input.setOnEditorActionListener((item.event_flags & 0x100) != 0 ? this : null); // editor action event
                // temp_to_be_focused pulls focus into the field, which through the inline focus
                // listener also opens the keyboard.
                if (item.temp_to_be_focused)
                {
                    v_input.requestFocus();
                }
            }
        }
        else if (item.layout_type == 7)
        {
            // -2 hides the bar and -1 shows it indeterminate; any other value is clamped to
            // 0..10000, so 12000 shows full and -5 shows empty.
            if (item.progress == -2)
            {
                gone(v_progress);
            }
            else if (item.progress == -1)
            {
                if (!v_progress.isIndeterminate())
                {
                    v_progress.setIndeterminate(true);
                }
                visible(v_progress);
            }
            else
            {
                int val = item.progress < 0 ? 0 : item.progress > 10000 ? 10000 : item.progress;
                if (v_progress.isIndeterminate())
                {
                    v_progress.setIndeterminate(false);
                }
                if (v_progress.getProgress() != val)
                {
                    v_progress.setProgress(val);
                }
                visible(v_progress);
            }
        }
        else if (item.layout_type == 3)
        {
            if (item.checked != v_checkbox.isChecked())
            {
                v_checkbox.setChecked(item.checked);
            }
        }
        else if (item.layout_type == 4)
        {
            if (item.checked != v_radio.isChecked())
            {
                v_radio.setChecked(item.checked);
            }
        }
        else if (item.layout_type == 5)
        {
            if (item.checked != v_switch.isChecked())
            {
                v_switch.setChecked(item.checked);
            }
        }
        else if (item.layout_type == 16)
        {
            // The list is swapped and the adapter notified between the two suppressLayout calls,
            // so outside a bind the nested grid stays suppressed.
            v_sub_container.items = item.items;
            v_cycler.suppressLayout(false);
            v_sub_container.notifyDataSetChanged();
            v_cycler.suppressLayout(true);
        }
        // images
        if (item.image != null)
        {
            // Each of the five slots is bound in turn; slots missing from this layout return at
            // once inside bind_image.
            bind_image(item.image[0], 0);
            bind_image(item.image[1], 1);
            bind_image(item.image[2], 2);
            bind_image(item.image[3], 3);
            bind_image(item.image[4], 4);
        }
        else
        {
            // With no image array every slot is hidden, so none keeps an image from an earlier
            // item.
            bind_image(null, 0);
            bind_image(null, 1);
            bind_image(null, 2);
            bind_image(null, 3);
            bind_image(null, 4);
        }
        // hide customize_progress_line
        if (v_progress_line != null)
        {
            // The poster's progress line is hidden on every full bind; rows that returned early
            // skip this.
            v_progress_line.setVisibility(View.GONE);
        }
    }

    //
    //region animate scaler on focus/Unfocus
    //
    private ViewPropertyAnimator scaler_animation;
    /**
     * Backgrounds taken from the image slots while the row is pressed or focused, and put back
     * when it lets go.
     */
    Drawable[] img_drawables = new Drawable[5];
    /**
     * True between a press or focus gain and its release; it guards the save, so a second gain
     * cannot overwrite the saved backgrounds with the nulls set by the first.
     */
    boolean was_interacted = false;

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View view, MotionEvent motionEvent)
    {
        // Touch down and up reuse the focus path with anim off, so touching resets the scale and
        // hides image backgrounds but never scales up.
        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN)
        {
            on_focus_change(view, true, false);
        }
        else
        {
            if (motionEvent.getAction() == MotionEvent.ACTION_UP || motionEvent.getAction() == MotionEvent.ACTION_CANCEL)
            {
                on_focus_change(view, false, false);
            }
        }
        // Returns false so the touch still reaches the view's own click and long click handling.
        return false;
    }

    @Override
    public void onFocusChange(View view, boolean b)
    {
        // Keyboard or D-pad focus takes the animated path.
        on_focus_change(view, b, true);
    }

    private void on_focus_change(View view, boolean b, boolean anim)
    {
        // handle animation scaling
        if (!ui.config.unscale_focused)
        {
            // Scaling applies only while config.unscale_focused is off.
            if (b)
            {
                // A running animation is cancelled and the scale reset, so each gain starts from
                // scale 1.
                if (scaler_animation != null)
                {
                    scaler_animation.cancel();
                    scaler_animation = null;
                    view.setScaleX(1f);
                    view.setScaleY(1f);
                }
                if (anim)
                {
                    // Scales to 105 percent over 100 ms.
                    scaler_animation = view.animate().scaleX(1.05f).scaleY(1.05f).setDuration(100);
                    scaler_animation.start();
                }
            }
            else
            {
                if (scaler_animation != null)
                {
                    scaler_animation.cancel();
                    scaler_animation = null;
                }
                view.setScaleX(1f);
                view.setScaleY(1f);
            }
        }
        if (!was_interacted && b)
        {
            for (int i = 0; i < img_image.length; i++)
            {
                final ImageView img = img_image[i];
                if (img != null)
                {
                    img_drawables[i] = img.getBackground();
                    img.setBackground(null);
                }
            }
            was_interacted = true;
        }
        // Release restores only the slots whose saved background was not null, then arms the save
        // for the next gain.
        if (was_interacted && !b)
        {
            for (int i = 0; i < img_image.length; i++)
            {
                final ImageView img = img_image[i];
                if (img != null && img_drawables[i] != null)
                {
                    img.setBackground(img_drawables[i]);
                }
            }
            was_interacted = false;
        }
    }
    //endregion

    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler(new Handler.Callback()
    {
        // Returning false passes the message on to Handler's own handleMessage, which does nothing
        // by default; onViewRecycled clears whatever is still queued.
        @Override
        public boolean handleMessage(Message message)
        {
            return false;
        }
    });
}
