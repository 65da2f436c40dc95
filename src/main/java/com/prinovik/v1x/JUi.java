/*
 * Runs the Android activity that passes its lifecycle, intent, key and configuration callbacks to
 * a script state owned by the application object, and answers calls from scripts through run().
 * Each forwarded event uses on() to push the shared handler, "Ui" and an event name, then pushes
 * any extra values and calls app.pcall with the count of values above the handler. run() reads a
 * target name at stack index 2 and a function name at index 3. It then answers theme and display
 * queries, drives the log, web view and browser helpers (created on demand), passes calls to the
 * progress and ads helpers, or manages containers keyed by integer id. onCreate builds the config,
 * helpers and container lists only after a successful startup, and the lifecycle handlers skip the
 * script call whenever app.startup_ok() is false.
 */
package com.prinovik.v1x;

import static org.garmera.Lua.*;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.core.content.ContextCompat;
import androidx.core.content.pm.ShortcutInfoCompat;
import androidx.core.content.pm.ShortcutManagerCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.graphics.drawable.IconCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.concurrent.Semaphore;

import org.garmera.Lua;

/**
 * Implements Lua.Function so that scripts can call back into the activity through run(L).
 */
public class JUi extends AppCompatActivity implements Lua.Function {

    /**
     * Holds the theme mode, the style color tables and the zoom that styling and px() read. It is
     * built in onCreate only when startup succeeded.
     */
    public JUiConfig config;
    JUiLog log;
    JUiWebView web;
    JUiAds ads;
    public JUiBinder binder;
    public JApp app;
    JLayoutsCacheLoader saved_layouts_cache;

    /**
     * Handle of the script state, copied from app.L in onCreate and set to 0 in onDestroy. run()
     * works on the handle it is passed rather than on this field.
     */
    private long L;

    public long create_time;
    /**
     * Display density captured in onCreate; px() and pxNoZoom() multiply by it.
     */
    public float density;
    /**
     * True between onResume and onPause and false otherwise.
     */
    boolean ui = false;
    JUiProgress progress_circle;
    JUiBrowser browser = null;
    public boolean remote_pressed = false;
    /**
     * 1 when the configuration is portrait and 0 otherwise. It stays -1 until onCreate sets it and
     * is refreshed in onConfigurationChanged.
     */
    int orientation = -1;
    /**
     * px() scales by config.zoom, not by this field.
     */
    public int zoom = 100;
    boolean applovin_inited = false;
    /**
     * Recycled view pool created in onCreate and exposed so that lists can share recycled item
     * views.
     */
    public RecyclerView.RecycledViewPool CcyclerPool = null;
    /**
     * Containers created through run("JUiContainer","create"), looked up by id. onDestroy closes
     * every entry.
     */
    private ArrayList<JUiContainer> container_list;
    /**
     * Container views handed out by make_container_view. Idle ones are reused, and the list is
     * only cleared in onDestroy.
     */
    private ArrayList<JUiContainerView> container_view_list;
    public Class<?> FileProvider = androidx.core.content.FileProvider.class;
    public Class<?> CustomTabsIntent_Builder = CustomTabsIntent.Builder.class;

