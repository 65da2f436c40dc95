/*
 * Application object that owns the single embedded Lua state and runs the app's startup. start()
 * creates that state and registers this object as a Lua-callable function. It then publishes
 * directory and version globals and calls the native loader. On success it fires App lifecycle
 * events such as on_create, on_low_memory and on_terminate into Lua. run() is the Java side Lua
 * calls back into: it dispatches to the activity, the service, a timer or a local server. pcall
 * and perform_error wrap every Lua call with a traceback and route failures to Lua's log_e or to
 * logcat. close() and restart() tear the state down in order.
 */
package com.prinovik.v1x;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.ColorRes;
import androidx.annotation.DrawableRes;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.multidex.MultiDexApplication;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.concurrent.Semaphore;

import org.garmera.Lua;

public class JApp extends MultiDexApplication implements Lua.Function {

    static {
        // Loaded once when the class loads, before the native init and pushtracebackhandler can be
        // called.
        System.loadLibrary("v1x");
    }

    public static final String LOG_TAG = "v1x";
    /**
     * Slot 0 of the globals table holds the Lua dispatcher that on() and JAdViewHolder fetch. Slot
     * -1 is where start() stores this object so Lua can reach run().
     */
    public static final int APP_G_L_FN_IDX = 0;
    public static final int APP_G_J_FN_IDX = -1;
    /**
     * 0 means no Lua state; set by start() and reset by close().
     */
    public long L = 0;
    /**
     * The activity and service are held weakly so the application does not keep them reachable;
     * jui() and jservice() then return null.
     */
    public WeakReference<JUi> jui_ref = new WeakReference<>(null);
    public WeakReference<JService> jservice_ref = new WeakReference<>(null);
    public Jio jio;
    public boolean app_inited = false;
    Handler main_handler;
    /**
     * Null while no server runs; the JServer start and close commands in run() toggle it.
     */
    JServer server = null;

    public JUi jui() {
        if (jui_ref == null) {
            return null;
        }
        return jui_ref.get();
    }

    public JService jservice() {
        if (jservice_ref == null) {
            return null;
        }
        return jservice_ref.get();
    }

    public static final int LOADER_STATUS_OK = 0;
    public static final int LOADER_STATUS_UPDATE_FAILED = 1;
    public static final int LOADER_STATUS_BUILTIN_FAILED = 2;
    public static final int LOADER_STATUS_RESTART_REQUIRED = -2;
    /**
     * -1 means start() has not finished or close() has run; it matches none of the four constants
     * above.
     */
    private int _loader_status = -1;

    public boolean startup_ok() {
        return _loader_status == LOADER_STATUS_OK;
    }

    public int loader_status() {
        return _loader_status;
    }

    private boolean _startup_has_error = false;

    public boolean startup_has_error() {
        return _startup_has_error;
    }

    /**
     * Order matters: on_terminate must run while the Lua state still exists, and Lua.close comes
     * after it.
     */
    public void close() {
        JUi jui = jui();
        if (jui != null)
            jui.finishAffinity();
        if (jtimer != null) {
            jtimer.close();
            jtimer = null;
        }

        if (startup_ok()) {
            on("on_terminate");
            pcall(2, 0);
        }

        if (L != 0) {
            Lua.close(L);
            L = 0;
        }
        // Resetting these flags returns the object to its pre-start state.
        app_inited = false;
        _loader_status = -1;
        _startup_has_error = false;
    }

