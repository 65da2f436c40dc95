/*
 * Starts the background service from Lua and from the broadcast receiver, forwards its lifecycle
 * to Lua handlers, posts and updates notifications, copies assets and lists storage volumes.
 * EVENTS makes each Service handler append its name to the global events, and on_start_command
 * appends the extra, flags and start id and then returns the global answer, which the test sets to
 * choose the start mode. Because Robolectric only records started services, the tests take the
 * recorded intent and build the service themselves with a ServiceController. Notification posts
 * whose image loads from a file are awaited by polling the notification manager.
 */
package com.prinovik.v1x;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.storage.StorageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.StorageVolumeBuilder;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

/** The service, notifications and files, driven by a Lua program. */
@RunWith(RobolectricTestRunner.class)
public class ServiceTest {
    /**
     * Prefix that binds the function at _G[-1] to the local J for each Lua snippet.
     */
    private static final String J = "local J = _G[-1] ";
    /**
     * answer stays nil until a test sets it, so on_start_command first returns nil; the key
     * 'on_destory' has to match the name the service calls, as the expected string shows.
     */
    private static final String EVENTS = "events = ''\n"
            + "for _, e in ipairs({'on_create', 'on_destory', 'on_low_memory', 'on_configuration_changed'}) do\n"
            + "  Service[e] = function() events = events .. e .. ';' end\n"
            + "end\n"
            + "function Service.on_start_command(intent, flags, id) events = events .. 'start:' .. tostring(intent.getStringExtra('k')) .. ',' .. flags .. ',' .. id .. ';'\n"
            + "  return answer end\n";

    @Test
    public void serviceStartsFromTheProgramAndForwardsItsLifecycle() throws Exception {
        JApp app = LuaApp.bootWith(EVENTS);
        // Lua builds an Intent for JService through the app's class loader, adds the extra k =
        // 'vv' and starts it; under Robolectric this only records the intent.
        LuaApp.eval(app, J + "local app = J('JApp', 'JApp', 'app') local loader = app.getClassLoader()"
                + " local intent = loader.loadClass('android.content.Intent').new(app, loader.loadClass('com.prinovik.v1x.JService'))"
                + " intent.putExtra('k', 'vv') app.startService(intent)");
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(JService.class.getName(), started.getComponent().getClassName());

        // create() runs on_create, and from then on J('JApp', 'JApp', 'service') answers non-nil.
        ServiceController<JService> c = Robolectric.buildService(JService.class, started).create();
        assertEquals("true", LuaApp.eval(app, J + "return J('JApp', 'JApp', 'service') ~= nil"));
        // Flags 0 and start id 3 give "start:vv,0,3;", answered while answer is still nil.
        c.startCommand(0, 3);
        LuaApp.eval(app, "answer = 3");
        // With answer set to 3 the test expects START_REDELIVER_INTENT, whose value is 3.
        assertEquals(Service.START_REDELIVER_INTENT, c.get().onStartCommand(started, 1, 4));
        c.get().onLowMemory();
        c.get().onConfigurationChanged(new Configuration());
        c.destroy();
        assertEquals("on_create;start:vv,0,3;start:vv,1,4;on_low_memory;on_configuration_changed;on_destory;", LuaApp.eval(app, "return events"));
        // After destroy the service lookup answers nil again.
        assertEquals("nil", LuaApp.eval(app, J + "return J('JApp', 'JApp', 'service')"));
    }

    @Test
    public void startCommandAnswersStickyAndExtrasMoveItToAndFromTheForeground() throws Exception {
        JApp app = LuaApp.bootWith(EVENTS);
        // The receiver starts JService for any action, here a made-up one.
        new JBReceiver().onReceive(app, new Intent("any.action"));
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(JService.class.getName(), started.getComponent().getClassName());

        ServiceController<JService> c = Robolectric.buildService(JService.class).create();
        // With answer nil the result is START_STICKY, and the "start_f" extra moves the service
        // into the foreground with a notification titled "Download".
        assertEquals(Service.START_STICKY, c.get().onStartCommand(new Intent().putExtra("start_f", true), 0, 1));
        Notification n = shadowOf(c.get()).getLastForegroundNotification();
        assertEquals("Download", n.extras.getString(Notification.EXTRA_TITLE));
        assertFalse(shadowOf(c.get()).isForegroundStopped());
        // The "stop_f" extra takes it out of the foreground again.
        c.get().onStartCommand(new Intent().putExtra("stop_f", true), 0, 2);
        assertTrue(shadowOf(c.get()).isForegroundStopped());
    }

    private static NotificationManager manager(JApp app) {
        return app.getSystemService(NotificationManager.class);
    }

