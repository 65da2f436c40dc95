/*
 * Loads UI settings and the chosen theme's colour and style tables from the Lua state in the
 * constructor. load_saved_config() runs first: it asks the Lua app function for saved settings and
 * keeps defaults for absent or mistyped fields, because the theme_idx and zoom it sets are needed
 * next. The global Ui table is then read: the theme's colour pairs fill s_color, each packed
 * StyleValue integer points into s_color, and each packed Style integer points into s_style_value,
 * so the three arrays must be built in that order. A missing Ui, Color, Radius, StyleValue or
 * Style table, or a failed settings call, ends in a RuntimeException.
 */
package com.prinovik.v1x;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;

import androidx.appcompat.app.AppCompatDelegate;

import java.util.HashMap;
import java.util.Map;

import org.garmera.Lua;

public class JUiConfig {

    final JUi ui;
    boolean unscale_focused = false;
    final int radius_px;
    /**
     * The low byte of radius_px is copied into bytes: with radius_px 8, the all form is
     * 0x08080808, the top form keeps the upper two bytes (0x08080000) and the bottom form the
     * lower two (0x00000808).
     */
    final int radius_px_packed_all;
    final int radius_px_packed_top;
    final int radius_px_packed_bottom;
    final int radius_dp;
    /**
     * Indexed from 1 by colour number, matching the Lua list; each entry holds the two colours
     * parsed from that item's pair.
     */
    final int[][] s_color; // 0-1
    /**
     * Border and fill refer to s_color entries, the same arrays rather than copies; a null colour
     * means its packed index was 0.
     */
    class StyleValue {
        int border_size;
        int[] border_color;
        int[] fill_color;
    }
    final StyleValue[] s_style_value; // 0-ALL
    /**
     * Each state refers to a shared s_style_value entry and is null when its packed index was 0.
     */
    class Style {
        StyleValue normal;
        StyleValue press;
        StyleValue focus;
        StyleValue select;
    }
    final Style[] s_style; // 0-ALL
    final int default_container_style_idx = 1;
    final int default_header_style_idx = 2;
    final int default_footer_style_idx = 3;
    final int default_view_style_idx = 4;
    final int default_sub_view_style_idx = 5;
    final int default_text_primary_color_idx = 1;
    final int default_text_secondary_color_idx = 2;
    /**
     * Both maps turn "R::name" keys into Android drawable or mipmap resource ids.
     */
    static Map<String, Integer> R_map;
    static Map<String, Integer> R_map2;
    boolean click_vibration = true;
    boolean play_vibration = true;
    boolean back_button = true;
    public Typeface font = null;
    float font_h_space = 1.0f;
    int font_size = 14;
    int zoom = 100;

    /**
     * Selects which item of Ui.Color and Ui.Radius the constructor reads; the saved setting can
     * replace it.
     */
    private int theme_idx = 1;
    /**
     * 0 turns AppCompat night mode on and any other non-auto value turns it off; a saved 2 is
     * resolved to 0 or 1 while loading, with theme_mode_is_auto recording that.
     */
    int theme_mode = 0;
    boolean theme_mode_is_auto = false;

