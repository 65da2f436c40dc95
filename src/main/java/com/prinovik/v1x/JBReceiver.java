/*
 * Starts JService on every broadcast it is registered for, ignoring the intent's action and
 * extras.
 */
package com.prinovik.v1x;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class JBReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        context.startService(new Intent(context, JService.class));
    }
}