    public void start() {
        L = Lua.lnewstate();
        Lua.lopenlibs(L);

        main_handler = new Handler(Looper.getMainLooper());
        jtimer = new JTimer(this);

        // rawseti bypasses metamethods and stores this object at key -1 of the globals table.
        Lua.pushjavafunction(L, this);
        Lua.rawseti(L, Lua.GLOBALSINDEX, APP_G_J_FN_IDX);

        Lua.pushjavafunction(L, new JAlert(this));
        Lua.setglobal(L, "alert");

        Lua.pushstring(L, getPackageName());
        Lua.setglobal(L, "APP_ID");

        String app_files_dir = getFilesDir().toString();

        Lua.pushstring(L, app_files_dir);
        Lua.setglobal(L, "APP_FILES_DIR");

        Lua.pushstring(L, getApplicationInfo().nativeLibraryDir);
        Lua.setglobal(L, "APP_CLIB_DIR");

        File app_update_dir;
        try {
            // The version name is used both as APP_VERSION and as the update directory name; for
            // example, a versionName of 1.2 gives <files dir>/1.2.
            String app_version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;

            Lua.pushstring(L, app_version);
            Lua.setglobal(L, "APP_VERSION");

            Lua.pushinteger(L, getPackageManager().getPackageInfo(getPackageName(), 0).versionCode);
            Lua.setglobal(L, "APP_VERSION_NUMBER");

            app_update_dir = new File(app_files_dir + "/" + app_version);
            // A plain file at that path is deleted; if the delete fails, the file is scheduled for
            // deletion at exit and startup aborts.
            if (app_update_dir.exists() && app_update_dir.isFile()) {
                if (!app_update_dir.delete()) {
                    app_update_dir.deleteOnExit();
                    throw new RuntimeException("APP_UPDATE_DIR taken by file");
                }
            }
            if (!app_update_dir.exists()) {
                if (!app_update_dir.mkdirs()) {
                    throw new RuntimeException("mkdirs failed");
                }
            }

            Lua.pushstring(L, app_update_dir.toString());
            Lua.setglobal(L, "APP_UPDATE_DIR");

        } catch (Exception e) {
            // Any failure, including an unknown package, is rethrown unchecked, so init is never
            // reached without an update directory.
            throw new RuntimeException(e);
        }

        Lua.pushstring(L, getCacheDir().toString());
        Lua.setglobal(L, "APP_TEMP_DIR");

        // External directories can be null when storage is unavailable; the matching global is
        // then left unset.
        File temp_external_dir = getExternalCacheDir();
        if(temp_external_dir != null) {
            Lua.pushstring(L, temp_external_dir.toString());
            Lua.setglobal(L, "APP_TEMP_DIR_EXT");
        }

        File files_external_dir = getExternalFilesDir(null);
        if(files_external_dir != null) {
            Lua.pushstring(L, files_external_dir.toString());
            Lua.setglobal(L, "APP_FILES_DIR_EXT");
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Lua.pushstring(L, getCodeCacheDir().toString());
            Lua.setglobal(L, "APP_TEMP_CODE_DIR");
        }

        Lua.pushinteger(L, Build.VERSION.SDK_INT);
        Lua.setglobal(L, "APP_OS_VERSION_NUMBER");

        // Requires jio to be set; onCreate creates it before calling start().
        jio.pushExternalStoragePaths();

        ConnectivityManager cm = null;
        // Below API 26 the native loader receives a null ConnectivityManager.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            cm =  (ConnectivityManager) this.getSystemService(CONNECTIVITY_SERVICE);
        }

        // app_inited is set whatever the loader returns.
        _loader_status = init(L, cm, getAssets(), app_update_dir.toString());
        app_inited = true;

        if (_loader_status == LOADER_STATUS_OK) {
            on("on_create");
            this.pcall(2, 0);

        } else if (_loader_status == LOADER_STATUS_RESTART_REQUIRED) {
            // Tears this state down and relaunches the process.
            restart();

        } else {
            // On other loader failures, an error is recorded only if init left values on the Lua
            // stack.
            _startup_has_error = Lua.gettop(L) > 0;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        jio = new Jio(this);
        start();
    }

    /**
     * Pushes the dispatcher, "App" and the event name; callers push any extra arguments and call
     * pcall with 2 plus that count. If startup failed, nothing is pushed, so callers check
     * startup_ok first.
     */
    private void on(String event) {
        if (startup_ok() == false) {
            return;
        }

        Lua.rawgeti(L, Lua.GLOBALSINDEX, APP_G_L_FN_IDX);
        Lua.pushstring(L, "App");
        Lua.pushstring(L, event);
    }

    @Override
    public void onLowMemory() {
        if (startup_ok() == true) {
            on("on_low_memory");
            pcall(2, 0);
        }
        super.onLowMemory();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        if (startup_ok() == true) {
            on("on_configuration_changed");
            // The configuration is the third argument, hence pcall(3, 0).
            Lua.pushjavavalue(L, newConfig);
            pcall(3, 0);
        }
        super.onConfigurationChanged(newConfig);
    }

