/*
 * Gives scripts delayed timers keyed by an integer id, built on one Handler. A message's what
 * field carries the timer id, and the delay is in milliseconds. When the delay ends, "Timer" is
 * called with the id through the Lua function at JApp.APP_G_L_FN_IDX. close drops every pending
 * timer.
 */
package com.prinovik.v1x;

import android.os.Handler;
import android.os.Message;

import org.garmera.Lua;

public class JTimer implements Lua.Function
{
    public JTimer(JApp app) {
        this.app = app;
    }
    public final JApp app;
    /**
     * This initializer runs before the constructor body sets app. That is fine because the
     * callback reads app only when a message arrives.
     */
    private final Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            Lua.rawgeti     (app.L, Lua.GLOBALSINDEX, JApp.APP_G_L_FN_IDX);
            Lua.pushstring  (app.L, "Timer");
            Lua.pushinteger (app.L, msg.what);
            app.pcall       (2, 0);
            return true;
        }
    });
    public void close() {
        handler.removeCallbacksAndMessages(null);
    }
    @Override
    public int run(long L) throws Exception {
        switch (Lua.tostring(L, 3))
        {
            case "this": {
                Lua.pushjavaobject(L, this);
                return 1;
            }
            case "start": {
                // Slot 4 holds the id and slot 5 the delay. Starting an id that is already pending
                // queues a second message instead of replacing the first.
                Lua.pushboolean(L, handler.sendEmptyMessageDelayed(Lua.tointeger(L, 4), 
                Lua.tointeger (L, 5)));
                return 1;
            }
            case "status": {
                Lua.pushboolean(L, handler.hasMessages(Lua.tointeger(L, 4)));
                return 1;
            }
            case "cancel": {
                handler.removeMessages(Lua.tointeger(L, 4));
                return 0;
            }
        }
        throw app.not_imp;
    }
}