    static {
        R_map = new HashMap<String, Integer>();
        R_map.put("R::menu", R.drawable.menu);
        R_map.put("R::bookmark", R.drawable.bookmark);
        R_map.put("R::bookmark_off", R.drawable.bookmark_off);
        R_map.put("R::search", R.drawable.search);
        R_map.put("R::section", R.drawable.section);
        R_map.put("R::close", R.drawable.close);
        R_map.put("R::info", R.drawable.info);
        R_map.put("R::left", R.drawable.left);
        R_map.put("R::up", R.drawable.up);
        R_map.put("R::right", R.drawable.right);
        R_map.put("R::down", R.drawable.down);
        R_map.put("R::language", R.drawable.language);
        R_map.put("R::player", R.drawable.player);
        R_map.put("R::preferences", R.drawable.preferences);
        R_map.put("R::appearance", R.drawable.appearance);
        R_map.put("R::theme", R.drawable.theme);
        R_map.put("R::font", R.drawable.font);
        R_map.put("R::zoom", R.drawable.zoom);
        R_map.put("R::mode_simple", R.drawable.mode_simple);
        R_map.put("R::sync", R.drawable.sync);
        R_map.put("R::profil", R.drawable.profil);
        R_map.put("R::devices", R.drawable.devices);
        R_map.put("R::question", R.drawable.question);
        R_map.put("R::done", R.drawable.done);
        R_map.put("R::video", R.drawable.video);
        R_map.put("R::qs", R.drawable.qs);
        R_map.put("R::new_section", R.drawable.new_section);
        R_map.put("R::bookmarks_section", R.drawable.bookmarks_section);
        R_map.put("R::move", R.drawable.move);
        R_map.put("R::iptv", R.drawable.iptv);
        R_map.put("R::premium", R.drawable.premium);
        R_map.put("R::messenger", R.drawable.messenger);
        R_map.put("R::home", R.drawable.home);
        R_map.put("R::refresh", R.drawable.refresh);
        R_map.put("R::font_size", R.drawable.font_size);
        R_map.put("R::watch_later", R.drawable.watch_later);
        R_map.put("R::m3u_streamer", R.drawable.m3u_streamer);

        R_map2 = new HashMap<String, Integer>();
        R_map2.put("R::watch", R.drawable.watch);
        R_map2.put("R::error", R.drawable.error);
        R_map2.put("R::warn", R.drawable.warn);
        R_map2.put("R::player_usp", R.drawable.player_usp);
        R_map2.put("R::player_vlc", R.drawable.player_vlc);
        R_map2.put("R::player_mxplayer", R.drawable.player_mxplayer);
        R_map2.put("R::player_wuffyplayer", R.drawable.player_wuffyplayer);
        R_map2.put("R::player_xmtvplayer", R.drawable.player_xmtvplayer);
        R_map2.put("R::player_webvideocastplayer", R.drawable.player_webvideocastplayer);
        R_map2.put("R::loading", R.drawable.loading);
        R_map2.put("R::loading_20dp", R.drawable.loading_20dp);
        R_map2.put("R::loading_fail", R.drawable.loading_fail);
        R_map2.put("R::loading_fail_20dp", R.drawable.loading_fail_20dp);
        R_map2.put("R::done_green", R.drawable.done_green);
        R_map2.put("R::theme_1_dark_background", R.mipmap.theme_1_dark_background);
        R_map2.put("R::delete", R.drawable.delete);
        R_map2.put("R::tags", R.drawable.tags);
        R_map2.put("R::remove_ads", R.drawable.remove_ads);
        R_map2.put("R::film", R.drawable.film);
        R_map2.put("R::logo", R.mipmap.ic_launcher_round);
        R_map2.put("R::splash_logo", R.drawable.splash_logo);
        R_map2.put("R::tv", R.drawable.tv);
        R_map2.put("R::match_schedule", R.drawable.match_schedule);
    }

