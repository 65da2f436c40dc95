/*
 * Boots the app with the builtin Lua program plus appended overrides, launches JUi under
 * Robolectric, and checks that window colours, text scale, lifecycle and intent events, key
 * handling, display queries and shortcut creation follow what the Lua code returns or records.
 * Each test calls LuaApp.bootWith first, which writes the program to the update folder and starts
 * the Lua state again, so globals such as events begin fresh in each test. Lua handlers append to
 * a global string or return values, and the test reads them back through LuaApp.eval or asserts on
 * the views and system services.
 */
package com.prinovik.v1x;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/** The main window and shortcuts, driven by a Lua program. */
@RunWith(RobolectricTestRunner.class)
public class MainWindowTest {
    @Test
    public void windowTakesItsColoursAndScaleFromTheProgram() throws Exception {
        // One row per theme_mode, holding the expected decor background, status bar and navigation
        // bar colours in that order.
        int[][] expected = {{0xFF121212, 0xFF1E1E1E, 0xFF1E1E1E}, {0xFFFAFAFA, 0xFFE0E0E0, 0xFFE0E0E0}};
        for (int mode = 0; mode <= 1; mode++) {
            // Replacing Ui.load_ui_nconfig makes the program see this config instead of any saved
            // one; the zoom of 150 and font_size of 20 are what the text-size check below depends
            // on.
            LuaApp.bootWith("function Ui.load_ui_nconfig() return {theme_idx = 1, theme_mode = " + mode
                    + ", zoom = 150, font_size = 20} end");
            JUi ui = LuaApp.launch().get();
            assertEquals(expected[mode][0], ((ColorDrawable) ui.getWindow().getDecorView().getBackground()).getColor());
            assertEquals(expected[mode][1], ui.getWindow().getStatusBarColor());
            assertEquals(expected[mode][2], ui.getWindow().getNavigationBarColor());
            // The header is matched by its exact text; if no view has it, findText returns null
            // and the next line fails with a NullPointerException rather than an assertion
            // message.
            TextView header = findText(ui, "v1x");
            // Expected size is density times font_size times zoom/100, so at density 1 that is 1 *
            // 20 * 1.5 = 30 px; both sides are cut to int so a fractional size still compares
            // equal.
            assertEquals((int) (ui.density * 20 * 1.5), (int) header.getTextSize());
            assertEquals(Color.parseColor(mode == 0 ? "#FFECEFF1" : "#FF212121"), header.getCurrentTextColor());
        }
    }

    /**
     * Walks every TextView under the decor view and returns the first whose text equals the given
     * string exactly, or null when none matches.
     */
    private static TextView findText(JUi ui, String text) {
        for (TextView t : LuaApp.views(ui.getWindow().getDecorView(), TextView.class)) {
            if (t.getText().toString().equals(text)) return t;
        }
        return null;
    }

    @Test
    public void lifecycleAndIntentEventsReachUi() throws Exception {
        // The original Ui.on_create is kept and called first so the builtin window setup still
        // runs; every other handler is replaced outright and only appends its own name to events.
        JApp app = LuaApp.bootWith("events = ''\n"
                + "local create = Ui.on_create\n"
                + "function Ui.on_create(intent) create(intent) events = events .. 'create:' .. tostring(intent.getAction()) .. ' ' end\n"
                + "for _, e in ipairs({'on_start', 'on_resume', 'on_pause', 'on_stop', 'on_destroy', 'on_restart', 'on_back_pressed'}) do\n"
                + "  Ui[e] = function() events = events .. e .. ' ' end\n"
                + "end\n"
                + "function Ui.on_new_intent(i) events = events .. 'new:' .. i.getStringExtra('k') .. ' ' end\n"
                + "function Ui.on_activity_result(req, res, i) events = events .. 'result:' .. req .. ',' .. res .. ' ' end\n"
                + "function Ui.on_configuration_changed(c) events = events .. 'config ' end");
        // Built with an ACTION_MAIN intent so intent.getAction() in on_create is not nil; setup()
        // runs create, start and resume, which gives the first expected string.
        ActivityController<JUi> c = org.robolectric.Robolectric.buildActivity(JUi.class, new Intent(Intent.ACTION_MAIN)).setup();
        assertEquals("create:android.intent.action.MAIN on_start on_resume ", LuaApp.eval(app, "return events"));
        // Clearing events here lets the next assertion see only what happens after launch.
        LuaApp.eval(app, "events = ''");
        c.newIntent(new Intent().putExtra("k", "v"));
        c.get().onActivityResult(7, -1, new Intent());
        Configuration config = new Configuration(c.get().getResources().getConfiguration());
        config.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // The expected string holds a single "config" and no second "create", so this change
        // reaches on_configuration_changed instead of recreating the activity.
        c.configurationChange(config);
        // Android calls onStart after onRestart, which is why the expected order is on_restart
        // on_start on_resume.
        c.pause().stop().restart().resume();
        c.get().onBackPressed();
        c.pause().stop().destroy();
        assertEquals("new:v result:7,-1 config on_pause on_stop on_restart on_start on_resume on_back_pressed on_pause on_stop on_destroy ",
                LuaApp.eval(app, "return events"));
    }

