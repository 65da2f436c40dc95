/*
 * Tests build container 1 from the ITEMS program: Ui.on_create creates it, and body_add asks
 * UiContainer.on_next for page 1, which returns the thirteen items once. Rows are JUiViewHolder
 * objects in the container view's RecyclerView, reached by scrolling to a position and idling the
 * looper so the row is bound. User actions on rows call UiContainer.on_item_event, which appends
 * "cid,iid,ev,target,text;" to the global events, and the other callbacks record their arguments
 * in globals. Further commands go through the bridge at _G[-1] with the target 'JUiContainer'.
 */
package com.prinovik.v1x;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioButton;

import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import org.garmera.Lua;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.List;

/** Containers, their items and item events, driven by a Lua program. */
@RunWith(RobolectricTestRunner.class)
public class ContainerTest {
    /** A program whose container 1 gets one item of each kind through on_next. */
    static final String ITEMS = "local J = _G[-1]\n"
            + "events = ''\n"
            + "function item(id, layout, flags, t) t = t or {} t._instance_id = id t._layout_type = layout t._present_flags = flags return t end\n"
            + "body = {\n"
            + "  item(1, 1, 1 + 2 + 4 + 8, {_text_top = 'Default', _text_bottom = 'Bottom', _event_flags = 1 + 16, _image_bits = 1,\n"
            + "     _image = {{type = 1, event_flags = 1, value = 'R::menu'}}}),\n"
            + "  item(2, 3, 1 + 512, {_text_top = 'Check', _checked = true}),\n"
            + "  item(3, 4, 1 + 512, {_text_top = 'Radio', _checked = true}),\n"
            + "  item(4, 5, 1 + 512, {_text_top = 'Switch', _checked = true}),\n"
            + "  item(5, 6, 1 + 8 + 0x800, {_text_top = 'Input', _event_flags = 64 + 256, _itext = 'typed', _itext_action = 6}),\n"
            + "  item(6, 7, 1 + 256, {_text_top = 'Progress', _progress = 2500}),\n"
            + "  item(7, 9, 0), item(8, 10, 1, {_text_top = 'Section'}),\n"
            + "  item(9, 16, 4096, {_items = {item(91, 1, 1, {_text_top = 'Nested', _span_v = 60}), item(92, 1, 1, {_text_top = 'List', _span_v = 60})}}),\n"
            + "  item(10, 2, 1 + 4, {_text_top = 'Poster', _image_bits = 16, _image = {[5] = {type = 1, event_flags = 0, value = 'R::film'}}}),\n"
            + "  item(11, 8, 0), item(12, 15, 0), item(13, 0, 0),\n"
            + "}\n"
            + "served = {}\n"
            + "function UiContainer.on_next(id, ns)\n"
            + "  if ns ~= 1 or served[id] then return {}, -1, -1, 0 end\n"
            + "  served[id] = true return {_items = body}, 1, #body, -1\n"
            + "end\n"
            + "function UiContainer.on_item_event(cid, iid, ev, target, text)\n"
            + "  if type(text) == 'table' then web = iid .. ':' .. ev .. ':' .. text.event text.webView.loadUrl('http://127.0.0.1/web') return end\n"
            + "  events = events .. cid .. ',' .. iid .. ',' .. ev .. ',' .. target .. ',' .. tostring(text) .. ';' end\n"
            + "function UiContainer.on_more(id, ns) more = (more or '') .. id .. ':' .. ns .. ';' end\n"
            + "function UiContainer.on_close(id) closed = id end\n"
            + "function UiContainer.on_refresh(id) refreshed = id end\n"
            + "function Ui.on_create() J('JUi', 'JUiContainer', 'create', 1, {layout = 4}) J('JUi', 'JUiContainer', 'body_add', 1) end\n";

    /**
     * find_container returns the container for the id, and its view holds the RecyclerView named
     * Ccycler.
     */
    private static RecyclerView list(JUi ui, int id) {
        return ui.find_container(id).view.Ccycler;
    }

    /**
     * A RecyclerView only has holders for rows it has laid out, so the position is scrolled into
     * view and the looper idled before the lookup; otherwise the lookup returns null.
     */
    private static JUiViewHolder holder(JUi ui, int position) {
        RecyclerView r = list(ui, 1);
        r.scrollToPosition(position);
        LuaApp.idle();
        return (JUiViewHolder) r.findViewHolderForAdapterPosition(position);
    }

