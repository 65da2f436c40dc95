/*
 * Builds a container screen and feeds it as a RecyclerView adapter: a 120-span grid of items with
 * an optional header and footer laid over the list. It is shown either inline inside a placeholder
 * of the activity layout (flat mode) or inside a JUiContainerDialog. make() builds the view tree
 * once from the constructor. init() then binds a container, styles it, shows the dialog and plays
 * the entry animation, and close() clears everything so init() can run again. Scrolling and focus
 * searches slide the header and footer in or out through toggle_header/toggle_footer.
 * footerHeaderPadHandler sizes the list's bottom padding to the footer, and refresh and close
 * events are passed to Lua as ("UiContainer", event, container id).
 */
package com.prinovik.v1x;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;

import org.garmera.Lua;

/**
 * Serves as its own adapter, as the close button's click listener and as the swipe-refresh
 * listener. The view tree is built once, so the same instance is reused for each container that
 * init() binds after close().
 */
public class JUiContainerView extends RecyclerView.Adapter<JUiViewHolder> implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener {
    final JUi ui;

    RelativeLayout.LayoutParams Ccontent_p;
    SwipeRefreshLayout Ccycler_swipe_refresh;
    RecyclerView Ccycler;
    RelativeLayout Cheader;
    RelativeLayout Cfooter;
    RelativeLayout Cview;
    RelativeLayout.LayoutParams Cheader_p;
    RelativeLayout.LayoutParams Cfooter_p;
    private JUiContainerDialog dialog;


    JUiContainer container;
    MGridLayoutManager gridLayoutManager;

    private CyclerSpacer decorItem = new CyclerSpacer();
    private boolean state = false;
    public ArrayList<JUiItem> items = new ArrayList<>();
    private boolean back_effect = false;
    /**
     * Read at bind time by the span lookup: 1 picks each item's span_v, any other value picks
     * span_h.
     */
    private int Orien_Val = -1; // 1 Portrait, 0 Landscape

    JUiViewHolder vh_header;
    JUiViewHolder vh_footer;
    private JUiItem header_item;
    private JUiItem footer_item;
    public int con_pos = -1;
    /**
     * Scroll delta that last triggered a header toggle; both animation listeners reset it to 0.
     * Its sign decides whether a scroll in the other direction may retrigger.
     */
    private int header_animat_dy = 0;
    private int footer_animat_dy = 0;
    private ViewPropertyAnimator Cheader_animation = null;
    private ViewPropertyAnimator Cfooter_animation = null;
    /**
     * 1 while a show animation runs, 0 while a hide runs, -1 when idle; a request in the direction
     * already running returns early.
     */
    private int Cheader_animation_show = -1;
    private int Cfooter_animation_show = -1;
    RelativeLayout Cplace;

    /**
     * Cleared only around the 1 px programmatic scrollBy in the scroll listener, so the scroll
     * events that nudge causes are ignored.
     */
    public boolean scroll_handler_status = true;
    int init_count = 0;

    /**
     * Fixed at construction: true embeds the view with pull-to-refresh, false hosts it in the
     * dialog.
     */
    final boolean is_flat;

    public JUiContainerView(final JUi ui, boolean is_flat) {
        super();
        this.ui = ui;
        this.is_flat = is_flat;

        make();
    }