    @Test
    public void keysAnsweredTrueAreConsumedAndDisplayQueriesAnswer() throws Exception {
        // on_key_up returns the string 'no' for other codes, so these asserts also check that only
        // a Lua true counts as consumed; any other value leaves the key unconsumed.
        JApp app = LuaApp.bootWith("function Ui.on_key_down(code, e) return code == 29 end\n"
                + "function Ui.on_key_up(code, e) if code == 29 then return true end return 'no' end");
        JUi ui = LuaApp.launch().get();
        assertTrue(ui.onKeyDown(29, new KeyEvent(KeyEvent.ACTION_DOWN, 29)));
        assertFalse(ui.onKeyDown(30, new KeyEvent(KeyEvent.ACTION_DOWN, 30)));
        assertTrue(ui.onKeyUp(29, new KeyEvent(KeyEvent.ACTION_UP, 29)));
        assertFalse(ui.onKeyUp(30, new KeyEvent(KeyEvent.ACTION_UP, 30)));

        android.util.DisplayMetrics m = ui.getResources().getDisplayMetrics();
        // Calls J('JUi', 'JUi', k) for six query names and joins their tostring results with
        // single spaces, in the order listed.
        String q = "local J = _G[-1] local r = {} for _, k in ipairs({'is_light', 'density', 'width', 'height', 'orientation', 'nav_bar_height'})"
                + " do r[#r + 1] = tostring(J('JUi', 'JUi', k)) end return table.concat(r, ' ')";
        // Density is formatted as a whole number when it has no fraction, so 2.0 is expected as
        // "2" and 1.5 as "1.5"; orientation is expected as 1, and nav_bar_height is compared with
        // the Java method's own answer.
        assertEquals("true " + (m.density == (int) m.density ? String.valueOf((int) m.density) : String.valueOf(m.density))
                + " " + m.widthPixels + " " + m.heightPixels + " 1 " + ui.nav_bar_height(), LuaApp.eval(app, q));
    }

    /**
     * Pinned shortcuts come first and dynamic ones after, so index 0 is the first shortcut created
     * whichever list it lands in.
     */
    private static List<ShortcutInfo> shortcuts(JApp app) {
        ShortcutManager sm = app.getSystemService(ShortcutManager.class);
        List<ShortcutInfo> all = new ArrayList<>(sm.getPinnedShortcuts());
        all.addAll(sm.getDynamicShortcuts());
        return all;
    }

    @Test
    public void createShortcutPinsOneWithTheUidInItsIntent() throws Exception {
        JApp app = LuaApp.bootWith("");
        LuaApp.launch();
        // A logo starting with R:: names an app resource, and the uid becomes both the shortcut id
        // and the "uid" extra of its intent.
        LuaApp.eval(app, "_G[-1]('JUi', 'JUi', 'create_shortcut', {title = 'Films', logo = 'R::film', uid = 'u1'})");
        ShortcutInfo s = shortcuts(app).get(0);
        assertEquals("u1", s.getId());
        assertEquals("Films", s.getShortLabel().toString());
        assertEquals("u1", s.getIntent().getStringExtra("uid"));

        File png = new File(app.getFilesDir(), "logo.png");
        android.graphics.Bitmap.createBitmap(8, 8, android.graphics.Bitmap.Config.ARGB_8888)
                .compress(android.graphics.Bitmap.CompressFormat.PNG, 100, new FileOutputStream(png));
        LuaApp.eval(app, "_G[-1]('JUi', 'JUi', 'create_shortcut', {title = 'Web', logo = 'file://" + png + "', uid = 'u2'})");
        // Polls up to 200 times, idling the main looper and sleeping 10 ms each round, roughly two
        // seconds in all, because the shortcut with a file logo does not show up right after the
        // call.
        for (int i = 0; i < 200 && shortcuts(app).size() < 2; i++) {
            LuaApp.idle();
            Thread.sleep(10);
        }
        assertEquals("u2", shortcuts(app).get(1).getId());

        // Each row pairs a table missing one required piece (title, logo, uid) or naming an absent
        // resource with a fragment of the error message expected for it.
        String[][] bad = {{"logo = 'R::film', uid = 'u'", "title is required"}, {"title = 't', uid = 'u'", "logo is required"},
                {"title = 't', logo = 'R::film'", "uid (sl) is required"}, {"title = 't', logo = 'R::nothing', uid = 'u'", "R::... logo not found"}};
        for (String[] b : bad) {
            // pcall returns false and the error message, so e holds the message; the check only
            // needs the fragment to appear inside it.
            assertTrue(LuaApp.eval(app, "local ok, e = pcall(_G[-1], 'JUi', 'JUi', 'create_shortcut', {" + b[0] + "}) return e").contains(b[1]));
        }
    }
}