    private native int init(long L, ConnectivityManager cm, AssetManager am, String update_dir);

    /**
     * Logs the error message on top of the stack, then pops it. It returns ret unchanged so
     * callers can write return perform_error(false).
     */
    public boolean perform_error(boolean ret) {
        // A non-string error is replaced: the stack is cleared and a Java stack trace is pushed in
        // its place.
        if (Lua.type(L, -1) != Lua.TSTRING) {
            Lua.settop(L, 0);
            Lua.pushstring(L, jtrace(1, "not a string"));
        }

        Lua.getglobal(L, "log_e");
        // Without a log_e function, the non-function is popped and the message goes to logcat.
        if (Lua.isfunction(L, -1) == false) {
            Lua.pop(L, 1);
            Log.e(LOG_TAG, jtrace(1, "not a function"));
            Log.e(LOG_TAG, Lua.tostring(L, -1));
            Lua.pop(L, 1);
        } else {
            Lua.pushvalue(L, -2);
            // If log_e itself fails, both its error and the original message are logged and the
            // log_e error is popped. On success the message is still written to logcat.
            if (Lua.pcall(L, 1, 0, 0) != Lua.OK) {
                Log.e(LOG_TAG, jtrace(1, Lua.tostring(L, -1)));
                Log.e(LOG_TAG, Lua.tostring(L, -2));
                Lua.pop(L, 1);
            } else {
                Log.e(LOG_TAG, Lua.tostring(L, -1));
            }
            Lua.pop(L, 1);
        }
        return ret;
    }

    /* Protected Call */
    public boolean pcall(int num_arg, int num_ret) {
        if (Lua.isfunction(L, -num_arg - 1) == false) {
            Lua.settop(L, 0);
            Lua.pushstring(L, jtrace(2, "no a function"));
            return perform_error(false);
        }
        // Places the traceback handler just below the function. For example, with fn, a1, a2 at
        // indices 1 to 3 and num_arg 2, a returned top of 4 gives base 1. The handler moves to 1
        // and the function shifts to 2.
        int base = pushtracebackhandler(L);
        base -= num_arg + 1;
        Lua.insert(L, base); //move traceback function to base
        int status = Lua.pcall(L, num_arg, num_ret, base);
        // Removing the handler shifts the results or the error message down by one, leaving the
        // stack as it was minus the function and arguments.
        Lua.remove(L, base); //remove the traceback function from the stack
        if (status == Lua.OK) {
            return true;
        } else {
            // The Java frames are appended to the Lua error so one string reaches perform_error.
            Lua.pushstring(L, jtrace(2, ""));
            Lua.concat(L, 2);
            return perform_error(false);
        }
    }

    public native int pushtracebackhandler(long L);

    /**
     * skip drops that many frames from index 0, where jtrace itself sits; pcall passes 2 to hide
     * itself too. Only frames whose class names start with the two prefixes are kept, each as
     * Class.method(File:line).
     */
    public String jtrace(int skip, String trace_from_lua) {
        StringBuffer sb = new StringBuffer();
        if (trace_from_lua != null) {
            sb.append(trace_from_lua);
            sb.append('\n');
        }
        Throwable t = new Throwable();
        StackTraceElement[] elems = t.getStackTrace();
        for (int i = skip; i < elems.length; i++) {
            StackTraceElement elem = elems[i];
            if (elem.getClassName().startsWith("com.prinovik") ||
                elem.getClassName().startsWith("com.garmera")) {
                sb.append(elem.getClassName()).append('.');
                sb.append(elem.getMethodName()).append('(');
                if (elem.isNativeMethod()) {
                    sb.append("Native Method");
                } else {
                    sb.append(elem.getFileName()).append(':').append(elem.getLineNumber());
                }
                sb.append(")\n");
            }
        }
        return sb.toString();
    }