    /**
     * Turns the scrollbar on only when the content exceeds the viewport by more than 300 px, and
     * never turns it off. Example: range 2000 with extent 1800 gives a diff of 200, so it returns
     * false and leaves the scrollbar as it was.
     */
    public boolean resolve_scrollbar_visibility() {
        final int v_extent = Ccycler.computeVerticalScrollExtent();
        final int v_diff = Ccycler.computeVerticalScrollRange() - v_extent;

        if (v_diff > 300) {
            Ccycler.setVerticalScrollBarEnabled(true);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Remembers whether the tiled background is applied, so repeated init() calls skip rebuilding
     * the bitmap or clearing an absent background.
     */
    boolean background_image = false;

    /**
     * Order matters: style and span setup first, then the dialog is shown through chained posts.
     * state is set true before the entry animation and before the header and footer are shown,
     * because the posted runnables check is_running().
     */
    public void init(JUiContainer container, boolean back_effect, boolean use_image) {
        init_count++;

        this.container = container;
        this.back_effect = back_effect;

        if (is_flat) {
            // Pull-to-refresh is disabled each time a flat container is bound.
            Ccycler_swipe_refresh.setEnabled(false);

            if (!use_image) {
                if (background_image) Cview.setBackground(null);
                background_image = false;
            } else if (!background_image) {
                background_image = true;

                final Bitmap b = ui.vector_to_bitmap(R.mipmap.theme_1_dark_background);
                // Redraws the themed bitmap at alpha 3 of 255 into a new ARGB bitmap, giving a
                // nearly transparent copy that is then tiled in both directions.
                final Bitmap bitmap = Bitmap.createBitmap(b.getWidth(), b.getHeight(), Bitmap.Config.ARGB_8888);
                final Canvas canvas = new Canvas(bitmap);
                final Paint paint = new Paint();
                paint.setAlpha(3);
                canvas.drawBitmap(b, 0f, 0f, paint);
                final BitmapDrawable drawable = new BitmapDrawable(ui.getResources(), bitmap);
                drawable.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
                Cview.setBackground(drawable);
            }
        }

        if (is_flat) {
            ui.binder.bind_style(Cplace, container.style_id, 1, 0, 0, 4, null);
        } else {
            dialog.init_position(container.position);

            // Repeats the low byte of radius_px into all four bytes; for example, radius_px 12
            // (0x0C) becomes 0x0C0C0C0C.
            final int radius = ((ui.config.radius_px & 0xff) << 24) | ((ui.config.radius_px & 0xff) << 16) | ((ui.config.radius_px & 0xff) << 8) | ((ui.config.radius_px & 0xff));
            ui.binder.bind_style(Cview, container.style_id, 1, container.radius, radius, 4, null);
        }


        // -1 makes the span lookup read the orientation from the current configuration.
        apply_Rec_Col_Num(-1);


        if (!is_flat) {
            ui.progress_circle.dismiss();

            // Each step runs on a later main-loop pass and rechecks state and whether the activity
            // is finishing. A close() or finish in between therefore stops the sequence before the
            // dialog, the progress circle or the height reset is touched.
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    if (!is_running() || ui.isFinishing() || ui.app == null) return;
                    dialog.show();

                    new Handler().post(new Runnable() {
                        @Override
                        public void run() {
                            if (ui.isFinishing() || ui.app == null) return;
                            ui.progress_circle.show();

                            new Handler().post(new Runnable() {
                                @Override
                                public void run() {
                                    if (is_running() && !ui.isFinishing() && ui.app != null) {
                                        // Replaces the minimum height that close(true) pinned to
                                        // the previous container's height, 10 ms after the
                                        // progress circle is shown.
                                        new Handler().postDelayed(() -> Cview.setMinimumHeight(ViewGroup.LayoutParams.MATCH_PARENT), 10);
                                    }
                                }
                            });
                        }
                    });
                }
            });
        }

        state = true;
        do_animation();

