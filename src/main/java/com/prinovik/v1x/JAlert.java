/*
 * Lua-callable alert(message) that shows one string as a short Toast; any other argument pattern
 * raises an exception.
 */
package com.prinovik.v1x;

import android.widget.Toast;

import org.garmera.Lua;

public class JAlert implements Lua.Function {
    final JApp app;

    public JAlert(JApp app) {
        this.app = app;
    }

    @Override
    public int run(long L) throws Exception {
        if (Lua.gettop(L) > 1 || !Lua.isstring(L, 1)) {
            throw new Exception("alert function accept only one arg (string)");
        }
        Toast.makeText(app, Lua.tostring(L, 1), Toast.LENGTH_SHORT).show();
        return 0;
    }
}
