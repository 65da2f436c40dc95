/*
 * Posts and updates status-bar notifications and manages notification channels for script calls.
 * run reads a library name and a command from stack slots 3 and 4, and takes the arguments from
 * slot 5 onward. An update reads a table at slot 5 and fills a builder that is cached per
 * notification id, so later updates reuse it. The update also sets the content intent and actions,
 * and optionally a large icon. The notification is posted through notify_ either right away or
 * once Glide has delivered a remote image.
 */
package com.prinovik.v1x;

import android.app.NotificationChannel;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;

import java.util.HashMap;

import org.garmera.Lua;

public class JNotif implements Lua.Function 
{
    Context context;
    
    private final NotificationManagerCompat notif_mgr;
    private final HashMap<String, NotificationChannel> channels;
    private final HashMap<Integer, NotificationCompat.Builder> builders;
    
    /**
     * Display density, read once at construction and used by px.
     */
    public float density;
    public JNotif(Context context) {
        this.context   = context;
        this.builders  = new HashMap<Integer, NotificationCompat.Builder>();
        this.channels  = new HashMap<String, NotificationChannel>();
        this.notif_mgr = NotificationManagerCompat.from(context);
        density = context.getResources().getDisplayMetrics().density;
    }
    /**
     * Converts dp to pixels and truncates the result. For example, density 2.75 and x = 6 gives
     * 16.5, which becomes 16.
     */
    public int px(double x)
    {
        return (int)(density * x);
    }
    
    
    /**
     * On API levels below 26 this does nothing. The call returns early when the channels map
     * already holds a non-null entry for the id.
     */
    public void create_channel(String channel_id, String desc, int importance) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) 
        { 
            if (channels.get(channel_id) != null)
            return;
            NotificationChannel channel = new NotificationChannel(channel_id, desc, importance);
            notif_mgr.createNotificationChannel(channel);
        }
    }
    public void delete_channel(String channel_id) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) 
        { 
            notif_mgr.deleteNotificationChannel(channel_id);
            channels.put(channel_id, null);
        }
    }
    
    
    /**
     * The new builder is ongoing and alerts only once. It is cached under id_, so every later
     * update for that id edits the same builder.
     */
    private NotificationCompat.Builder create_notification_(String chnl_id, int id_) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, chnl_id)
        .setSmallIcon(R.drawable.ic_stat_notification)
        .setStyle(new NotificationCompat.DecoratedCustomViewStyle())
        .setOnlyAlertOnce(true)
        .setOngoing(true);
        
        builders.put(id_, builder);
        return builder;
    }
    
    private void notify_(NotificationCompat.Builder builder, String chnl_id, int id_) {
        // On API 33 and above, the notification is silently not posted without the
        // POST_NOTIFICATIONS grant. The channel id also serves as the notification tag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) 
        if (ActivityCompat.checkSelfPermission(context, android.Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) 
        return;
        
        notif_mgr.notify(chnl_id, id_, builder.build());
    }
    
    public void update_notification(long L) {
        if ( !Lua.istable(L, 5) )
        return ;
        Lua.getfield (L, 5, "channel_id");
        String ch_id= Lua.tostring (L, -1);
        Lua.pop      (L, 1);
        Lua.getfield (L, 5, "id");
        int id_     = Lua.tointeger (L, -1);
        Lua.pop      (L, 1);
        // The builder is cached by id alone. A later update that gives a different channel_id
        // keeps the channel the builder was created with, but posts under the new tag.
        NotificationCompat.Builder builder = builders.get(id_);
        if (builder == null)
        {
            builder = create_notification_(ch_id, id_);
        }
        Lua.getfield (L, 5, "title");
        builder.setContentTitle(Lua.tostring (L, -1));
        Lua.pop      (L, 1);
        
        Lua.getfield     (L, 5, "description");
        if (Lua.isstring (L, -1)) {
            builder.setContentText(Lua.tostring (L, -1));
        }
        Lua.pop          (L, 1);
        
        // An update always turns off the ongoing flag that create_notification_ set.
        builder.setOngoing(false);
        {
            Intent intent = new Intent(context, JUi.class);
            Lua.getfield     (L, 5, "caller");
            if (Lua.isstring (L, -1)) {
                intent.putExtra("caller", Lua.tostring (L, -1));
            }
            Lua.pop          (L, 1);
            // The request code is the hash of the caller text. With no caller, String.valueOf
            // yields "null", so the code equals that of a caller named "null".
            builder.setContentIntent(
            PendingIntent.getActivity(
            context, String.valueOf(intent.getStringExtra("caller")).hashCode(), intent, PendingIntent.FLAG_IMMUTABLE)
            );
        }
        // An update's actions replace those of the last one; each request code follows its caller,
        // so every intent keeps its own caller.
        builder.clearActions();
        Lua.getfield         (L, 5, "actions");
        if (Lua.istable      (L, -1) ) {
            // Entries run from 1 to the table length. Entries that are not tables are skipped, and
            // each action gets icon 0.
            int actions_len  = Lua.objlen (L, -1);
            for (int i = 1; i <= actions_len ; ++i)
            { 
                Lua.rawgeti      (L, -1, i);
                if (Lua.istable  (L, -1) )
                {
                    Lua.getfield (L, -1, "title");
                    String title = Lua.tostring (L, -1);
                    Lua.pop      (L, 1);
                    
                    Intent intent = new Intent(context, JUi.class);
                    Lua.getfield     (L, -1, "caller");
                    if (Lua.isstring (L, -1)) {
                        intent.putExtra("caller", Lua.tostring (L, -1));
                    }
                    Lua.pop          (L, 1);
                    builder.addAction (0, title,
                    PendingIntent.getActivity(
                    context, String.valueOf(intent.getStringExtra("caller")).hashCode(), intent, PendingIntent.FLAG_IMMUTABLE));
                }
                // Pops the array element, which keeps the actions table at -1 for the next
                // rawgeti.
                Lua.pop  (L, 1);
            }
        }
        // Pops the "actions" field even when it was not a table.
        Lua.pop              (L, 1);
        
        Lua.getfield         (L, 5, "image");
        if (!Lua.isstring    (L, -1))
        {
            Lua.pop          (L, 1);
            notify_(builder, ch_id, id_);
            return ;
        }
        String image_url = Lua.tostring (L, -1);
        Lua.pop              (L, 1); 
        
        // A resource reference is looked up in R_map first and then in R_map2. When neither has
        // it, the large icon is cleared instead of keeping an earlier one.
        if (image_url.startsWith("R::")) 
        {
            Integer image = 
            JUiConfig.R_map.get(image_url);
            if (image == null)
            image = 
            JUiConfig.R_map2.get(image_url);
            if (image != null)
            builder.setLargeIcon(
            JApp.bitmap_from_vector(context, image, null));
            else 
            builder.setLargeIcon(null);
            notify_(builder, ch_id, id_);
            return ;
        }
        
        Lua.getfield             (L, 5, "image_type");
        final int image_type;  
        if ( Lua.isnumber (L, -1) )
        image_type = Lua.tointeger (L, -1);
        else 
        image_type = 0;
        Lua.pop                  (L, 1);
        int target_width, target_height;
        RequestOptions options = new RequestOptions();
        
        // Sizes by image_type: 1 is 30x30, 3 is 124 wide by 70 high, 4 is 70 by 124, 5 is 50x50,
        // and any other value is 40x40. These sizes are passed to override as raw pixels, with no
        // px scaling.
        switch (image_type)
        {
            // 0, 2 and others
            default:
            target_width = 40;
            target_height = 40;
            break;
            
            case 1:
            target_width = target_height = 30;
            break;
            
            case 3:
            target_height = 70;
            target_width = 124;
            break;
            
            case 4:
            target_width = 70;
            target_height = 124;
            break;
            
            case 5:
            target_width = target_height = 50;
            break;
        }
        // Type 5 uses a radius of half the 50-pixel width, 25, which makes the image a circle.
        // Other types use px(6).
        if (image_type == 5) 
        {
            options.transform(
            new RoundedCorners(target_width / 2)
            );
        }
        else 
        {
            options.transform(
            new RoundedCorners(px(6))
            );
        }
        {
            options.override(
            target_width,
            target_height);
        }
        // builder was reassigned above, so the anonymous target needs this final copy.
        final NotificationCompat.Builder finalBuilder = builder;
        Glide.with(context)
        .asBitmap()
        .load(image_url)
        .apply(options)
        .centerCrop()
        .into(new CustomTarget<Bitmap>() {
            // The notification is posted only here. If the load fails, onLoadFailed posts nothing,
            // so that update is not shown.
            @Override
            public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                finalBuilder.setLargeIcon(resource);
                notify_(finalBuilder, ch_id, id_);
            }
            @Override
            public void onLoadFailed(Drawable error) {
                super.onLoadFailed(error);
                
            }
            @Override
            public void onLoadCleared(Drawable placeholder) {
            
            }
        });
    }
    
    @Override
    public int run(long L) throws Exception {
        String lib = Lua.tostring(L, 3);
        // A known library with an unknown command falls through to the exception, as does an
        // unknown library.
        if (lib.equals("notification"))
        {
            String cmd = Lua.tostring(L, 4);
            if (cmd.equals("update"))
            {
                update_notification(L);
                return 0;
            }
        }
        else if (lib.equals("channel")) 
        {
            String cmd = Lua.tostring(L, 4);
            if (cmd.equals("create"))
            {
                create_channel(
                Lua.tostring (L, 5), // channel_id
                Lua.tostring (L, 6), // desc
                Lua.tointeger(L, 7)  // importance
                );
                return 0;
            }
            if (cmd.equals("delete"))
            {
                delete_channel(
                Lua.tostring (L, 5)  // channel_id
                );
                return 0;
            }
        }
        throw new Exception("not implemented");
    }
}