        toggle_header(true);
        toggle_footer(true);
    }

    /**
     * Chooses the entry pose from navigation. A back transition starts at (-40, +10) and 0.95
     * scale; when a next container follows close(true), it starts at (+40, -10) and 1.05 scale;
     * otherwise it starts at (-2, +10). All three fade to identity over 400 ms.
     */
    private void do_animation() {
        if (!is_flat) {
            final View v;
            // Once the dialog is visible, only the list is animated, so the dialog frame keeps its
            // place.
            if (dialog.isShowing()) v = Ccycler;
            else v = Cview;

            float trx = 0;
            float trY = 0;
            float tsx = 0.95f;
            float tsy = 0.95f;
            v.setAlpha(0);

            if (back_effect) {
                trx = ui.pxNoZoom(-40);
                trY = ui.pxNoZoom(10);
            } else if (next_exist) {
                trx = ui.pxNoZoom(40);
                trY = ui.pxNoZoom(-10);
                tsx = 1.05f;
                tsy = 1.05f;
            } else {
                trx = ui.pxNoZoom(-2);
                trY = ui.pxNoZoom(10);
            }

            v.setTranslationX(trx);
            v.setTranslationY(trY);
            v.setScaleX(tsx);
            v.setScaleY(tsy);

            final ViewPropertyAnimator va = v.animate();
            va.alpha(1).translationX(0).translationY(0).scaleX(1).scaleY(1).setDuration(400);
            va.start();
        } else {
            // Flat mode always uses one fixed 300 ms settle from a slight offset and 1.03 scale.
            Ccycler.setAlpha(0);
            Ccycler.setTranslationX(ui.px(-3));
            Ccycler.setTranslationY(ui.px(5));
            Ccycler.setScaleX(1.03f);
            Ccycler.setScaleY(1.03f);
            Ccycler.animate().setDuration(300).translationX(0).translationY(0).scaleX(1).scaleY(1).alpha(1).start();
        }

        // next_exist affects only the first animation after close(true).
        if (next_exist) next_exist = false;
    }

    /**
     * Passing null removes the header and hides its slot.
     */
    public void set_header_item(JUiItem header_item) {
        this.header_item = header_item;
        update_header(false);
    }

    public void set_footer_item(JUiItem footer_item) {
        this.footer_item = footer_item;
        update_footer(false);
    }

    /**
     * Creates one header holder from the first item's view type, then rebinds that holder for
     * later items. Without an item, the slot is made INVISIBLE rather than GONE.
     */
    public void update_header(boolean animation) {
        if (header_item != null) {
            if (vh_header == null) {
                vh_header = JUiViewHolder.onCreateViewHolder(ui, Cheader, JUiViewHolder.getItemViewType(header_item));
                Cheader.addView(vh_header.itemView);
            }
            vh_header.onBindViewHolder(header_item);
            if (Cheader.getVisibility() != View.VISIBLE) Cheader.setVisibility(View.VISIBLE);
        } else {
            if (vh_header != null) {
                Cheader.removeAllViews();
                vh_header = null;
            }
            if (Cheader.getVisibility() != View.INVISIBLE) Cheader.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Same flow as update_header, and it also schedules the bottom-padding check for the footer.
     */
    public void update_footer(boolean animation) {
        if (footer_item != null) {
            if (vh_footer == null) {
                vh_footer = JUiViewHolder.onCreateViewHolder(ui, Cfooter, JUiViewHolder.getItemViewType(footer_item));
                Cfooter.addView(vh_footer.itemView);
            }
            vh_footer.onBindViewHolder(footer_item);
            if (Cfooter.getVisibility() != View.VISIBLE) Cfooter.setVisibility(View.VISIBLE);
        } else {
            if (vh_footer != null) {
                Cfooter.removeAllViews();
                vh_footer = null;
            }
            if (Cfooter.getVisibility() != View.INVISIBLE) Cfooter.setVisibility(View.INVISIBLE);
        }

        // close() passes true, so no padding check is queued there. A check that is already
        // pending absorbs repeated calls.
        if (!animation && !footerHeaderPadHandler.hasMessages(MESSAGE_PADD_CHECK_FOOTER))
            footerHeaderPadHandler.sendEmptyMessage(MESSAGE_PADD_CHECK_FOOTER);
    }

    /**
     * Pads the list so its content starts below the header and ends above the footer, and lines
     * the refresh spinner up under the header. Example: with px(4)=8, px(50)=100 and a 120 px
     * header, top padding is 128 and the spinner moves from 28 to 128.
     */
    public void fix_header_footer_spacing() {
        final int space = ui.px(4);
        final int head_h = Cheader.getVisibility() == View.VISIBLE ? Cheader.getHeight() : 0;
        final int foot_h = Cfooter.getVisibility() == View.VISIBLE ? Cfooter.getHeight() : 0;
        Ccycler.setPadding(space, space + head_h, space, space + foot_h);

        if (is_flat) {
            int head_off = (head_h + space - ui.px(50));
            // Clamped so that a short header does not give the spinner a negative start offset.
            if (head_off < 0) head_off = 0;
            Ccycler_swipe_refresh.setProgressViewOffset(true, head_off, head_h + space);
        }
    }

    /**
     * Builds the hierarchy once. The root RelativeLayout holds the list (wrapped in a
     * SwipeRefreshLayout when flat), with the header aligned to its top and the footer to the
     * bottom. The dialog is created first because non-flat mode ends by setting it as the dialog's
     * content.
     */
    private void make() {
        if (!is_flat) {
            dialog = new JUiContainerDialog(this);
        }

        Cview = new RelativeLayout(ui);

        if (is_flat && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Cview.setClipToOutline(true);
        }

        Cview.setId(ViewIdGenerator.generateViewId());
        Cview.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                is_flat ? ViewGroup.LayoutParams.MATCH_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT));

        // A 120-span grid lets item spans express fractions; for example, span 60 gives half width
        // and span 40 a third.
        gridLayoutManager = new MGridLayoutManager(ui, 120);
        gridLayoutManager.setSmoothScrollbarEnabled(true);
        gridLayoutManager.setItemPrefetchEnabled(true);

        if (is_flat) {
            Ccycler_swipe_refresh = new SwipeRefreshLayout(ui);
            Ccycler_swipe_refresh.setId(ViewIdGenerator.generateViewId());
            Ccycler_swipe_refresh.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            Ccycler_swipe_refresh.setOnRefreshListener(this);
        }

        Ccycler = new RecyclerView(new ContextThemeWrapper(ui, R.style.ScrollbarRecyclerView));
        Ccycler.setId(ViewIdGenerator.generateViewId());
        // Shares the activity's recycled view pool, so holders can be reused across container
        // views.
        Ccycler.setRecycledViewPool(ui.CcyclerPool);
        Ccycler.setFocusable(false);

        if (is_flat) {
            Ccycler.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            Ccycler_swipe_refresh.addView(Ccycler);
        } else {
            Ccycler.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        Ccycler.setLayoutManager(gridLayoutManager);
        Ccycler.setClipToPadding(false);
        Ccycler.setItemAnimator(new DefaultItemAnimator());
        ((DefaultItemAnimator) Ccycler.getItemAnimator()).setSupportsChangeAnimations(false);
        Ccycler.setSaveEnabled(false);
        Ccycler.setScrollBarFadeDuration(500);
        Ccycler.setDrawingCacheEnabled(true);
        Ccycler.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_LOW);
        Ccycler.setHasFixedSize(false);
        // Item ids come from getItemId, and RecyclerView's stable-id mode expects them to be
        // unique among the current items.
        setHasStableIds(true);

        Ccycler.setNestedScrollingEnabled(false);

        Ccycler.setAdapter(this);

        Cheader = new RelativeLayout(ui);
        Cheader.setId(ViewIdGenerator.generateViewId());
        // Stays GONE until update_header/update_footer first sets it VISIBLE or INVISIBLE.
        Cheader.setVisibility(View.GONE);
        Cheader.setFocusable(false);
        RelativeLayout.LayoutParams Cheader_p = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        Cheader_p.addRule(RelativeLayout.ALIGN_TOP, is_flat ? Ccycler_swipe_refresh.getId() : Ccycler.getId());
        Cheader.setLayoutParams(Cheader_p);

        Cfooter = new RelativeLayout(ui);
        Cfooter.setId(ViewIdGenerator.generateViewId());
        Cfooter.setVisibility(View.GONE);
        Cfooter.setFocusable(false);
        RelativeLayout.LayoutParams Cfooter_p = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // In the dialog, the footer follows the bottom of the wrap-content list; in flat mode, it
        // sticks to the bottom of the screen area.
        if (!is_flat) {
            Cfooter_p.addRule(RelativeLayout.ALIGN_BOTTOM, is_flat ? Ccycler_swipe_refresh.getId() : Ccycler.getId());
        } else {
            Cfooter_p.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        }
        Cfooter.setLayoutParams(Cfooter_p);

        // Adding order sets drawing order, so the header and footer are drawn over the list.
        Cview.addView(is_flat ? Ccycler_swipe_refresh : Ccycler);
        Cview.addView(Cheader);
        Cview.addView(Cfooter);

        Ccycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                if (scroll_handler_status) {
                    // At the bottom edge, the footer is brought back. The list is then pulled 1 px
                    // off the end while the handler flag is cleared, so that nudge does not run
                    // this logic again.
                    if (!recyclerView.canScrollVertically(1)) { // bottom
                        if (footer_item != null) {
                            footer_animat_dy = 0;
                            toggle_footer(true);
                        }
                        scroll_handler_status = false;
                        recyclerView.scrollBy(0, -1);
                        scroll_handler_status = true;
                    } else if (!recyclerView.canScrollVertically(-1)) { // top
                        if (header_item != null) {
                            header_animat_dy = 0;
                            toggle_header(true);
                        }
                    }
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                if (scroll_handler_status) {
                    // Pixels scrolled from the top of the content; the header is hidden only after
                    // the content has scrolled past the header's own height.
                    final int topRowVerticalPosition = JUiContainerView.this.Ccycler.computeVerticalScrollOffset(); // first visible position pixel
                    // Upward scrolling brings back any header or footer that is currently moved
                    // out of place.
                    if (dy < 0) { // scrolling top
                        if (header_item != null && header_animat_dy >= 0 && Cheader.getTranslationY() != 0) {
                            header_animat_dy = dy;
                            toggle_header(true);
                        }

                        if (footer_item != null && footer_animat_dy >= 0 && Cfooter.getTranslationY() != 0) {
                            footer_animat_dy = dy;
                            toggle_footer(true);
                        }
                    } else if (dy > ui.px(1)) { // scrolling bottom
                        if (header_item != null && header_animat_dy <= 0 && Cheader.getTranslationY() != -Cheader.getHeight() && (!ui.remote_pressed || (Cheader.findFocus() == null && Cfooter.findFocus() == null)) && topRowVerticalPosition > Cheader.getHeight()) {
                            header_animat_dy = dy;
                            toggle_header(false);
                        }
                        if (footer_item != null && footer_animat_dy >= 0 && (!ui.remote_pressed || (Cheader.findFocus() == null && Cfooter.findFocus() == null)) && Cfooter.getTranslationY() != Cfooter.getHeight()) {
                            footer_animat_dy = dy;
                            toggle_footer(false);
                        }

                    }
                }
            }
        });

        if (is_flat) {
             // Flat mode needs this placeholder in the activity's current layout, since make()
             // looks it up from the constructor.
             Cplace = ui.findViewById(R.id.rl_place_ui_container_view_layout_4);
             Cplace.addView(Cview);
        } else {
            dialog.setContentView(Cview);
        }
    }

    /**
     * Clears header, footer and items, then hides or dismisses the dialog. container is set to
     * null last, which turns onClick, onRefresh and the load-more calls into no-ops until the next
     * init().
     */
    public void close(boolean next_exist) {
        if (header_item != null) {
            header_item = null;
            update_header(true);
        }
        // Resets the slide and fade so the next init() starts with the bars in place.
        Cheader.setAlpha(1);
        Cheader.setTranslationY(0);
        if (footer_item != null) {
            footer_item = null;
            update_footer(true);
        }
        Cfooter.setAlpha(1);
        Cfooter.setTranslationY(0);

        items.clear();
        // The adapter is notified before the layout manager drops its views, so the list never
        // binds positions from the cleared list.
        notifyDataSetChanged();
        gridLayoutManager.removeAllViews();
        gridLayoutManager.generateDefaultLayoutParams();

        this.next_exist = next_exist;

        if (!is_flat)
            if (next_exist) {
                // Pins the dialog's current height so it does not collapse while the next
                // container loads; init() later replaces this minimum.
                Cview.setMinimumHeight(Cview.getHeight());
            }

        ui.hide_keyboard(Cview);

        if (!is_flat) {
            // For layout 2 the dialog is only hidden, and it stays up when a next container
            // follows; every other layout dismisses it.
            if (container != null && container.layout == 2) {
                if (!next_exist) dialog.hide();
            } else {
                dialog.dismiss();
            }
        }

        container = null;
        state = false;
    }

    /**
     * The lookup reads Orien_Val and items when asked, so a later orientation change takes effect
     * after the adapter is notified. A null item gets span 0.
     */
    private void apply_Rec_Col_Num(int or) {
        if (or == -1) {
            if (ui.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                Orien_Val = 1;

            } else {
                Orien_Val = 0;
            }
        } else {
            Orien_Val = or;
        }

        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                JUiItem item = JUiContainerView.this.items.get(position);
                if (item != null) {
                    return Orien_Val == 1 ? item.span_v : item.span_h;
                } else return 0;
            }
        });
    }

    public void on_orientation_changed(int orientation) {
        // Any value other than 1 selects the landscape spans.
        apply_Rec_Col_Num(orientation == 1 ? 1 : 0);
        notifyDataSetChanged();
    }


    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Binding near either end asks the container for more items. Example: with 50 items, binding
     * 41 gives 50-41=9, which is below 10, so on_more(1) is called. With 15 items, position 7
     * triggers both directions.
     */
    @Override
    public void onBindViewHolder(@NonNull JUiViewHolder holder, int position) {
        if (container != null) {
            if (position < 10) container.on_more(-1);
            if (items.size() - position < 10) container.on_more(1);
        }
        holder.onBindViewHolder(items.get(position));
    }

    @NonNull
    @Override
    public JUiViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return JUiViewHolder.onCreateViewHolder(ui, parent, viewType);
    }

    @Override
    public int getItemViewType(int position) {
        return JUiViewHolder.getItemViewType(items.get(position));
    }

    /**
     * One-shot focus or hover requests are cleared at once and applied 150 ms after attach. The
     * saved bind_num drops the request if the holder has been rebound to another item in the
     * meantime.
     */
    @Override
    public void onViewAttachedToWindow(@NonNull JUiViewHolder holder) {
        super.onViewAttachedToWindow(holder);

        if (holder.item != null && (holder.item.temp_to_be_focused || holder.item.temp_to_be_hovered)) {
            final int bind_num = holder.bind_num;
            final boolean hover = holder.item.temp_to_be_hovered;
            final boolean focus = holder.item.temp_to_be_focused;
            holder.item.temp_to_be_hovered = false;
            holder.item.temp_to_be_focused = false;

            holder.ll_root.postDelayed(() -> {
                // to avoid rapid binding conflict
                if (holder.bind_num != bind_num) return;

                if (focus) {
                    // A visible input field takes focus in preference to the row itself.
                    if (holder.v_input != null && holder.v_input.getVisibility() == View.VISIBLE) {
                        holder.v_input.requestFocus();
                    } else holder.ll_root.requestFocus();
                }

                // Hover is shown as a 250 ms selected flash.
                if (hover && !holder.ll_root.isSelected()) {
                    holder.ll_root.setSelected(true);
                    holder.ll_root.postDelayed(() -> {
                        // to avoid rapid binding conflict
                        if (holder.bind_num != bind_num) return;

                        holder.ll_root.setSelected(false);
                    }, 250);
                }
            }, 150);
        }
    }

    @Override
    public long getItemId(int position) {
        return items.get(position).id;
    }

    /**
     * Returns {first visible position, its pixel offset below the list's top padding}, or {-1, 0}
     * when the list is empty. Example: a view top of 130, list padding of 104 and view padding of
     * 6 give 20.
     */
    public int[] visible_posTop() {
        final int c = items.size();
        int pos = -1;
        int top = 0;
        if (c > 0) {
            pos = gridLayoutManager.findFirstVisibleItemPosition();
            if (pos >= 0) {
                final View topView = gridLayoutManager.findViewByPosition(pos);
                if (topView != null) {
                    top = topView.getTop() - Ccycler.getPaddingTop() - topView.getPaddingTop();
                }
            }
        }
        return new int[]{pos, top};
    }

    @Override
    public void onViewRecycled(@NonNull JUiViewHolder holder) {
        holder.onViewRecycled();
        super.onViewRecycled(holder);
    }

    @Override
    public void onClick(View v) {
        if (container == null) return;

        // Native Lua state handle used by every call below.
        long L = ui.app.L;

        // Pushes element 0 of the globals table, then calls it with ("UiContainer",
        // "on_close", id) and no results. It does nothing once close() has cleared container.
        Lua.rawgeti(L, Lua.GLOBALSINDEX, JApp.APP_G_L_FN_IDX);
        Lua.pushstring(L, "UiContainer");
        Lua.pushstring(L, "on_close");
        Lua.pushinteger(L, container.id);
        ui.app.pcall(3, 0);
    }

    /**
     * Runs 100 ms later. The Lua handler is called the same way as on close, with "on_refresh",
     * and then the spinner is stopped.
     */
    @Override
    public void onRefresh() {
        new Handler().postDelayed(() -> {
            if (container == null) return;

            long L = ui.app.L;

            Lua.rawgeti(L, Lua.GLOBALSINDEX, JApp.APP_G_L_FN_IDX);
            Lua.pushstring(L, "UiContainer");
            Lua.pushstring(L, "on_refresh");
            Lua.pushinteger(L, container.id);
            ui.app.pcall(3, 0);

            Ccycler_swipe_refresh.setRefreshing(false);
        }, 100);

    }

    public JUiItem get_footer_item() {
        return footer_item;
    }

    public JUiItem get_header_item() {
        return header_item;
    }

    /**
     * True from the end of init() setup until close().
     */
    public boolean is_running() {
        return state;
    }

    /**
     * Slides the header to 0 (show) or up by its own height (hide) while fading, over 400 ms. A
     * request opposite to the running one cancels it first. The cancel listener resets the state
     * to -1, so the new state is assigned only after the cancel.
     */
    private void toggle_header(boolean show) {
        if (show) {
            if (Cheader_animation_show == 1) return;

            if (Cheader_animation != null) {
                Cheader_animation.cancel();
                Cheader_animation = null;
            }

            Cheader_animation_show = 1;
            Cheader_animation = Cheader.animate();
            Cheader_animation.translationY(0).alpha(1).setDuration(400).setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {

                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    header_animat_dy = 0;
                    Cheader_animation_show = -1;
                }

                @Override
                public void onAnimationCancel(Animator animator) {
                    header_animat_dy = 0;
                    Cheader_animation_show = -1;
                }

                @Override
                public void onAnimationRepeat(Animator animator) {

                }
            }).start();
        } else {
            if (Cheader_animation_show == 0) return;

            if (Cheader_animation != null) {
                Cheader_animation.cancel();
                Cheader_animation = null;
            }

            Cheader_animation_show = 0;

            Cheader_animation = Cheader.animate();
            Cheader_animation.translationY(-Cheader.getHeight()).alpha(0).setDuration(400).setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {

                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    header_animat_dy = 0;
                    Cheader_animation_show = -1;
                }

                @Override
                public void onAnimationCancel(Animator animator) {
                    header_animat_dy = 0;
                    Cheader_animation_show = -1;
                }

                @Override
                public void onAnimationRepeat(Animator animator) {

                }
            }).start();
        }
    }

    /**
     * Mirrors toggle_header for the footer: it slides down by its height instead of up, over 500
     * ms.
     */
    private void toggle_footer(boolean show) {
        if (show) {
            if (Cfooter_animation_show == 1) return;

            if (Cfooter_animation != null) {
                Cfooter_animation.cancel();
                Cfooter_animation = null;
            }

            Cfooter_animation_show = 1;
            Cfooter_animation = Cfooter.animate();
            Cfooter_animation.translationY(0).alpha(1).setDuration(500).setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {

                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    footer_animat_dy = 0;
                    Cfooter_animation_show = -1;
                }

                @Override
                public void onAnimationCancel(Animator animator) {
                    footer_animat_dy = 0;
                    Cfooter_animation_show = -1;
                }

                @Override
                public void onAnimationRepeat(Animator animator) {

                }
            }).start();
        } else {
            if (Cfooter_animation_show == 0) return;

            if (Cfooter_animation != null) {
                Cfooter_animation.cancel();
                Cfooter_animation = null;
            }

            Cfooter_animation_show = 0;
            Cfooter_animation = Cfooter.animate();
            Cfooter_animation.translationY(Cfooter.getHeight()).alpha(0).setDuration(500).setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {

                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    footer_animat_dy = 0;
                    Cfooter_animation_show = -1;
                }

                @Override
                public void onAnimationCancel(Animator animator) {
                    footer_animat_dy = 0;
                    Cfooter_animation_show = -1;
                }

                @Override
                public void onAnimationRepeat(Animator animator) {

                }
            }).start();
        }
    }

    // animates the list's bottom padding to make room for the footer, or removes it
    private Handler footerHeaderPadHandler = new Handler() {
        // Time of the first check that found a zero footer height, or -1 when no wait is in
        // progress.
        private long chk_f_started_at = -1;

        // CHECK polls until the footer is laid out. Once the footer has a height, SHOW runs 200 ms
        // later and animates the padding to that height. If no footer is set, or the height stays
        // 0 for more than 1 s, REMOVE animates the padding to 0.
        public void handleMessage(Message msg) {
            if (msg.what == MESSAGE_PADD_CHECK_FOOTER) {
                if (footer_item == null) {
                    if (!hasMessages(MESSAGE_PADD_REMOVE_FOOTER)) {
                        sendEmptyMessage(MESSAGE_PADD_REMOVE_FOOTER);
                    }
                } else if (Cfooter.getHeight() == 0) {
                    if (chk_f_started_at == -1) chk_f_started_at = System.currentTimeMillis();
                    else if (System.currentTimeMillis() - chk_f_started_at > 1000) {
                        if (!hasMessages(MESSAGE_PADD_REMOVE_FOOTER)) {
                            sendEmptyMessage(MESSAGE_PADD_REMOVE_FOOTER);
                        }
                        return;
                    }

                    // Re-sent with no delay, so the check runs again on the next loop pass until
                    // layout gives a height.
                    if (!hasMessages(MESSAGE_PADD_CHECK_FOOTER)) {
                        sendEmptyMessage(MESSAGE_PADD_CHECK_FOOTER);
                    }
                } else {
                    if (!hasMessages(MESSAGE_PADD_SHOW_FOOTER)) {
                        sendEmptyMessageDelayed(MESSAGE_PADD_SHOW_FOOTER, 200);
                    }
                }
            } else if (msg.what == MESSAGE_PADD_REMOVE_FOOTER || msg.what == MESSAGE_PADD_SHOW_FOOTER) {
                chk_f_started_at = -1;
                // Animates from the current bottom padding; for example, from 8 to a 120 px footer
                // over 150 ms. Left, top and right padding are kept.
                final ValueAnimator va = msg.what == MESSAGE_PADD_REMOVE_FOOTER ? ValueAnimator.ofInt(Ccycler.getPaddingBottom(), 0) : ValueAnimator.ofInt(Ccycler.getPaddingBottom(), Cfooter.getHeight());
                va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator valueAnimator) {
                        Ccycler.setPadding(Ccycler.getPaddingLeft(), Ccycler.getPaddingTop(), Ccycler.getPaddingRight(), (Integer) valueAnimator.getAnimatedValue());
                    }
                });
                va.setDuration(150);
                va.start();
            }
        }
    };


    /**
     * Set by close() and read once by do_animation(), which then clears it.
     */
    boolean next_exist = false;    //When Next_Container_Exists

    /**
     * Each message kind has a distinct code, so hasMessages can keep at most one of each pending.
     */
    private static final int MESSAGE_PADD_CHECK_FOOTER = 1;
    private static final int MESSAGE_PADD_REMOVE_FOOTER = 4;
    private static final int MESSAGE_PADD_SHOW_FOOTER = 6;

    /**
     * When a focus search finds no next view, usually because remote navigation has reached the
     * edge of the laid-out rows, both bars are shown. For up or down, the list also scrolls about
     * 60 dp and focus stays put, so further rows can be laid out; other directions fall back to
     * the default.
     */
    class MGridLayoutManager extends GridLayoutManager {
        public MGridLayoutManager(Context context, int spanCount) {
            super(context, spanCount);
        }

        @Nullable
        @Override
        public View onFocusSearchFailed(View focused, int direction, RecyclerView.Recycler recycler, RecyclerView.State state) {
            toggle_header(true);
            toggle_footer(true);

            if (direction == View.FOCUS_UP) {
                Ccycler.smoothScrollBy(0, -ui.px(60));
                return focused;
            }
            if (direction == View.FOCUS_DOWN) {
                Ccycler.smoothScrollBy(0, ui.px(60));
                return focused;
            }
            return super.onFocusSearchFailed(focused, direction, recycler, state);
        }
    }

    /**
     * Pushes the first adapter item down by the current header height.
     */
    class CyclerSpacer extends RecyclerView.ItemDecoration {
        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            if (parent.getChildAdapterPosition(view) == 0) {
                outRect.top = Cheader.getHeight();
            }
        }
    }
}