    /**
     * Sets a cap per view type. The keys are layout resource ids, so these caps only apply to
     * adapters that return the layout id as their view type.
     */
    private void init_cycler_pool() {
        CcyclerPool = new RecyclerView.RecycledViewPool();

        CcyclerPool.setMaxRecycledViews(R.layout.item_header_footer, 2);
        CcyclerPool.setMaxRecycledViews(R.layout.item_default, 70);
        CcyclerPool.setMaxRecycledViews(R.layout.item_poster, 50);

        CcyclerPool.setMaxRecycledViews(R.layout.item_control_check, 20);
        CcyclerPool.setMaxRecycledViews(R.layout.item_control_radio, 20);
        CcyclerPool.setMaxRecycledViews(R.layout.item_control_input, 10);
        CcyclerPool.setMaxRecycledViews(R.layout.item_control_progress, 20);

        CcyclerPool.setMaxRecycledViews(R.layout.item_empty, 20);

        CcyclerPool.setMaxRecycledViews(R.layout.item_spliter, 20);
        CcyclerPool.setMaxRecycledViews(R.layout.item_spliter_title, 20);
        CcyclerPool.setMaxRecycledViews(R.layout.item_ads_applovin_banner, 3);
        CcyclerPool.setMaxRecycledViews(R.layout.item_ads_applovin_mrec, 3);
        CcyclerPool.setMaxRecycledViews(R.layout.item_ads_adcolony_banner, 3);
        CcyclerPool.setMaxRecycledViews(R.layout.item_ads_adcolony_mrec, 3);
        CcyclerPool.setMaxRecycledViews(R.layout.item_control_cycler, 30);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Creation time in milliseconds.
        create_time = System.currentTimeMillis();
        app = (JApp)getApplication();
        // A weak reference lets the application reach the live activity without keeping it alive.
        // onDestroy clears it.
        app.jui_ref = new WeakReference<JUi>(this);
        L = app.L;

        // After a failed startup the dialog is shown and the method returns before the layout is
        // set. Config, binder, helpers and container lists then stay null, which is why the other
        // handlers check startup_ok() first.
        if (!app.startup_ok()) {
            report_startup_error();
            return;
        }

        setContentView(R.layout.activity_win);
        density = (getResources().getDisplayMetrics().density);

        // Config must exist before init_activity_style, which reads its styles and theme_mode.
        config = new JUiConfig(this);
        binder = new JUiBinder(this);
        progress_circle = new JUiProgress(this);
        ads = new JUiAds(this);

        container_list = new ArrayList<>();
        init_cycler_pool();
        container_view_list = new ArrayList<>();
        // Same encoding as onConfigurationChanged: portrait gives 1, landscape or undefined gives
        // 0.
        orientation = (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)? 1:0;
        saved_layouts_cache = new JLayoutsCacheLoader(this);
        init_activity_style();

        // Handler, "Ui", "on_create" and then the launch intent are pushed, so three values sit
        // above the handler and the call is pcall(3, 0).
        on("on_create");
        pushjavavalue(L, getIntent());
        app.pcall(3,0);
        // A full collection runs once the script's startup handler returns.
        gc(L, GCCOLLECT, 0);
    }

    private void init_activity_style() {
        Window w = getWindow();
        View v = w.getDecorView();

        // The window background uses style slot 1 in the current theme mode.
        v.setBackgroundColor(config.s_style[1].normal.fill_color[config.theme_mode]);

        // Before Lollipop the window has no status or navigation bar color API, so only the theme
        // is set.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            setTheme(android.R.style.Theme_DeviceDefault_NoActionBar);
        }
        else {
            w.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            w.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            w.addFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED); // hardware accelerate always on

