/*
 * Hands an Android background service's lifecycle to the script as "Service" events, and can put
 * the service in the foreground. onCreate stores the app and its L, and registers a weak reference
 * in app.jservice_ref. Each event call pushes the function and two strings through on, then any
 * arguments, then calls pcall with the total count. Intent extras "start_f" and "stop_f" start or
 * stop the foreground state before the script sees the command. Script calls that name "JNotif" go
 * to the service's JNotif.
 */
package com.prinovik.v1x;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import java.lang.ref.WeakReference;

import org.garmera.Lua;

public class JService extends Service implements Lua.Function
{
    public JApp app;
    private long L;
    JNotif   notif;
    
    public JService() {
    }
    @Override
    public void onCreate()
    {     
        super.onCreate();
        app                  = (JApp)getApplication();
        L                    = app.L;
        
        // The reference is weak, so the app's handle does not keep the service alive. onDestroy
        // clears it.
        app.jservice_ref     = new WeakReference(this);
        notif = new JNotif(this);
        
        on("on_create");
        app.pcall(2, 0);
    }
    
    /**
     * Pushes only the function and its two leading arguments. The caller must push any extra
     * arguments and call pcall with 2 plus their count.
     */
    private void on(String fn) {
        Lua.rawgeti      (L, Lua.GLOBALSINDEX, JApp.APP_G_L_FN_IDX);
        Lua.pushstring   (L, "Service");
        Lua.pushstring   (L, fn);
    }
    
    @Override
    public void onDestroy()
    {
        on("on_destory");
        app.pcall(2, 0);
        // The script runs before the fields are cleared, because the call still needs app and L.
        app.jservice_ref.clear();
        app.jservice_ref = null;
        L   = 0;
        app = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Until startup_ok reports true, the script is not called and the system is told not to
        // restart the service.
        if ( app.startup_ok() )
        {
            if (intent != null && intent.getBooleanExtra("start_f", false))
            {
                start_foreground();
            }
            else if (intent != null && intent.getBooleanExtra("stop_f", false)) 
            {
                stop_foreground();
            }
            on("on_start_command");
            // The intent can be null when the system restarts a sticky service. The null check
            // above covers the extras.
            Lua.pushjavavalue(L, intent);
            Lua.pushinteger  (L, flags);
            Lua.pushinteger  (L, startId);
            // A number returned by the script becomes the start mode. It is returned before the
            // garbage collection below, so that collection is skipped.
            if (app.pcall(5, 1) ) 
            {
                if (Lua.type(L, -1) == Lua.TNUMBER) 
                {
                    int ret = Lua.tointeger(L, -1);
                    Lua.pop(L, 1);
                    return ret;
                }
                Lua.pop(L, 1);
            }
            Lua.gc(L, Lua.GCCOLLECT, 0);
            return START_STICKY;
        }
        return START_NOT_STICKY;
    }
    
    private boolean is_started = false;
    private final String channel_id   = "download_ch";
    private void start_foreground()
    {
        if (is_started)
            return;
        // Below API 26 no notification is shown, but is_started is still set, so stop_foreground
        // later has nothing to undo.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { 
            NotificationChannel channel = new NotificationChannel(
                channel_id, 
                "Download", 
                NotificationManager.IMPORTANCE_HIGH);
                
            NotificationManager mgr = 
                (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
            mgr.createNotificationChannel(channel);
            Notification notif = new NotificationCompat.Builder(this, channel_id)
                .setContentTitle("Download")
                .setSmallIcon(R.mipmap.ic_stat_notification)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .build();
                
            // Notification id 1 on channel "download_ch" keeps the service in the foreground.
            startForeground(1, notif);
        }
        
        is_started = true;
    }

    private void stop_foreground()
    {
        if (!is_started)
            return;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { 
            // true also removes the foreground notification.
            stopForeground(true);
        }
        
        is_started = false;
    }

    @Override
    public void onLowMemory() {
        on("on_low_memory");
        app.pcall(2, 0);
        super.onLowMemory();
    }
    
    @Override
    public void onConfigurationChanged(Configuration config) {
        on("on_configuration_changed");
        Lua.pushjavavalue(L, config);
        app.pcall(3, 0);
        Lua.gc(L, Lua.GCCOLLECT, 0);
        super.onConfigurationChanged(config);
    }
    
    
    @Override
    public int run(long L) throws Exception {
        // The library name is in slot 2. JNotif.run then reads its own library and command from
        // slots 3 and 4.
        String lib = Lua.tostring(L, 2);
        if (lib.equals("JNotif")) {
            return notif.run(L);
        }
        throw app.not_imp;
    }
}