    /**
     * Calls the app function with ("Ui", "load_ui_nconfig") and expects one table back. Each field
     * is read only when it has the expected Lua type, so absent or mistyped entries keep the
     * defaults above. Every getfield is matched by a pop, and the last pop removes the table
     * itself.
     */
    private void load_saved_config() throws RuntimeException {
        long L = ui.app.L;

        Lua.rawgeti(L, Lua.GLOBALSINDEX, JApp.APP_G_L_FN_IDX);
        Lua.pushstring(L, "Ui");
        Lua.pushstring(L, "load_ui_nconfig");
        // A failed call leaves no table to read, so construction is aborted.
        if(ui.app.pcall(2, 1) == false) throw new RuntimeException("pcall failed");
        check_tb(L);
        Lua.getfield(L, -1, "theme_idx"); //2
        if(Lua.isnumber(L, -1)) theme_idx = Lua.tointeger(L, -1);
        Lua.pop(L, 1);
        Lua.getfield(L, -1, "theme_mode"); //2
        if(Lua.isnumber(L, -1)) {
            theme_mode = Lua.tointeger(L, -1);
            // 2 means follow the system: from API 26 (O) the current night flag gives 0 in night
            // mode and 1 otherwise, while older devices fall back to 0 without auto. The default
            // night mode is not set on this branch.
            if(theme_mode == 2) {
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    theme_mode_is_auto = true;
                    int uiMode = ui.getResources().getConfiguration().uiMode;
                    if((uiMode & android.content.res.Configuration.UI_MODE_NIGHT_MASK) == android.content.res.Configuration.UI_MODE_NIGHT_YES) {
                        theme_mode = 0;
                    }
                    else {
                        theme_mode = 1;
                    }
                }
                else {
                    theme_mode = 0;
                    theme_mode_is_auto = false;
                }
            }
            else {
                theme_mode_is_auto = false;
                AppCompatDelegate.setDefaultNightMode(theme_mode == 0 ? AppCompatDelegate.MODE_NIGHT_YES : AppCompatDelegate.MODE_NIGHT_NO);
            }
        }
        Lua.pop(L,1);
        Lua.getfield(L, -1, "unscale_focused"); //2
        if(Lua.isboolean(L, -1)) unscale_focused = Lua.toboolean(L, -1);
        Lua.pop(L, 1);
        Lua.getfield(L, -1, "zoom"); //2
        if(Lua.isnumber(L, -1)) zoom = Lua.tointeger(L, -1);
        Lua.pop(L, 1);
        Lua.getfield(L, -1, "font"); //2
        if(Lua.type(L, -1) == Lua.TSTRING) {
            // The string is used as a path inside the app's assets.
            font = Typeface.createFromAsset(ui.getAssets(), Lua.tostring(L, -1));
        }
        Lua.pop(L, 1);
        Lua.getfield(L, -1, "font_h_space"); //2
        if(Lua.isnumber(L, -1)) font_h_space = (float)Lua.tonumber(L, -1);
        Lua.pop(L, 1);
        Lua.getfield(L, -1, "font_size"); //2
        if(Lua.isnumber(L, -1)) font_size = Lua.tointeger(L, -1);
        Lua.pop(L, 1);

        Lua.getfield(L, -1, "click_vibration"); //2
        if(Lua.isboolean(L, -1)) click_vibration = Lua.toboolean(L, -1);
        Lua.pop(L, 1);

        Lua.getfield(L, -1, "play_vibration"); //2
        if(Lua.isboolean(L, -1)) play_vibration = Lua.toboolean(L, -1);
        Lua.pop(L, 1);

