/*
 * Caches integer layout offsets and stores them in a script-side store. Each offset is keyed by
 * orientation, root width and alignment values. get loads the store lazily on its first call
 * through the Lua function at JApp.APP_G_L_FN_IDX. Each put changes one entry and then saves the
 * whole map back through the same function. Keys from resolve_key separate the stores, so each
 * zoom and density pair keeps its own map.
 */
package com.prinovik.v1x;

import android.content.res.Configuration;
import android.widget.RelativeLayout;

import java.util.HashMap;
import java.util.Map;

import org.garmera.Lua;

public class JLayoutsCacheLoader
{
    final JUi  ui;
    final HashMap<String,Integer> map;
    final RelativeLayout app_root;
    public JLayoutsCacheLoader(JUi ui) {
        this.ui = ui;
        map = new HashMap<>();
        app_root = ui.findViewById(R.id.rl_app_root);
    }
    
    /**
     * Portrait keys use align1 and landscape keys use align2. For example, portrait with root
     * width 1080, align 2 and align1 5 gives "1_1080_2_5". The width is read at call time, so a
     * root that has not been laid out yet (width 0) gets keys of its own.
     */
    public void put(int align,
                    int align1, 
                    int align2,
                    int left) {
        if (ui.orientation == Configuration.ORIENTATION_PORTRAIT) 
        map.put("1_" + app_root.getWidth() + "_" + align + "_" + align1, left);
        else 
        map.put("0_" + app_root.getWidth() + "_" + align + "_" + align2, left);
        save();
    }
    
    public int get(int align,
                   int align1, 
                   int align2)
    {
        // The store is loaded only once, so values saved by other instances later are not seen. A
        // miss returns 0, the same as a stored 0.
        if ( !loaded )
        load();
        Integer left;
        if (ui.orientation == Configuration.ORIENTATION_PORTRAIT)
        left = map.get("1_" + app_root.getWidth() + "_" + align + "_" + align1);
        else
        left = map.get("0_" + app_root.getWidth() + "_" + align + "_" + align2);
        return left == null ? 0 : left;
    }
    
    private boolean loaded = false;
    private String resolve_key() {
        // For example, zoom 100 and density 2.75 give "Lys_z100_d2.750000".
        return String.format("Lys_z%d_d%.6f", ui.config.zoom, ui.density);
    }
    public void load() {
        // The flag is set before the call, so a failed call or a non-table result is not retried
        // and the map stays empty.
        loaded = true;
        map.clear();
        long L = ui.app.L;
        Lua.rawgeti(L, Lua.GLOBALSINDEX, JApp.APP_G_L_FN_IDX);
        Lua.pushstring(L, "Ui");
        Lua.pushstring(L, "load_layouts_dim_cache");
        Lua.pushstring(L, resolve_key());
        if (!ui.app.pcall(3, 1))
        return;
        
        if (Lua.type(L, -1) != Lua.TTABLE)
        {
            Lua.pop(L, 1);
            return;
        }
        Lua.pushnil      (L);
        while (Lua.next(L, -2) != 0)
        {
            // Only string keys with number values are copied. Popping just the value leaves the
            // key on top for the next call to next.
            if (Lua.type(L, -2) == Lua.TSTRING &&
            Lua.type(L, -1) == Lua.TNUMBER) 
            {
                String name   = Lua.tostring   (L, -2);
                int left  = Lua.tointeger (L, -1);
                map.put(name, left);
            }
            Lua.pop(L, 1);
        }
        Lua.pop(L, 1);
    }
    private void save() {
        long L = ui.app.L;
        Lua.rawgeti(L, Lua.GLOBALSINDEX, JApp.APP_G_L_FN_IDX);
        Lua.pushstring(L, "Ui");
        Lua.pushstring(L, "save_layouts_dim_cache");
        Lua.pushstring(L, resolve_key());
        // Every save sends the whole map as a new table of key to integer, with four arguments and
        // no result.
        Lua.newtable(L);
        for (Map.Entry<String,Integer> e : map.entrySet())
        {
            Lua.pushinteger(L, e.getValue());
            Lua.setfield(L,-2,e.getKey());
        }
        ui.app.pcall(4, 0);
    }
}
