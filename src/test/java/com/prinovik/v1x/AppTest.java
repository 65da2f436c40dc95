/*
 * Tests boot the app with a Lua program through LuaApp.boot or bootWith and check the globals set
 * at start, the loader's fallback when the update program fails, the Lua-to-Java bridge and the
 * App event handlers. The bridge at _G[-1] takes a class name, a target and a command, and Java
 * objects it returns expose their fields, methods, constructors and array elements to Lua by name.
 * Java exceptions reach Lua as errors, uncaught Lua errors go to the Lua function log_e, and JApp
 * lifecycle calls reach App.on_* handlers.
 */
package com.prinovik.v1x;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.res.Configuration;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;

import org.garmera.Lua;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.List;

/** Start, the bridge and the app commands, driven by a Lua program. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {
    @Test
    public void startSetsTheGlobalsAndRunsAppOnCreate() throws Exception {
        // App.on_create runs during boot, so created is already set at the first eval.
        JApp app = LuaApp.bootWith("function App.on_create() created = APP_ID .. ' ' .. APP_VERSION end");
        assertTrue(app.startup_ok());
        assertEquals("com.prinovik.v1x 1.0", LuaApp.eval(app, "return created"));
        // The update directory is the files directory plus the version name 1.0.
        String dir = app.getFilesDir() + "/1.0";
        assertEquals(dir, LuaApp.eval(app, "return APP_UPDATE_DIR"));
        assertEquals("true", LuaApp.eval(app, "return APP_FILES_DIR ~= nil and APP_TEMP_DIR ~= nil"
                + " and APP_OS_VERSION_NUMBER == 35 and type(APP_STORAGES) == 'table'"));
    }

    @Test
    public void failingUpdateShowsStartupErrorWithRestoreAndTheNextStartRunsTheBuiltin() throws Exception {
        // One update does not parse and one raises at run time; both give the update-failed
        // status.
        for (String program : new String[] {"this is not lua", "error('broken update')"}) {
            JApp app = LuaApp.boot(program);
            assertFalse(app.startup_ok());
            assertEquals(JApp.LOADER_STATUS_UPDATE_FAILED, app.loader_status());
            // The failed update is kept under the version directory as main.lua.failed.
            assertTrue(new File(app.getFilesDir(), "1.0/main.lua.failed").exists());

            org.robolectric.android.controller.ActivityController<JUi> window = LuaApp.launch();
            Dialog dialog = ShadowDialog.getLatestDialog();
            List<String> texts = LuaApp.texts(dialog.getWindow().getDecorView());
            assertTrue(texts.contains("STARTUP ERROR [1]"));
            // A parse failure is reported under the chunk name main.lua, a runtime error with its
            // own message.
            assertTrue(String.join("\n", texts).contains(program.startsWith("error") ? "broken update" : "main.lua"));
            Button negative = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_NEGATIVE);
            // With only the update failed, the negative button offers RESTORE.
            assertEquals("RESTORE", negative.getText().toString());
            // the window behind the dialog, which has no containers, can still be rotated
            window.get().onConfigurationChanged(new Configuration(app.getResources().getConfiguration()));

            // Closing and starting again succeeds, as the next start runs the builtin program.
            app.close();
            app.start();
            assertTrue(app.startup_ok());
        }
    }

    @Test
    public void failingUpdateAndBuiltinShowBothMessagesWithNextThenExit() throws Exception {
        // The update locks the globals before it fails, so the builtin that runs after it fails too.
        JApp app = LuaApp.boot("setmetatable(_G, {__newindex = function(t, k) error('locked ' .. k) end})\n"
                + "error('broken update')");
        // The status says both the update and the builtin failed.
        assertEquals(JApp.LOADER_STATUS_BUILTIN_FAILED, app.loader_status());
        org.robolectric.android.controller.ActivityController<JUi> window = LuaApp.launch();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        String text = String.join("\n", LuaApp.texts(dialog.getWindow().getDecorView()));
        // Message [2] holds the builtin's "locked" error and not the update's message, and the
        // negative button is EXIT.
        assertTrue(text, text.contains("STARTUP ERROR [2]") && text.contains("locked ") && !text.contains("broken update"));
        assertEquals("EXIT", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());

        // The neutral button moves on to the next message, [1], the update's error; on that last
        // message the neutral button is hidden.
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        LuaApp.idle();
        AlertDialog next = (AlertDialog) ShadowDialog.getLatestDialog();
        text = String.join("\n", LuaApp.texts(next.getWindow().getDecorView()));
        assertTrue(text, next.isShowing() && text.contains("STARTUP ERROR [1]") && text.contains("broken update"));
        assertEquals("EXIT", next.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        assertEquals(View.GONE, next.getButton(AlertDialog.BUTTON_NEUTRAL).getVisibility());
        // Destroying the activity ends the test with its dialogs closed.
        window.pause().stop().destroy();
    }

    @Test
    public void bridgeReadsWritesAndCallsJava() throws Exception {
        // Classes are loaded through the app's class loader, so Lua calls constructors as
        // Class.new and static methods on the class value.
        JApp app = LuaApp.bootWith(
                "local J = _G[-1]\n"
                + "app = J('JApp', 'JApp', 'app')\n"
                + "loader = app.getClassLoader()\n"
                + "Integer = loader.loadClass('java.lang.Integer')\n"
                + "Point = loader.loadClass('android.graphics.Point')\n"
                + "Array = loader.loadClass('java.lang.reflect.Array')\n");
        // fields, constructors, instance and static methods with numbers, strings, booleans, nil, objects
        assertEquals("7 3", LuaApp.eval(app, "local p = Point.new(1, 3); p.x = 7; return p.x .. ' ' .. p.y"));
        // The Lua string '42' goes to parseInt(String), and the int comes back as a Lua number.
        assertEquals("42", LuaApp.eval(app, "return Integer.parseInt('42')"));
        // append(true) picks the boolean overload, and nil passes as Java null, so
        // Objects.toString(nil, 'none') gives 'none'.
        assertEquals("ab-true none",
                LuaApp.eval(app, "local sb = loader.loadClass('java.lang.StringBuilder').new('a')"
                        + " sb.append('b') sb.append('-') sb.append(true)"
                        + " return sb.toString() .. ' ' .. loader.loadClass('java.util.Objects').toString(nil, 'none')"));
        // equals compares the two Java points by value, not by Lua identity.
        assertEquals("true", LuaApp.eval(app, "local p = Point.new(2, 2) return p.equals(Point.new(2, 2))"));
        // arrays from 0, and byte[] contents with byte
        assertEquals("9 3", LuaApp.eval(app, "local a = Array.newInstance(Integer.TYPE, 3)"
                + " a[0] = 9 return a[0] .. ' ' .. Array.getLength(a)"));
        // byte() turns the returned byte[] into a Lua string with the same bytes.
        assertEquals("hé", LuaApp.eval(app, "return loader.loadClass('android.util.Base64').decode('aMOp', 0).byte()"));
        // numbers keep their size and fractions, and boxed parameters take them
        assertEquals("3000000000 2.5 7 true", LuaApp.eval(app, "local O = loader.loadClass('java.util.Objects')"
                + " return loader.loadClass('java.lang.Long').toString(3000000000) .. ' ' .. O.toString(2.5, '') .. ' ' .. O.toString(7, '')"
                + " .. ' ' .. tostring(app.bitmap_from_vector(app, " + R.drawable.menu + ", " + R.color.def_tint + ") ~= nil)"));
        // an interface made from a table, called by Java, also in a hash set without hashCode
        assertEquals("true", LuaApp.eval(app, "local r = loader.loadClass('java.lang.Runnable').new({run = function() ran = 'ran' end})"
                + " local Handler = loader.loadClass('android.os.Handler')"
                + " local set = loader.loadClass('java.util.HashSet').new() set.add(r)"
                + " return Handler.new(app.getMainLooper()).post(r) and set.contains(r)"));
        // The posted Runnable runs only when the looper is idled, and then sets ran from Lua.
        LuaApp.idle();
        assertEquals("ran", LuaApp.eval(app, "return ran"));
    }

    @Test
    public void aProxyOfAClosedStateReleasesNothingInTheNext() throws Exception {
        // The same program boots two states one after the other, each holding a proxy made from a
        // Lua table.
        String program = "loader = _G[-1]('JApp', 'JApp', 'app').getClassLoader()";
        JApp app = LuaApp.bootWith(program);
        LuaApp.eval(app, "old = loader.loadClass('java.lang.Runnable').new({})");
        Lua.getglobal(app.L, "old");
        // A weak reference lets the loop below stop as soon as the old proxy is collected.
        WeakReference<Object> old = new WeakReference<>(Lua.tojavaobject(app.L, -1));
        // Popping keeps the Lua stack as it was before the getglobal.
        Lua.pop(app.L, 1);
        // the state is closed, and the next one most often comes at the same address
        app = LuaApp.bootWith(program);
        LuaApp.eval(app, "kept = loader.loadClass('java.lang.Runnable').new({})");
        // Counts registry entries with number keys and table values, where the proxies' tables are
        // held.
        String tables = "local n = 0 for k, v in pairs(debug.getregistry()) do"
                + " if type(k) == 'number' and type(v) == 'table' then n = n + 1 end end return n";
        String before = LuaApp.eval(app, tables);
        // Up to 50 collections, then finalization, so the old proxy's cleanup has run before the
        // recount.
        for (int i = 0; i < 50 && old.get() != null; i++) System.gc();
        System.runFinalization();
        // An equal count shows the old proxy's cleanup removed nothing from the new state.
        assertEquals(before, LuaApp.eval(app, tables));
    }

    @Test
    public void javaExceptionsAreLuaErrorsWithTheJavaTrace() throws Exception {
        JApp app = LuaApp.bootWith("app = _G[-1]('JApp', 'JApp', 'app')\n"
                + "Integer = app.getClassLoader().loadClass('java.lang.Integer')\n");
        // Each error message carries the Java exception's class name or the bridge's own message.
        assertTrue(LuaApp.eval(app, "local ok, e = pcall(Integer.parseInt, 'x') return e").contains("NumberFormatException"));
        assertTrue(LuaApp.eval(app, "local ok, e = pcall(function() return app.no_such_method() end) return e")
                .contains("No suitable method 'no_such_method'"));
        assertTrue(LuaApp.eval(app, "local a = app.getClassLoader().loadClass('java.lang.reflect.Array')"
                + ".newInstance(Integer.TYPE, 1) local ok, e = pcall(function() return a[1] end) return e")
                .contains("ArrayIndexOutOfBoundsException"));
        assertTrue(LuaApp.eval(app, "local ok, e = pcall(function() app.no_such_field = 1 end) return e")
                .contains("NoSuchFieldException"));
    }

    @Test
    public void alertShowsAToastAndTakesOneString() throws Exception {
        JApp app = LuaApp.bootWith("");
        // alert returns nothing, which eval shows as "nil", and its text appears as a toast.
        assertEquals("nil", LuaApp.eval(app, "alert('hello')"));
        assertEquals("hello", ShadowToast.getTextOfLatestToast());
        // A second argument raises an error containing "only one arg".
        assertTrue(LuaApp.eval(app, "local ok, e = pcall(alert, 'a', 'b') return e").contains("only one arg"));
    }

    @Test
    public void uncaughtErrorsGoToLogE() throws Exception {
        // log_e receives each uncaught error message together with a stack traceback.
        JApp app = LuaApp.bootWith("function log_e(msg) logged = msg end\n"
                + "function App.on_create() error({code = 5}) end\n"
                + "function App.on_low_memory() error('out of memory here') end");
        String logged = LuaApp.eval(app, "return logged");
        // A table error value is reported as "(error object is a table value)" instead of its
        // contents.
        assertTrue(logged.contains("(error object is a table value)") && logged.contains("stack traceback"));
        // The window still starts and shows "v1x" after App.on_create failed.
        assertTrue(LuaApp.texts(LuaApp.launch().get().getWindow().getDecorView()).contains("v1x"));
        app.onLowMemory();
        logged = LuaApp.eval(app, "return logged");
        assertTrue(logged.contains("out of memory here"));
        assertTrue(logged.contains("stack traceback"));
    }

    @Test
    public void appCommandsAndEvents() throws Exception {
        JApp app = LuaApp.bootWith("local J = _G[-1]\n"
                + "function App.on_configuration_changed(c) config = c end\n"
                + "function App.on_low_memory() low = true end\n"
                + "function App.on_terminate() io.open(APP_FILES_DIR .. '/terminated', 'w'):close() end");
        // Before launch, app is set while ui and service are nil.
        assertEquals("true nil nil", LuaApp.eval(app, "local J = _G[-1] return tostring(J('JApp', 'JApp', 'app') ~= nil)"
                + " .. ' ' .. tostring(J('JApp', 'JApp', 'ui')) .. ' ' .. tostring(J('JApp', 'JApp', 'service'))"));
        LuaApp.launch();
        // After launch the bridge returns the activity for 'ui'.
        assertEquals("true", LuaApp.eval(app, "return _G[-1]('JApp', 'JApp', 'ui') ~= nil"));

        shadowOf(app).grantPermissions("android.permission.CAMERA");
        shadowOf(app).denyPermissions("android.permission.RECORD_AUDIO");
        // permission_check follows the permissions granted and denied through the shadow
        // application.
        assertEquals("true false", LuaApp.eval(app, "local J = _G[-1] return tostring(J('JApp', 'JApp', 'permission_check',"
                + " 'android.permission.CAMERA')) .. ' ' .. tostring(J('JApp', 'JApp', 'permission_check', 'android.permission.RECORD_AUDIO'))"));
        assertTrue(LuaApp.eval(app, "local ok, e = pcall(_G[-1], 'JApp', 'JApp', 'fly') return e").contains("Not implemented"));
        // Both an unknown command and an unknown class raise "Not implemented".
        assertTrue(LuaApp.eval(app, "local ok, e = pcall(_G[-1], 'Nowhere') return e").contains("Not implemented"));

        app.onLowMemory();
        Configuration c = new Configuration(app.getResources().getConfiguration());
        app.onConfigurationChanged(c);
        // config holds the Java Configuration object itself, so Lua can call equals on it.
        assertEquals("true true", LuaApp.eval(app, "return tostring(low) .. ' ' .. tostring(config.equals(config))"));

        // close runs App.on_terminate, which creates the file checked next.
        app.close();
        assertTrue(new File(app.getFilesDir(), "terminated").exists());
    }
}