    @Test
    public void notificationsArePostedAndUpdatedWithTheirActionsAndImage() throws Exception {
        JApp app = LuaApp.bootWith("");
        // The permission is granted so posts go through; it is denied near the end to check that
        // nothing is posted then.
        shadowOf(app).grantPermissions("android.permission.POST_NOTIFICATIONS");
        // A service instance is created before any JNotif call made under 'JService'.
        Robolectric.buildService(JService.class).create();
        LuaApp.eval(app, J + "J('JService', 'JNotif', 'channel', 'create', 'ch', 'Channel', 3)");
        assertNotNull(manager(app).getNotificationChannel("ch"));
        // Template for an update with id 7, two actions and an image; title and image are filled
        // in by String.format.
        String update = J + "J('JService', 'JNotif', 'notification', 'update', {channel_id = 'ch', id = 7, title = '%s', description = 'd',"
                + " caller = 'c1', actions = {{title = 'Open', caller = 'a1'}, {title = 'Stop', caller = 'a2'}}, image = '%s'})";
        LuaApp.eval(app, String.format(update, "First", "R::menu"));
        // The second update uses the same channel and id, so it replaces the first and the count
        // stays 1; an R:: name with no resource leaves the notification without a large icon
        // instead of failing.
        LuaApp.eval(app, String.format(update, "Second", "R::nothing"));
        assertEquals(1, shadowOf(manager(app)).size());
        Notification n = shadowOf(manager(app)).getNotification("ch", 7);
        assertEquals("Second", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("d", n.extras.getString(Notification.EXTRA_TEXT));
        // Tapping the notification and each action send intents carrying their own "caller" extra:
        // c1 for the body, a1 and a2 for the actions.
        assertEquals("c1", shadowOf(n.contentIntent).getSavedIntent().getStringExtra("caller"));
        assertEquals(2, n.actions.length);
        assertEquals("Open", n.actions[0].title.toString());
        assertEquals("a2", shadowOf(n.actions[1].actionIntent).getSavedIntent().getStringExtra("caller"));
        assertNull(n.getLargeIcon());
        // A third update with a resource that exists gives the notification a large icon again.
        LuaApp.eval(app, String.format(update, "Third", "R::menu"));
        assertNotNull(shadowOf(manager(app)).getNotification("ch", 7).getLargeIcon());

        File png = new File(app.getFilesDir(), "n.png");
        android.graphics.Bitmap.createBitmap(8, 8, android.graphics.Bitmap.Config.ARGB_8888)
                .compress(android.graphics.Bitmap.CompressFormat.PNG, 100, new FileOutputStream(png));
        LuaApp.eval(app, J + "J('JService', 'JNotif', 'notification', 'update', {channel_id = 'ch', id = 8, title = 'Pic', image = 'file://" + png + "', image_type = 5})");
        // Polls up to 200 times, 10 ms apart, idling the main looper, because the notification
        // with a file image does not appear right after the call.
        for (int i = 0; i < 200 && shadowOf(manager(app)).getNotification("ch", 8) == null; i++) {
            LuaApp.idle();
            Thread.sleep(10);
        }
        assertNotNull(shadowOf(manager(app)).getNotification("ch", 8).getLargeIcon());

        // Deleting the channel removes it from the manager; cancel raises an error saying it is
        // not implemented.
        LuaApp.eval(app, J + "J('JService', 'JNotif', 'channel', 'delete', 'ch')");
        assertNull(manager(app).getNotificationChannel("ch"));
        assertTrue(LuaApp.eval(app, J + "local ok, e = pcall(J, 'JService', 'JNotif', 'notification', 'cancel') return e").contains("not implemented"));

        // With the permission denied, an update posts no notification.
        shadowOf(app).denyPermissions("android.permission.POST_NOTIFICATIONS");
        LuaApp.eval(app, J + "J('JService', 'JNotif', 'notification', 'update', {channel_id = 'ch', id = 9, title = 'Denied'})");
        assertNull(shadowOf(manager(app)).getNotification("ch", 9));
    }

    @Test
    public void assetsAreCopiedAndStorageVolumesListed() throws Exception {
        // The volumes are set up before bootWith so they are present when the program starts; the
        // removable one is added first.
        StorageManager sm = org.robolectric.RuntimeEnvironment.getApplication().getSystemService(StorageManager.class);
        shadowOf(sm).resetStorageVolumeList();
        shadowOf(sm).addStorageVolume(new StorageVolumeBuilder("sd", new File("/storage/sd"), "SD", android.os.Process.myUserHandle(), "mounted")
                .setIsRemovable(true).build());
        shadowOf(sm).addStorageVolume(new StorageVolumeBuilder("in", new File("/storage/in"), "Internal", android.os.Process.myUserHandle(), "mounted")
                .build());
        JApp app = LuaApp.bootWith("");
        // APP_STORAGES lists the volumes in the order they were added, each with its removable
        // flag, and APP_STORAGE_EXT is /storage/in, the non-removable volume.
        assertEquals("/storage/sd true /storage/in false /storage/in", LuaApp.eval(app, "local s = APP_STORAGES"
                + " return s[1].path .. ' ' .. tostring(s[1].removable) .. ' ' .. s[2].path .. ' ' .. tostring(s[2].removable) .. ' ' .. APP_STORAGE_EXT"));

        // copy_assets answers true when it copies main.lua into a nested folder that does not
        // exist yet, creating it, and false for an asset that is missing.
        assertEquals("true false", LuaApp.eval(app, J + "local jio = J('JApp', 'JApp', 'app').jio"
                + " return tostring(jio.copy_assets('', 'main.lua', APP_FILES_DIR .. '/new/dir', 'copy.lua'))"
                + " .. ' ' .. tostring(jio.copy_assets('', 'missing.lua', nil, nil))"));
        // The copied file must equal the builtin program byte for byte.
        assertEquals(LuaApp.builtin(), new String(Files.readAllBytes(new File(app.getFilesDir(), "new/dir/copy.lua").toPath()), "UTF-8"));
        // With nil for folder and name, the asset is copied into the files folder under its own
        // name.
        assertEquals("true", LuaApp.eval(app, J + "return J('JApp', 'JApp', 'app').jio.copy_assets('', 'main.lua', nil, nil)"));
        assertTrue(new File(app.getFilesDir(), "main.lua").exists());
    }
}