    public static Bitmap bitmap_from_vector(Context context, @DrawableRes int drawable, @ColorRes Integer color) {
        Drawable vectorDrawable = ContextCompat.getDrawable(context, drawable);
        // Below API 21 the drawable is wrapped for compat tinting and mutated so the tint does not
        // change other users of the same resource.
        if (Build.VERSION.SDK_INT < 21) {
            vectorDrawable = DrawableCompat.wrap(vectorDrawable).mutate();
        }
        if (color != null) {
            DrawableCompat.setTint(vectorDrawable, ContextCompat.getColor(context, color));
        }
        // Sized by the drawable's intrinsic size; a drawable without one reports -1, and
        // createBitmap then throws.
        Bitmap bitmap = Bitmap.createBitmap(vectorDrawable.getIntrinsicWidth(),
                vectorDrawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        vectorDrawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        vectorDrawable.draw(canvas);
        return bitmap;
    }

    private JTimer jtimer;

    /**
     * close() runs first so on_terminate fires and the Lua state is freed. Then JUi is launched in
     * a new, cleared task and the process exits with status 0.
     */
    public void restart() {
        close();
        Intent intent = new Intent(this, JUi.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        Runtime.getRuntime().exit(0);
    }

    interface Supplier<T> {
        public T get();
    }

    /**
     * Posts fn to the main thread and blocks the caller until it has run. Calling this on the main
     * thread would wait forever, and so would an exception thrown by fn, since neither lets
     * release() run. If interrupted, it returns whatever result[0] holds, null if fn has not run.
     */
    public <T> T run_on_main_thread_wait_result(Supplier<T> fn) {
        final Semaphore s = new Semaphore(0);
        final Object[] result = new Object[1];
        main_handler.post(() -> {
            result[0] = fn.get();
            s.release();
        });
        try {
            s.acquire();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return (T) result[0];
    }

    /**
     * One shared instance is thrown for every unknown command.
     */
    public Exception not_imp = new Exception("Not implemented");

    /**
     * Argument 1 selects the target. "JUi" and "JService" hand the whole stack to that component.
     * "JApp" reads a group from argument 2 and, for JApp and JServer, a command from argument 3.
     */
    @Override
    public int run(long L) throws Exception {
        String t = Lua.tostring(L, 1);
        if (t.equals("JUi")) {
            JUi jui = jui();
            if (jui == null) {
                throw new Exception("activity is destroyed");
            }
            return jui.run(L);

        } else if (t.equals("JService")) {
            JService jservice = jservice();
            if (jservice == null) {
                throw new Exception("service is destroyed");
            }
            return jservice.run(L);

        } else if (t.equals("JApp")) {
            t = Lua.tostring(L, 2);
            switch (t) {
                case "JApp":
                    switch (Lua.tostring(L, 3)) {
                        case "ui":
                            Lua.pushjavaobject(L, jui());
                            return 1;
                        case "app":
                            Lua.pushjavaobject(L, this);
                            return 1;
                        case "service":
                            Lua.pushjavaobject(L, jservice());
                            return 1;
                        case "permission_check": {
                            String permission = Lua.tostring(L, 4);
                            // Before API 23 permissions are granted at install, so true is
                            // reported.
                            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                if (checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
                                    Lua.pushboolean(L, true);
                                } else {
                                    Lua.pushboolean(L, false);
                                }
                            } else {
                                Lua.pushboolean(L, true);
                            }
                            return 1;
                        }
                        case "restart":
                            restart();
                            return 0;
                        default:
                            throw not_imp;
                    }
                case "JTimer":
                    return jtimer.run(L);
                case "JServer":
                    switch (Lua.tostring(L, 3)) {
                        case "start": {
                            // Only one server may run; its port is argument 4.
                            if (server != null) {
                                throw new Exception("server is already started");
                            }
                            int port = Lua.tointeger(L, 4);
                            server = new JServer(this, port);
                            server.start();
                            return 0;
                        }
                        case "close": {
                            if (server == null) {
                                throw new Exception("server is null");
                            }
                            // Open connections are closed before the server stops, and the
                            // reference is cleared so a later start is accepted.
                            server.closeAllConnections();
                            server.stop();
                            server = null;
                            System.gc();
                            return 0;
                        }
                        default:
                            // Any other server command requires a running server and is forwarded
                            // to it.
                            if(server == null) {
                                throw new Exception("server is null");
                            }
                            return server.run(L);
                    }
                default:
                    throw not_imp;
            }

        } else {
            throw not_imp;
        }
    }
}