            // theme_mode 0 is the dark theme (run reports is_light only for 1, and night mode sets
            // 0). Style slots 2 and 3 color the status and navigation bars.
            if (config.theme_mode == 0) {
                int color_status = config.s_style[2].normal.fill_color[config.theme_mode];
                int color_nav_bar = config.s_style[3].normal.fill_color[config.theme_mode];

                setTheme(android.R.style.Theme_DeviceDefault_NoActionBar);
                w.setStatusBarColor(color_status);
                w.setNavigationBarColor(color_nav_bar);

            } else {
                setTheme(android.R.style.Theme_DeviceDefault_Light_NoActionBar);

                // grey fallback color for the system bars
                int color = Color.parseColor("#94a5a6");

                // From API 23 the status bar text can be made dark, so the themed status bar color
                // stays readable.
                if (Build.VERSION.SDK_INT >= 23) {
                    int flags = w.getDecorView().getSystemUiVisibility();
                    flags = flags | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR; // make status bar text dark

                    // The navigation bar icons can only be made dark from API 26. On 23 to 25 the
                    // navigation bar therefore keeps the grey fallback while the status bar takes
                    // the theme color.
                    if (Build.VERSION.SDK_INT >= 26)  {
                        flags = flags | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;

                        // use the theme's navigation bar color
                        color = config.s_style[3].normal.fill_color[config.theme_mode];
                    }

                    // apply flags and setup colors
                    w.getDecorView().setSystemUiVisibility(flags);

                    int color_status = config.s_style[2].normal.fill_color[config.theme_mode];
                    w.setStatusBarColor(color_status);
                    w.setNavigationBarColor(color);

                } else {
                    // grey bars for older devices that cannot make bar text dark
                    w.setStatusBarColor(color);
                    w.setNavigationBarColor(color);
                }
            }
        }
    }

    /**
     * Fills a fresh DisplayMetrics from the default display. run() reports its width and height as
     * they are in the current rotation.
     */
    private DisplayMetrics display_metrics() {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        return displayMetrics;
    }

    /**
     * Returns the shorter side whatever the rotation. A 1920x1080 landscape reading gives 1080,
     * the same as the portrait reading 1080x1920.
     */
    int portrait_width() {
        DisplayMetrics s = display_metrics();
        if (s.widthPixels > s.heightPixels) {
            return s.heightPixels;
        } else {
            return s.widthPixels;
        }
    }

    /**
     * Returns the longer side; the 1920x1080 example gives 1920 in either rotation.
     */
    int portrait_height() {
        DisplayMetrics s = display_metrics();
        if (s.widthPixels > s.heightPixels) {
            return s.widthPixels;
        } else {
            return s.heightPixels;
        }
    }

    void hide_keyboard(View view) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
        //Find the currently focused view, so we can grab the correct window token from it.
        if (view == null) {
            view = getCurrentFocus();
        }
        // With no view passed and nothing focused, a new unattached View is used so there is still
        // a window token to pass. Its token is null.
        if (view == null) {
            view = new View(this);
        }
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Mirrors hide_keyboard's fallbacks. SHOW_IMPLICIT asks for the keyboard without forcing it.
     */
    void show_keyboard(View view) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // fall back to the currently focused view
        if (view == null) {
            view = getCurrentFocus();
        }
        if (view == null) {
            view = new View(this);
        }
        imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    public void report_startup_error() {
        // Returns at once when the application reports no startup error.
        if (!app.startup_has_error()) return;

        // Each value on the stack is one pending error message, and the count is shown in the
        // title.
        int top = gettop(L);
        String error;

        // An empty stack after a failed startup leaves nothing to show, so the process exits.
        if (top == 0 && !app.startup_ok()) {
            System.exit(1);
            return;
        }

        // The top message is shown and popped. With two messages, the first dialog is titled [2]
        // and NEXT then shows the remaining one titled [1].
        error = tostring(L,-1);
        pop(L,1);

        AlertDialog alertDialog = new AlertDialog.Builder(JUi.this).create();
        alertDialog.setTitle(String.format("STARTUP ERROR [%d]",top));
        alertDialog.setMessage(error);

        // With two values on the stack, NEXT pops and shows the next one by calling this method
        // again. Its dismissal does not run the dismiss listener below.
        if (top == 2) {
            alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "NEXT", (dialog, which) -> {
                alertDialog.setOnDismissListener(null);
                dialog.dismiss();
                report_startup_error();
            });
        }

        // The label follows the order CANCEL if startup succeeded, else RESTORE if loader_status()
        // is LOADER_STATUS_UPDATE_FAILED, else EXIT.
        alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, app.startup_ok()? "CANCEL" : app.loader_status() == JApp.LOADER_STATUS_UPDATE_FAILED? "RESTORE" : "EXIT",
                (dialog, which) -> {
                    // The button action follows the same order as its label: restart after a
                    // failed update, exit after a failed startup, otherwise just dismiss.
                    if (app.loader_status() == JApp.LOADER_STATUS_UPDATE_FAILED) {
                        app.restart();
                    } else if (!app.startup_ok()) {
                        System.exit(1);
                    } else
                        dialog.dismiss();
                });

        // Closing the dialog any other way, such as with back or an outside touch, takes the same
        // branches. A failed startup therefore cannot be left with the dialog gone and the app
        // still running.
        alertDialog.setOnDismissListener(dialog -> {
            if (app.loader_status() == JApp.LOADER_STATUS_UPDATE_FAILED) {
                app.restart();
            } else if (!app.startup_ok()) {
                System.exit(1);
            } else
                dialog.dismiss();
        });

        alertDialog.show();
    }

    /**
     * Pushes the handler from slot 0 of the globals table, then "Ui" and the event
     * name. A call with no extra values is therefore pcall(2, 0), and each extra pushed value adds
     * one to the argument count.
     */
    private void on(String on) {
        // The handler comes from slot JApp.APP_G_L_FN_IDX of the globals table. It is pushed first
        // so that it sits below its arguments when called.
        rawgeti(L, GLOBALSINDEX, JApp.APP_G_L_FN_IDX);
        pushstring(L,"Ui");
        pushstring(L,on);
    }

    @Override
    protected void onDestroy() {
        // Lists and helpers exist only after a successful startup, so cleanup is limited to that
        // case.
        if (app.startup_ok()) {
            on("on_destroy");
            app.pcall(2, 0);

            // Containers close before container views, each with false. Both lists are then
            // emptied so no closed object stays reachable from them.
            for (int i=0; i<container_list.size(); i++) {
                container_list.get(i).close(false);
            }
            for (int i=0; i<container_view_list.size(); i++) {
                container_view_list.get(i).close(false);
            }
            container_view_list.clear();
            container_list.clear();
            log_close();
            web_close();
            progress_circle.dismiss();
            progress_circle = null;
        }

        // Drops the application's reference to this activity and this activity's references to the
        // application and the state. Any later use of app here would fail.
        app.jui_ref.clear();
        app.jui_ref = null;
        app = null;
        L = 0;

        super.onDestroy();
    }

    @Override
    protected void onStop() {

        if (app.startup_ok()) {
            on("on_stop");
            app.pcall(2, 0);
        }

        super.onStop();
    }

    @Override
    protected void onStart() {

        if (app.startup_ok()) {
            on("on_start");
            app.pcall(2, 0);
        }

        super.onStart();
    }

    @Override
    protected void onPause() {
        // Cleared before the script hears on_pause, so the script already sees the activity as not
        // in the foreground.
        ui = false;

        if (app.startup_ok()) {
            on("on_pause");
            app.pcall(2, 0);
        }

        super.onPause();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        if (app.startup_ok()) {
            // The new intent is the third value above the handler, hence pcall(3, 0), followed by
            // an incremental GC step rather than a full collection.
            on("on_new_intent");
            pushjavavalue(L,intent);
            app.pcall(3, 0);
            gc(L, GCSTEP, 0);
        }

        super.onNewIntent(intent);
    }

    @Override
    protected void onResume() {
        // Set before the script hears on_resume.
        ui = true;

        if (app.startup_ok()) {
            on("on_resume");
            app.pcall(2, 0);
        }

        super.onResume();
    }

    @Override
    public void onBackPressed() {

        if (app.startup_ok()) {
            on("on_back_pressed");
            app.pcall(2, 0);
        }

        // The default back handling runs after the script in every case; the script's result is
        // not read.
        super.onBackPressed();
    }

    @Override
    protected void onRestart() {

        if (app.startup_ok()) {
            on("on_restart");
            app.pcall(2, 0);
        }

        super.onRestart();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (app.startup_ok()) {
            // "Ui", the event name, both codes and the result intent make five values, hence
            // pcall(5, 0).
            on("on_activity_result");
            pushinteger(L, requestCode);
            pushinteger(L, resultCode);
            pushjavavalue(L, data);
            app.pcall(5, 0);
            gc(L, GCSTEP, 0);
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onLowMemory() {

        if (app.startup_ok()) {
            on("on_low_memory");
            app.pcall(2, 0);
        }

        super.onLowMemory();
    }

    /**
     * Pushes the key code and the event (four values) and asks for one result. Only a boolean
     * result is returned; any other result is popped and gives false. A failed startup also
     * returns false without calling the script.
     */
    private boolean on_key_event(String on, int key_code, KeyEvent event) {
        if (app.startup_ok()) {
            on(on);
            pushinteger(L, key_code);
            pushjavavalue(L, event);
            if (app.pcall(4, 1)) {
                if (isboolean(L, -1)) {
                    boolean a = toboolean(L, -1);
                    pop(L,1);
                    // Each key event ends with a full collection, on both the boolean path and the
                    // other paths.
                    gc(L, GCCOLLECT, 0);
                    return a;
                } else
                    pop(L,1);
            }
            gc(L, GCCOLLECT, 0);
        }
        return false;
    }

    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        // Enter and D-pad keys return false before the script or the superclass sees them, which
        // reports the event as not handled here.
        if (is_key_reserved(keyCode))
            return false;
        // A true from the script consumes the event; otherwise the superclass decides.
        if (on_key_event("on_key_long_press", keyCode, event))
            return true;

        return super.onKeyLongPress(keyCode, event);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (is_key_reserved(keyCode))
            return false;
        if (on_key_event("on_key_down", keyCode, event))
            return true;

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (is_key_reserved(keyCode))
            return false;
        if (on_key_event("on_key_up", keyCode, event))
            return true;

        return super.onKeyUp(keyCode, event);
    }

    /**
     * No reserved-key check here, so shortcut events with Enter or D-pad codes still reach the
     * script.
     */
    @Override
    public boolean onKeyShortcut(int keyCode, KeyEvent event) {
        if (on_key_event("on_key_shortcut", keyCode, event))
            return true;

        return super.onKeyShortcut(keyCode, event);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // The superclass runs first, before the script and the theme update.
        super.onConfigurationChanged(newConfig);

        if (app.startup_ok()) {
            // The script hears on_configuration_changed before theme_mode is updated below. It
            // sees the old mode there and the new mode in on_uimode_changed.
            on("on_configuration_changed");
            pushjavavalue(L, newConfig);
            app.pcall(3, 0);
            gc(L, GCSTEP, 0);

            // The theme follows the system night mode only on API 26 and later, and only when the
            // config is set to auto. Night gives 0 (dark) and anything else gives 1 (light).
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (config.theme_mode_is_auto) {
                    int nightModeFlags = newConfig.uiMode & Configuration.UI_MODE_NIGHT_MASK;
                    if (nightModeFlags == Configuration.UI_MODE_NIGHT_YES) {
                        config.theme_mode = 0;
                    } else {
                        config.theme_mode = 1;
                    }
                    on("on_uimode_changed");
                    app.pcall(2, 0);
                }
            }
        }

        // Orientation is updated even after a failed startup, but only running container views are
        // told about it.
        orientation = (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT)? 1:0;

        // update opened containers; after a failed startup there are none
        if (app.startup_ok()) {
            for (int i=0; i<container_view_list.size(); i++) {
                JUiContainerView l = container_view_list.get(i);
                if (l.is_running())
                    l.on_orientation_changed(orientation);
            }
        }
    }

    /**
     * Only relative, linear and grid item layout params are handled. Any other type, or null,
     * returns without change. setLayoutParams is called again so that the new margins take effect.
     */
    public void set_margin(View itemView, int left, int top, int right, int bottom) {
        ViewGroup.LayoutParams layoutParams = itemView.getLayoutParams();
        if (layoutParams instanceof RelativeLayout.LayoutParams) {
            ((RelativeLayout.LayoutParams) layoutParams).setMargins(left, top, right, bottom);
        } else if (layoutParams instanceof LinearLayout.LayoutParams) {
            ((LinearLayout.LayoutParams) layoutParams).setMargins(left, top, right, bottom);
        } else if (layoutParams instanceof GridLayoutManager.LayoutParams) {
            ((GridLayoutManager.LayoutParams) layoutParams).setMargins(left, top, right, bottom);
        } else {
            return;
        }
        itemView.setLayoutParams(layoutParams);
    }

    /**
     * The shortcut opens this activity with ACTION_MAIN and the uid extra, so the uid arrives
     * through onCreate or onNewIntent and then reaches the script. The uid also serves as the
     * shortcut id.
     */
    private void create_shortcut_(String title, Bitmap img, String uid) {
        Intent intent = new Intent(this, JUi.class);
        intent.setAction(Intent.ACTION_MAIN);
        intent.putExtra("uid", uid); // optional data

        ShortcutInfoCompat shortcutInfoCompat = new ShortcutInfoCompat.Builder(this, uid)
                .setShortLabel(title)
                .setLongLabel(title)
                .setIcon(IconCompat.createWithBitmap(img))
                .setIntent(intent)
                .build();

        // A pinned shortcut is requested where the launcher supports it; otherwise the shortcut is
        // pushed as a dynamic one.
        if (ShortcutManagerCompat.isRequestPinShortcutSupported(this)) {
            ShortcutManagerCompat.requestPinShortcut(this, shortcutInfoCompat, null);
        } else
            ShortcutManagerCompat.pushDynamicShortcut(this, shortcutInfoCompat);

    }

    /**
     * Reads title, logo and uid from the table at index. Each must be a string. Every
     * getfield is popped before a throw, so errors leave the stack balanced.
     */
    public void create_shortcut(long L, int index) throws Exception {
        getfield(L,index,"title");
        if (type(L,-1) != TSTRING) {
            pop(L,1);
            throw new Exception("title is required");
        }
        String title = tostring(L,-1);
        pop(L,1);

        getfield(L,index,"logo");
        if (type(L,-1) != TSTRING) {
            pop(L,1);
            throw new Exception("logo is required");
        }
        String logo = tostring(L,-1);
        pop(L,1);

        getfield(L,index,"uid");
        if (type(L,-1) != TSTRING) {
            pop(L,1);
            throw new Exception("uid (sl) is required");
        }
        String uid = tostring(L,-1);
        pop(L,1);

        // A logo starting with "R::" is looked up first in R_map, then in R_map2, and turned into
        // a bitmap from the vector resource. No match in either map throws.
        if (logo.startsWith("R::")) {
            Integer id = JUiConfig.R_map.get(logo);
            if (id == null) {
                id = JUiConfig.R_map2.get(logo);
            }

            if (id == null)
                throw new Exception("R::... logo not found");

            Bitmap bitmap = JApp.bitmap_from_vector(JUi.this,id,null);
            create_shortcut_(title, bitmap,uid);

        } else {
            // the url
            RequestOptions options = new RequestOptions();
            // Any other logo is loaded by Glide, cropped to 128x128 px with 6 dp corners unscaled
            // by zoom. The call returns at once, and the shortcut is only requested once the
            // bitmap is ready.
            options.transform(new CenterCrop(), new RoundedCorners(pxNoZoom(6)));
            options.override(128, 128);

            Glide.with(JUi.this).asBitmap().load(logo).centerCrop().apply(options)
                    .into(new CustomTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(@NonNull Bitmap bitmap, @Nullable Transition<? super Bitmap> transition) {
                            create_shortcut_(title, bitmap,uid);
                        }

                        @Override
                        public void onLoadCleared(@Nullable Drawable placeholder) {
                        }
                    });
        }

    }

    /**
     * Returns true only when a web view existed and was closed. run() pushes this for JUiLog
     * close, and onDestroy calls both closers.
     */
    public boolean web_close() {
        if (web != null) {
            web.close();
            web = null;
            System.gc();
            return true;
        }
        return false;
    }

    public boolean log_close() {
        if (log != null) {
            log.close();
            log = null;
            System.gc();
            return true;
        }
        return false;
    }

    public boolean nav_bar_exists() {
        // To check if there is a navigation bar
        Resources resources = getResources();
        // Reads the framework boolean by name. An id of 0 means it was not found, so the answer
        // falls back to hardware keys: no menu key and no back key implies an on-screen bar.
        int id = resources.getIdentifier("config_showNavigationBar", "bool", "android");
        if (id > 0) {
            return resources.getBoolean(id);
        } else {    // Check for keys
            boolean hasMenuKey = ViewConfiguration.get(this).hasPermanentMenuKey();
            boolean hasBackKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);
            return !hasMenuKey && !hasBackKey;
        }
    }

    public int nav_bar_height() {
        Resources resources = getResources();
        // Prefers the framework dimension. Otherwise 48 dp scaled by zoom is used when a bar
        // exists, e.g. 96 px at density 2 and zoom 100, and 0 when there is none.
        int id = resources.getIdentifier("navigation_bar_height", "dimen", "android");
        if (id > 0) {
            return resources.getDimensionPixelSize(id);
        } else if (nav_bar_exists()) {
            return px(48.0f);   // just a suitable value.
        } else {
            return 0;
        }
    }

    interface Supplier<T> {
        T get();
    }

    /**
     * Posts the supplier to the UI thread and blocks until it has run, passing the result through
     * a one-slot array. On the UI thread itself runOnUiThread runs the action at once, so the
     * release comes before the acquire. If interrupted, the stack trace is printed and whatever is
     * in the slot, possibly null, is returned.
     */
    public <T> T run_on_ui_thread_wait_result(Supplier<T> res) {
        Semaphore semaphore = new Semaphore(0);
        final Object[] arr = new Object[1];
        runOnUiThread(() -> {
            arr[0] = res.get();
            semaphore.release();
        });
        try {
            semaphore.acquire();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return (T) arr[0];
    }

    /**
     * Draws the drawable at its intrinsic size into an ARGB_8888 bitmap. createBitmap rejects a
     * width or height of zero or less.
     */
    public Bitmap vector_to_bitmap(int resId) {
        Drawable vectorDrawable = ContextCompat.getDrawable(this, resId);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            vectorDrawable = DrawableCompat.wrap(vectorDrawable).mutate();
        Bitmap bitmap = Bitmap.createBitmap(vectorDrawable.getIntrinsicWidth(), vectorDrawable.getIntrinsicHeight(),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        vectorDrawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        vectorDrawable.draw(canvas);
        return bitmap;
    }

    @Override
    public int run(long L) throws Exception {
        // Index 2 names the target object, index 3 the function, and index 4 onward holds its
        // arguments. The return value is the number of results pushed.
        String name = tostring(L,2);
        if (name.equals("JUi")) {
            String fun = tostring(L,3);
            switch (fun) {
                case "is_light":
                    pushboolean(L, config.theme_mode == 1);
                    return 1;
                // Reads the density live rather than using the field captured in onCreate.
                case "density":
                    pushnumber(L, getResources().getDisplayMetrics().density);
                    return 1;
                // Height and width follow the current rotation, unlike portrait_width and
                // portrait_height.
                case "height":
                    pushinteger(L, display_metrics().heightPixels);
                    return 1;
                case "width":
                    pushinteger(L, display_metrics().widthPixels);
                    return 1;
                case "orientation":
                    pushinteger(L,orientation);
                    return 1;
                case "nav_bar_height":
                    pushinteger(L, nav_bar_height());
                    return 1;
                case "create_shortcut":
                    // The shortcut options table is at index 4. Nothing is returned even while a
                    // remote logo is still loading.
                    create_shortcut(L,4);
                    return 0;
                default:
                    throw app.not_imp;
            }
        } else if (name.equals("JUiLog")) {
            String fun = tostring(L,3);
            switch (fun) {
                case "create":
                    // Pushes true only when this call creates the log, and false if one already
                    // existed.
                    pushboolean(L, log == null);
                    if (log == null) {
                        log = new JUiLog(this);
                    }
                    return 1;
                case "close":
                    pushboolean(L, log_close());
                    return 1;
                case "is_set":
                    pushboolean(L, log != null);
                    return 1;
                default:
                    // Any other function creates the log on demand and then passes the call to it,
                    // so create is not required first.
                    if (log == null) {
                        log = new JUiLog(this);
                    }
                    return log.run(L);
            }

        } else if (name.equals("JUiWebView")) {
            String fun = tostring(L, 3);
            switch (fun) {
                case "status":
                    pushboolean(L, web != null);
                    return 1;
                // Creating is idempotent and returns nothing. Every function except status, create
                // and close throws until a web view exists.
                case "create":
                    if (web == null) {
                        web = new JUiWebView(this);
                    }
                    return 0;
                case "close":
                    web_close();
                    return 0;
                default:
                    if (web == null) {
                        throw new Exception("webview is not created");
                    }
                    return web.run(L);
            }
        } else if (name.equals("JUiProgress")) {
            // Progress and ads calls are passed on without checks; both helpers are created in
            // onCreate.
            return progress_circle.run(L);
        } else if (name.equals("JUiAds")) {
            return ads.run(L);
        } else if (name.equals("JUiBrowser")) {
            String fun = tostring(L, 3);
            switch (fun) {
                case "close":
                    // Close always drops the reference and hints a collection, even when no
                    // browser is open.
                    if (browser != null)
                        browser.close();
                    browser = null;
                    System.gc();
                    return 0;
                case "create":
                    // Create is ignored while a browser exists; otherwise a new one is built and
                    // shown at once.
                    if (browser != null)
                        return 0;

                    browser = new JUiBrowser(this);
                    browser.show();
                    return 0;
                default:
                    if (browser == null)
                        throw new Exception("create browser first");

                    return browser.run(L);
            }
        } else if (name.equals("JUiContainer")) {
            String fun = tostring(L, 3);
            switch (fun) {
                case "create":
                {
                    // Arguments are the container id at index 4 and an options table at index 5.
                    int id = tointeger(L,4);

                    if (!istable(L,5))
                    throw new Exception("table expected in second arg");

                    getfield(L,5,"layout");
                    // Defaults are layout 4 and position -1 unless a number is given.
                    int layout = 4;
                    if (type(L,-1) == TNUMBER) {
                        layout = tointeger(L,-1);
                    }
                    pop(L,1);

                    getfield(L,5,"position");
                    int position = -1;
                    if (type(L,-1) == TNUMBER) {
                        position = tointeger(L,-1);
                    }
                    pop(L,1);

                    getfield(L,5,"back_effect");
                    // back_effect and background_image default to false and only change when the
                    // field is a boolean. padding, margin, radius and style keep the container's
                    // own values unless numbers are given.
                    boolean back_effect = false;
                    if (isboolean(L,-1)) {
                        back_effect = toboolean(L,-1);
                    }
                    pop(L,1);

                    JUiContainer container = new JUiContainer(this, id, layout, position);

                    getfield(L,5,"padding");
                    if (isnumber(L,-1)) {
                        container.padding = tointeger(L,-1);
                    }
                    pop(L,1);

                    getfield(L,5,"margin");
                    if (isnumber(L,-1)) {
                        container.margin = tointeger(L,-1);
                    }
                    pop(L,1);

                    getfield(L,5,"radius");
                    if (isnumber(L,-1)) {
                        container.radius = tointeger(L,-1);
                    }
                    pop(L,1);

                    getfield(L,5,"style");
                    if (isnumber(L,-1)) {
                        container.style_id = tointeger(L,-1);
                    }
                    pop(L,1);

                    getfield(L,5,"background_image");
                    boolean back_image = false;
                    if (isboolean(L,-1)) {
                        back_image = toboolean(L,-1);
                    }
                    pop(L,1);

                    // The optional fields are all assigned before init runs.
                    container.init(back_effect, back_image);

                    // ArrayList.add always returns true, so this pushes true. Ids are not checked
                    // for duplicates, and find_container returns the first match.
                    pushboolean(L,container_list.add(container));
                    return 1;
                }
                case "exists":
                {
                    pushboolean(L,find_container(tointeger(L,4)) != null);
                    return 1;
                }
                case "close":
                {
                    // A missing id pushes -1 as the single result. Otherwise the optional boolean
                    // at index 5 is passed to close, the container is removed, and the two ints
                    // close returns are pushed.
                    int id = tointeger(L,4);

                    JUiContainer container = find_container(id);
                    if (container == null) {
                        pushinteger(L, -1);
                    } else {
                        boolean next_exist = false;
                        if (isboolean(L,5))
                            next_exist = toboolean(L,5);
                        int[] pos_top = container.close(next_exist);
                        container_list.remove(container);
                        pushinteger(L, pos_top[0]);
                        pushinteger(L, pos_top[1]);
                        return 2;
                    }
                    return 1;
                }
                default:
                {
                    // Any other container function needs an existing id at index 4 and is passed
                    // to that container.
                    int id = tointeger(L,4);

                    JUiContainer container = find_container(id);
                    if (container == null) {
                        throw new Exception("Container not found");
                    } else {
                        return container.run(L);
                    }
                }
            }
        }

        // Any target name not matched above throws the application's not-implemented exception.
        throw app.not_imp;
    }

    /**
     * Converts to pixels with density and config.zoom, truncating. At density 2.75, 16 gives 44 at
     * zoom 100 and 52 at zoom 120 (52.8 truncated).
     */
    public int px(double sp) {
        return (int)(density * sp * config.zoom / 100.0);
    }

    /**
     * Same as px without zoom: density 2.75 and 6 give 16 (16.5 truncated).
     */
    public int pxNoZoom(double sp) {
        return (int)(density * sp);
    }

    /**
     * Linear scan that returns the first container with the id, or null.
     */
    public JUiContainer find_container(int id) {
        for (int i=0; i<container_list.size(); i++) {
            JUiContainer l = container_list.get(i);
            if (l.id == id)
                return l;
        }
        return null;
    }

    /**
     * Returns the first idle view of the same kind when there is one. Otherwise a new view is
     * created and kept in the list until onDestroy.
     */
    public JUiContainerView make_container_view(boolean is_flat) {
        // reuse an idle view of the same kind
        for (int i=0; i<container_view_list.size(); i++) {
            JUiContainerView l = container_view_list.get(i);
            if (l.is_flat == is_flat && !l.is_running())
                return l;
        }

        // create new
        JUiContainerView l = new JUiContainerView(this,is_flat);
        container_view_list.add(l);
        return l;
    }

    /**
     * Enter and the five D-pad codes (up, down, left, right, center) are reserved.
     */
    private boolean is_key_reserved(int keyCode) {
        if (keyCode == KeyEvent.KEYCODE_ENTER
        || keyCode == KeyEvent.KEYCODE_DPAD_UP
        || keyCode == KeyEvent.KEYCODE_DPAD_DOWN
                || keyCode == KeyEvent.KEYCODE_DPAD_LEFT
                || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT
                || keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
            return true;
        }
        return false;
    }
}
