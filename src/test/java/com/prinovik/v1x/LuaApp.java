package com.prinovik.v1x;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.garmera.Lua;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/** Test helper: starts the app with a Lua program given as the update copy, as a user would. */
final class LuaApp {
    private LuaApp() {}

    static String builtin() {
        try {
            return new String(Files.readAllBytes(Paths.get("src/main/assets/main.lua")), StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Puts program at APP_UPDATE_DIR/main.lua and starts the app's Lua state again. */
    static JApp boot(String program) throws Exception {
        JApp app = (JApp) RuntimeEnvironment.getApplication();
        String version = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName;
        File dir = new File(app.getFilesDir(), version);
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, "main.lua"))) {
            out.write(program.getBytes(StandardCharsets.UTF_8));
        }
        app.close();
        app.start();
        return app;
    }

    /** The builtin program with extra Lua code after it. */
    static JApp bootWith(String extra) throws Exception {
        return boot(builtin() + "\n" + extra);
    }

    static ActivityController<JUi> launch() {
        ActivityController<JUi> c = Robolectric.buildActivity(JUi.class).setup();
        idle();
        return c;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the body of a Lua function in the app's state; its result comes back through tostring. */
    static String eval(JApp app, String body) {
        long L = app.L;
        int top = Lua.gettop(L);
        Lua.getglobal(L, "loadstring");
        Lua.pushstring(L, "local r = (function() " + body + " end)() return tostring(r)");
        Lua.pcall(L, 1, 1, 0);
        String r = app.pcall(0, 1) ? Lua.tostring(L, -1) : "ERROR";
        Lua.settop(L, top);
        return r;
    }

    /** Runs task on another thread, as a client or a WebView thread does, while the main looper runs. */
    static <T> T offMain(Callable<T> task) throws Exception {
        ExecutorService pool = Executors.newSingleThreadExecutor();
        Future<T> f = pool.submit(task);
        while (!f.isDone()) {
            idle();
            Thread.sleep(5);
        }
        pool.shutdown();
        return f.get();
    }

    /** Every view of that type under root, root included. */
    static <T extends View> List<T> views(View root, Class<T> type) {
        List<T> out = new ArrayList<>();
        if (type.isInstance(root)) out.add(type.cast(root));
        if (root instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) root;
            for (int i = 0; i < g.getChildCount(); i++) out.addAll(views(g.getChildAt(i), type));
        }
        return out;
    }

    /** The texts of the visible text views under root. */
    static List<String> texts(View root) {
        List<String> out = new ArrayList<>();
        for (TextView t : views(root, TextView.class)) {
            if (t.getVisibility() == View.VISIBLE) out.add(t.getText().toString());
        }
        return out;
    }
}