    /**
     * Top text of the row at a zero-based adapter position of container 1.
     */
    private static String top(JUi ui, int position) {
        return holder(ui, position).tv_text_top.getText().toString();
    }

    @Test
    public void bodyAddShowsEveryKindOfItemAndSendsItemEvents() throws Exception {
        JApp app = LuaApp.bootWith(ITEMS);
        JUi ui = LuaApp.launch().get();
        // All thirteen items reach the adapter, including those with no present flags.
        assertEquals(13, list(ui, 1).getAdapter().getItemCount());
        List<String> texts = LuaApp.texts(ui.getWindow().getDecorView());
        assertTrue(texts.containsAll(List.of("Default", "Bottom", "Check", "Radio", "Switch", "Input", "typed", "Progress")));

        JUiViewHolder row = holder(ui, 0);
        ImageView image = row.img_image[0];
        assertNotNull(image.getDrawable());
        // Positions are zero-based, so in ITEMS position p shows item p + 1: position 1 is the
        // check item, position 5 the progress item with 2500.
        assertTrue(holder(ui, 1).v_checkbox.isChecked());
        assertTrue(holder(ui, 2).v_radio.isChecked());
        assertTrue(holder(ui, 3).v_switch.isChecked());
        assertEquals(2500, holder(ui, 5).v_progress.getProgress());
        assertTrue(LuaApp.texts(holder(ui, 7).itemView).contains("Section"));
        assertTrue(LuaApp.texts(holder(ui, 8).itemView).containsAll(List.of("Nested", "List")));
        // Item 10 puts its image at Lua index 5, which lands in img_image[4].
        assertNotNull(holder(ui, 9).img_image[4].getDrawable());
        // Position 11 is item 12 (layout 15), whose row holds a WebView; its handler got a table
        // with event 'bind' and the webView, and loaded the URL through it.
        android.webkit.WebView web = LuaApp.views(holder(ui, 11).itemView, android.webkit.WebView.class).get(0);
        assertEquals("12:8192:bind", LuaApp.eval(app, "return web"));
        assertEquals("http://127.0.0.1/web", org.robolectric.Shadows.shadowOf(web).getLastLoadedUrl());

        // Fetched again, since the scrolling above may have rebound the first row.
        row = holder(ui, 0);
        row.ll_root.performClick();
        row.img_image[0].performClick();
        row.ll_root.performLongClick();
        JUiViewHolder input = holder(ui, 4);
        input.v_input.setText("abc");
        input.v_input.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // an Enter key submits once, on its up
        input.v_input.onKeyDown(KeyEvent.KEYCODE_ENTER, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        input.v_input.onKeyUp(KeyEvent.KEYCODE_ENTER, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        // The root click gives event 1 with target 0, the image click event 1 with target 1 and
        // the long click event 16; the input row then reports 64 once and 256 twice, each with the
        // text abc.
        assertEquals("1,1,1,0,nil;1,1,1,1,nil;1,1,16,0,nil;1,5,64,0,abc;1,5,256,0,abc;1,5,256,0,abc;", LuaApp.eval(app, "return events"));

        // a picture still loading is not shown once the row has none
        File png = new File(app.getFilesDir(), "menu.png");
        // A real picture file gives the image load below something to read.
        Files.copy(Paths.get("src/main/res/drawable/menu.png"), png.toPath(), StandardCopyOption.REPLACE_EXISTING);
        row = holder(ui, 0);
        // The file URI starts a load for the image view, and the null that follows takes the row's
        // picture away before the load ends.
        ui.binder.bind_image(row.img_image[0], png.toURI().toString(), 1, 0, row, 0);
        ui.binder.bind_image(row.img_image[0], null, 1, 0, row, 0);
        // Sleeping between idles lets the load finish and post its result, about a second in all.
        for (int i = 0; i < 40; i++) {
            Thread.sleep(25);
            LuaApp.idle();
        }
        assertNull(row.img_image[0].getDrawable());
    }

    @Test
    public void headerFooterAndBodyCommands() throws Exception {
        JApp app = LuaApp.bootWith(ITEMS);
        JUi ui = LuaApp.launch().get();
        String c = "local J = _G[-1] ";
        LuaApp.eval(app, c + "J('JUi', 'JUiContainer', 'header_add', 1, item(50, 1, 1, {_text_top = 'Head'}))"
                + " J('JUi', 'JUiContainer', 'footer_add', 1, item(51, 1, 1, {_text_top = 'Foot'}))");
        // Header and footer rows show once the looper has run.
        LuaApp.idle();
        List<String> texts = LuaApp.texts(ui.getWindow().getDecorView());
        assertTrue(texts.contains("Head") && texts.contains("Foot"));
        // header_update replaces the header's content although its item has id 0, and
        // footer_delete removes the footer.
        LuaApp.eval(app, c + "J('JUi', 'JUiContainer', 'header_update', 1, item(0, 1, 1, {_text_top = 'Head 2'}))"
                + " J('JUi', 'JUiContainer', 'footer_delete', 1)");
        LuaApp.idle();
        texts = LuaApp.texts(ui.getWindow().getDecorView());
        assertTrue(texts.contains("Head 2") && !texts.contains("Foot"));
        // After the header is deleted, a new footer is added and at once updated to "Foot 2".
        LuaApp.eval(app, c + "J('JUi', 'JUiContainer', 'header_delete', 1) J('JUi', 'JUiContainer', 'footer_add', 1, item(52, 1, 1, {_text_top = 'F'}))"
                + " J('JUi', 'JUiContainer', 'footer_update', 1, item(0, 1, 1, {_text_top = 'Foot 2'}))");
        LuaApp.idle();
        texts = LuaApp.texts(ui.getWindow().getDecorView());
        assertTrue(!texts.contains("Head 2") && texts.contains("Foot 2"));

        // body_insert at 1-based position 1 makes First index 0; body_update finds item 2 by
        // instance id; body_delete 4 removes the fourth row, item 3, so index 3 then holds item 4
        // and the size stays 13.
        LuaApp.eval(app, c + "J('JUi', 'JUiContainer', 'body_insert', 1, 1, item(60, 1, 1, {_text_top = 'First'}))"
                + " J('JUi', 'JUiContainer', 'body_update', 1, {item(2, 1, 1, {_text_top = 'Check changed'})})"
                + " J('JUi', 'JUiContainer', 'body_delete', 1, 4)");
        LuaApp.idle();
        JUiContainerView view = ui.find_container(1).view;
        assertEquals(13, view.items.size());
        assertEquals("First", view.items.get(0).text_top);
        assertEquals("Check changed", view.items.get(2).text_top);
        assertEquals(4, view.items.get(3).id);
        // an entry whose item is not in the list is skipped, and its table does not stay on the stack
        LuaApp.eval(app, "unmatched = {item(98, 1, 1), item(99, 1, 1)}");
        // The table is pushed just above the current top and passed by its index.
        int top = Lua.gettop(app.L);
        Lua.getglobal(app.L, "unmatched");
        ui.find_container(1).update_perform(app.L, top + 1);
        // The stack top after the call is still top + 1, and settop then removes the table pushed
        // here.
        assertEquals(top + 1, Lua.gettop(app.L));
        Lua.settop(app.L, top);
        // Moving 1-based row 1 to 3 sends First to the third place; moving 3 back to 1 restores
        // it.
        assertEquals("true", LuaApp.eval(app, c + "return tostring(J('JUi', 'JUiContainer', 'body_move', 1, 1, 3))"));
        LuaApp.idle();
        assertEquals(List.of("Default", "Check changed", "First"), List.of(top(ui, 0), top(ui, 1), top(ui, 2)));
        assertEquals("true", LuaApp.eval(app, c + "return tostring(J('JUi', 'JUiContainer', 'body_move', 1, 3, 1))"));
        LuaApp.idle();
        assertEquals(List.of("First", "Default", "Check changed"), List.of(top(ui, 0), top(ui, 1), top(ui, 2)));

        assertEquals("true false", LuaApp.eval(app, c + "return tostring(J('JUi', 'JUiContainer', 'exists', 1)) .. ' ' .. tostring(J('JUi', 'JUiContainer', 'exists', 9))"));
        assertTrue(LuaApp.eval(app, c + "local ok, e = pcall(J, 'JUi', 'JUiContainer', 'body_add', 9) return e").contains("Container not found"));
        // Closing a container that does not exist returns -1.
        assertEquals("-1", LuaApp.eval(app, c + "return J('JUi', 'JUiContainer', 'close', 9)"));
        // close returns the first visible position and its offset, the same two values
        // visible_posTop gives.
        int[] visible = view.visible_posTop();
        assertTrue(visible[0] >= 0);
        assertEquals(visible[0] + " " + visible[1], LuaApp.eval(app, c + "local p, o = J('JUi', 'JUiContainer', 'close', 1) return p .. ' ' .. o"));
        assertEquals("false", LuaApp.eval(app, c + "return J('JUi', 'JUiContainer', 'exists', 1)"));
    }

    @Test
    public void dialogContainerClosesOnATapOutsideAndFlatOnePullsToRefresh() throws Exception {
        JApp app = LuaApp.bootWith(ITEMS);
        JUi ui = LuaApp.launch().get();
        String c = "local J = _G[-1] ";
        // Layout 1 opens container 2 as a dialog, and position 2 + 4 gives gravity TOP | RIGHT.
        LuaApp.eval(app, c + "J('JUi', 'JUiContainer', 'create', 2, {layout = 1, position = 2 + 4}) J('JUi', 'JUiContainer', 'body_add', 2)");
        LuaApp.idle();
        JUiContainerDialog dialog = null;
        // The last JUiContainerDialog among the shown dialogs is taken.
        for (Dialog d : ShadowDialog.getShownDialogs()) if (d instanceof JUiContainerDialog) dialog = (JUiContainerDialog) d;
        assertTrue(dialog.isShowing());
        assertEquals(android.view.Gravity.TOP | android.view.Gravity.RIGHT, dialog.getWindow().getAttributes().gravity);
        assertEquals(13, list(ui, 2).getAdapter().getItemCount());
        // refresh_swiper raises "flat container expected" for the dialog container.
        assertTrue(LuaApp.eval(app, c + "local ok, e = pcall(J, 'JUi', 'JUiContainer', 'refresh_swiper', 2, true) return e")
                .contains("flat container expected"));
        long t = SystemClock.uptimeMillis();
        // A down and an up at (5, 5) count as a tap outside the dialog and close it, calling
        // on_close(2).
        dialog.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        dialog.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 5, 5, 0));
        assertEquals("2", LuaApp.eval(app, "return closed"));

        // On the flat container, refresh_swiper enables pull to refresh; onRefresh then calls
        // on_refresh once the looper has run.
        LuaApp.eval(app, c + "J('JUi', 'JUiContainer', 'refresh_swiper', 1, true)");
        JUiContainerView flat = ui.find_container(1).view;
        assertTrue(flat.Ccycler_swipe_refresh.isEnabled());
        flat.onRefresh();
        ShadowLooper.idleMainLooper(200, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertEquals("1", LuaApp.eval(app, "return refreshed"));
        // the lists are shorter than ten rows from either end, so binding asks for more
        assertTrue(LuaApp.eval(app, "return more").contains("1:1;"));
    }

    @Test
    public void layoutWidthCacheGoesThroughUi() throws Exception {
        // Item 10's image type 1 is changed to 3, and both cache functions are wrapped to record
        // the key they get.
        JApp app = LuaApp.bootWith(ITEMS.replace("{type = 1, event_flags = 0, value = 'R::film'}", "{type = 3, event_flags = 0, value = 'R::film'}")
                + "local save, load = Ui.save_layouts_dim_cache, Ui.load_layouts_dim_cache\n"
                + "function Ui.save_layouts_dim_cache(k, t) saved = k save(k, t) end\n"
                + "function Ui.load_layouts_dim_cache(k) loaded = k return load(k) end\n");
        JUi ui = LuaApp.launch().get();
        // Binding item 10 at position 9 reads the width cache and then saves it.
        holder(ui, 9);
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        // The key carries the density with six decimals, so both load and save use this exact
        // string.
        String key = String.format("Lys_z100_d%.6f", ui.density);
        assertEquals(key + " " + key, LuaApp.eval(app, "return tostring(loaded) .. ' ' .. tostring(saved)"));
        // The saved table holds at least one entry, and the last value read by pairs is positive.
        assertTrue(Integer.parseInt(LuaApp.eval(app, "local n = 0 for k, v in pairs(Ui.load_layouts_dim_cache(saved)) do n = v end return n")) > 0);
    }
}