        Lua.getfield(L, -1, "back_button"); //2
        if(Lua.isboolean(L, -1)) back_button = Lua.toboolean(L, -1);
        Lua.pop(L, 1);
        Lua.pop(L, 1);
    }

    /**
     * Clears the whole Lua stack before throwing, so nothing pushed so far stays behind.
     */
    private void check_tb(long L) throws RuntimeException {
        if(Lua.istable(L, -1) == false) {
            Lua.settop(L, 0);
            throw new RuntimeException("not a table");
        }
    }

    public JUiConfig(JUi ui) throws RuntimeException {
        this.ui = ui;
        long L = ui.app.L;
        // Must run first, because theme_idx and zoom are read below.
        load_saved_config();
        Lua.getglobal(L, "Ui"); //1
        check_tb(L);
        Lua.getfield(L, -1, "Color"); //2
        check_tb(L);
        // Ui.Color[theme_idx] is a list whose items are two-element lists of colour strings, and
        // item i fills s_color[i]; Color.parseColor throws IllegalArgumentException on a string it
        // cannot read.
        Lua.rawgeti(L, -1, theme_idx); //3
        int len = Lua.objlen(L, -1);
        s_color = new int[len + 1][2];
        for(int i = 1; i <= len; i++)
        {
            Lua.rawgeti(L, -1, i); //4
            Lua.rawgeti(L, -1, 1); //5
            s_color[i][0] = Color.parseColor(Lua.tostring(L, -1));
            Lua.pop(L, 1); // 4
            Lua.rawgeti(L, -1, 2); //5
            s_color[i][1] = Color.parseColor(Lua.tostring(L, -1));
            Lua.pop(L, 1); // 4
            Lua.pop(L, 1); // 3
        }
        Lua.pop(L, 1);//2
        Lua.pop(L, 1);//1
        Lua.getfield(L, -1, "Radius");
        check_tb(L);
        Lua.rawgeti(L, -1, theme_idx);
        radius_px = Lua.tointeger(L, -1);
        // Scales the radius by density and zoom percent: radius 8, density 2.0 and zoom 100 give
        // 8*2.0*100/100 = 16, and the int cast truncates any fraction.
        radius_dp = (int)(radius_px*ui.density*zoom/100);
        radius_px_packed_all = ((radius_px & 0xff) << 24) | ((radius_px & 0xff) << 16) | ((radius_px & 0xff) << 8) | (radius_px & 0xff);
        radius_px_packed_top = ((radius_px & 0xff) << 24) | ((radius_px & 0xff) << 16);
        radius_px_packed_bottom = ((radius_px & 0xff) << 8) | (radius_px & 0xff);
        Lua.pop(L, 1);
        // Pops the radius value and the Radius table, leaving Ui on top for the next lookup.
        Lua.pop(L, 1);
        Lua.getfield(L, -1, "StyleValue");
        check_tb(L);
        len = Lua.objlen(L, -1);
        s_style_value = new StyleValue[len + 1];
        for(int i = 1; i <= len; i++)
        {
            Lua.rawgeti(L, -1, i); //3
            // Bits 16-23 give the border size, bits 8-15 the border colour index and bits 0-7 the
            // fill index: 0x010302 yields border 1, border colour s_color[3] and fill s_color[2].
            // An index past the colour list throws ArrayIndexOutOfBoundsException.
            int packed = Lua.tointeger(L, -1);
            int border_size = (packed >> 16) & 0xff;
            int border_color_idx = (packed >> 8) & 0xff;
            int fill_color_idx = packed & 0xff;
            StyleValue sv = new StyleValue();
            if(border_color_idx > 0) sv.border_color = s_color[border_color_idx];
            if(fill_color_idx > 0) sv.fill_color = s_color[fill_color_idx];
            sv.border_size = border_size;
            s_style_value[i] = sv;
            Lua.pop(L, 1);
        }
        // Pops StyleValue so the Style lookup reads from Ui again.
        Lua.pop(L, 1);
        Lua.getfield(L, -1, "Style");
        check_tb(L);
        len = Lua.objlen(L, -1);
        s_style = new Style[len + 1];
        for(int i = 1; i <= len; i++)
        {
            Lua.rawgeti(L, -1, i); //3
            // The four bytes, high to low, index s_style_value for normal, press, focus and
            // select: 0x01020000 sets normal to entry 1 and press to entry 2 and leaves focus and
            // select null.
            int packed = Lua.tointeger(L, -1);
            int normal_sty_idx = (packed >> 24) & 0xff;
            int press_sty_idx = (packed >> 16) & 0xff;
            int focus_sty_idx = (packed >> 8) & 0xff;
            int select_sty_idx = packed & 0xff;
            Style sty = new Style();
            if(normal_sty_idx > 0) sty.normal = s_style_value[normal_sty_idx];
            if(press_sty_idx > 0) sty.press = s_style_value[press_sty_idx];
            if(focus_sty_idx > 0) sty.focus = s_style_value[focus_sty_idx];
            if(select_sty_idx > 0) sty.select = s_style_value[select_sty_idx];
            s_style[i] = sty;

            Lua.pop(L, 1);
        }
        Lua.pop(L, 1);//2
        Lua.pop(L, 1);//1
    }
}
