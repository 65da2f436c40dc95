/*
 * Connects a Lua-driven item list to a scrolling container view. Lua calls run with a command name
 * to add, insert, update, move or delete body, header and footer items, and transfer_item turns
 * each Lua item table into a JUiItem before the view is notified. Loading more rows is driven by
 * messages: on_more and the body_add command queue a check, and handleMessage then calls
 * perform_body_add, which asks the Lua on_next handler for an index range and copies that range
 * into the front or back of view.items. A separate self-reposting message fixes header and footer
 * spacing after changes. close nulls view and drops queued messages, and the item operations use
 * view without a null check, so they need an open container.
 */
package com.prinovik.v1x;

import android.os.Handler;
import android.os.Message;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.garmera.Lua;

public class JUiContainer extends Handler implements Lua.Function {
    /**
     * The two load-check ids equal the direction values -1 and 1, so handleMessage maps msg.what
     * straight back to a direction for perform_body_add.
     */
    public static final int MESSAGE_CHECK_TOP_ITEMS = -1;
    public static final int MESSAGE_CHECK_BOTTOM_ITEMS = 1;
    public static final int MESSAGE_HEADER_DECOR = 2;
    public static final int MESSAGE_CLEAR_SAVED_MORE_STATE = 3;
    private boolean scroll_visibility = false;
    /**
     * List size at the last accepted load request, with index 0 for the top end and 1 for the
     * bottom; -1 means none is recorded, so the first request at each end passes the size check.
     */
    int[] more_called_at_size = {-1, -1};

    /**
     * direction is -1 for the top end and anything else for the bottom end. A request is dropped
     * if one is already queued, or if the list size has not changed since the last request at that
     * end. The saved sizes are wiped 1000 ms after the latest request, so the same size may ask
     * again after that.
     */
    public void on_more(int direction){
        int id = direction == -1 ? MESSAGE_CHECK_TOP_ITEMS : MESSAGE_CHECK_BOTTOM_ITEMS;
        if (!hasMessages(id)) {
            int item_count = view.items.size();
            int el = direction == -1 ? 0 : 1;
            if (more_called_at_size[el] != item_count) {
                more_called_at_size[el] = item_count;
                sendEmptyMessage(id);
                removeMessages(MESSAGE_CLEAR_SAVED_MORE_STATE);
                sendEmptyMessageDelayed(MESSAGE_CLEAR_SAVED_MORE_STATE, 1000);
            }
        }
    }

    int style_id = -1;
    int margin = -1, padding = -1, radius = -1;

    final JUi ui;
    final int id, layout, position;
    JUiContainerView view;

    /**
     * The view is created at once, with the test layout == 4 passed to make_container_view; init
     * then attaches this container to it.
     */
    public JUiContainer(JUi ui, int id, int layout, int position){
        this.ui = ui;
        this.id = id;
        this.layout = layout;
        this.position = position;
        this.view = ui.make_container_view(layout == 4);
    }

    public void init(boolean back_effect, boolean back_image){
        view.init(this, back_effect, back_image);
    }

    /**
     * The visible top position is captured before the view is closed and released. Every pending
     * message and callback of this handler is then removed, so no queued load or spacing pass runs
     * against the null view.
     */
    public int[] close(boolean next_exist){
        int[] pos_top = view.visible_posTop();
        view.close(next_exist);
        view = null;
        last_clicked_item_id = -1;
        removeCallbacksAndMessages(null);
        return pos_top;
    }

    private int toScrollpoz = -1;
    private int last_clicked_item_id = -1;
    private int header_decor_messages_count = 0;
    /**
     * Starts a burst of spacing passes unless one is already queued; a queued burst keeps running
     * with its current count rather than restarting.
     */
    public void check_header_decor(){
        if (hasMessages(MESSAGE_HEADER_DECOR)){
            return;
        }
        header_decor_messages_count = 0;
        sendEmptyMessage(MESSAGE_HEADER_DECOR);
    }

    @Override
    public void handleMessage(Message msg) {
        // Each spacing message runs one pass and reposts itself 1 ms later. The counter ends the
        // burst after 101 passes (counts 1 to 101, and the last one does not repost), and an empty
        // or closed list ends it at once.
        if (msg.what == MESSAGE_HEADER_DECOR) {
            if (view == null || view.items == null || view.items.size() == 0) {
                return;
            }
            view.fix_header_footer_spacing();
            if (++header_decor_messages_count > 100) {
                return;
            }
            sendEmptyMessageDelayed(MESSAGE_HEADER_DECOR, 1);
            return;
        }

        if (msg.what == MESSAGE_CHECK_TOP_ITEMS || msg.what == MESSAGE_CHECK_BOTTOM_ITEMS){
            perform_body_add(msg.what == MESSAGE_CHECK_TOP_ITEMS ? -1 : 1);
        } else if (msg.what == MESSAGE_CLEAR_SAVED_MORE_STATE) {
            // Wiping both sizes lets on_more accept a request again even if the list size has not
            // changed.
            more_called_at_size[0] = more_called_at_size[1] = -1;
        }
    }

    boolean ccycler_was_empty = false;
    /**
     * Handles a queued load check. UiContainer.on_next(id, direction) must return four values: a
     * table whose _items array holds the rows, the first and last index of the range, and a third
     * value. A -1 for either index means nothing is added; the code then applies any scroll offset
     * and calls UiContainer.on_more(id, direction) instead.
     */
    public void perform_body_add(int direction){
        long L = ui.app.L;
        // Emptying the stack first pins the four results to slots 1 to 4, so the negative indices
        // below and the -4 table lookup point at them.
        Lua.settop(L, 0);
        Lua.rawgeti(L, Lua.GLOBALSINDEX, JApp.APP_G_L_FN_IDX);
        Lua.pushstring(L, "UiContainer");
        Lua.pushstring(L, "on_next");
        Lua.pushinteger(L, id);
        Lua.pushinteger(L, direction);
        if (!ui.app.pcall(4, 4))
            return;

        int top, bottom, posScroll;
        // For bottom loads, the third result is the id of the last clicked item, which
        // transfer_item uses to mark hover and focus. For top loads, it is a pixel offset to
        // scroll by.
        if (direction == 1) {
            top = Lua.tointeger(L, -3);
            bottom = Lua.tointeger(L, -2);
            last_clicked_item_id = Lua.tointeger(L, -1);
            posScroll = 0;
        }else{
            top = Lua.tointeger(L, -3);
            bottom = Lua.tointeger(L, -2);
            posScroll = Lua.tointeger(L, -1);
        }
        if (top == -1 || bottom == -1){
            // Only a top load can reach this with a non-zero offset, because bottom loads set
            // posScroll to 0.
            if (posScroll != 0) {
                view.scroll_handler_status = false;
                view.Ccycler.scrollBy(0, -posScroll);
                view.scroll_handler_status = true;
            }
            Lua.rawgeti(L, Lua.GLOBALSINDEX, JApp.APP_G_L_FN_IDX);
            Lua.pushstring(L, "UiContainer");
            Lua.pushstring(L, "on_more");
            Lua.pushinteger(L, id);
            Lua.pushinteger(L, direction);
            ui.app.pcall(4, 0);
            return;
        }

        // _items of the first result stays on top through the loops. Each rawgeti pushes one entry
        // and transfer_item pops it again, so the table stays at -1.
        Lua.getfield(L, -4, "_items");
        JUiItem item;
        // A top load copies entries bottom..top in ascending order into the next front slot, so
        // they keep their Lua order ahead of the existing rows. For example, bottom 4 and top 6
        // put entries 4, 5 and 6 at positions 0, 1 and 2.
        if (direction == -1) {
            int count_added = 0;
            for (int i = bottom; i <= top; i++) {
                Lua.rawgeti(L, -1, i);
                item = transfer_item(L);
                view.items.add(count_added++, item);
            }
            if (count_added - 1 >= 0) {
                // at is taken before the adapter hears of the insertion. Adding count_added keeps
                // the same row in view, so row 2 with three rows added becomes position 5, and the
                // Lua offset then moves it by -posScroll pixels.
                int at = view.visible_posTop()[0];
                if (count_added == 1)
                    view.notifyItemInserted(0);
                else
                    view.notifyItemRangeInserted(0, count_added);
                if (at != -1) {
                    view.scroll_handler_status = false;
                    view.gridLayoutManager.scrollToPosition(at + count_added);
                    view.Ccycler.scrollBy(0, -posScroll);
                    view.scroll_handler_status = true;
                }
            }
            toScrollpoz = -1;
        }
        else{
            // A bottom load appends entries top..bottom after the existing rows. at is the old
            // size, so the notification covers exactly the new positions, and an empty range
            // notifies nothing.
            int count_added = 0, at;
            ccycler_was_empty = view.items.size() == 0;
            at = view.items.size();
            for(int i = top; i <= bottom; i++){
                Lua.rawgeti(L, -1, i);
                item = transfer_item(L);
                view.items.add(item);
                count_added++;
            }
            if (count_added > 0) {
                if (count_added == 1)
                    view.notifyItemInserted(at);
                else
                    view.notifyItemRangeInserted(at, count_added);
                // When the list started empty, a scroll to position 0 is posted to run after this
                // message. It goes to a new Handler on this thread's looper, not to this one, so
                // close does not cancel it; the view null check guards it instead.
                if (ccycler_was_empty){
                    new Handler().post(new Runnable() {
                        @Override
                        public void run() {
                            if (ccycler_was_empty && view != null)
                                view.gridLayoutManager.scrollToPosition(0);
                        }
                    });
                }
            }
        }
        check_header_decor();
        // resolve_scrollbar_visibility is asked after each load until it first returns true, and
        // then never again.
        if (!scroll_visibility){
            scroll_visibility = view.resolve_scrollbar_visibility();
        }
    }

    /**
     * at is used both as the Lua array index and as the 0-based list position. The method pushes
     * true and returns 1, the number of results left for Lua.
     */
    public int insert_perform(int at, int table_idx, long L) {
        Lua.rawgeti(L, table_idx, at);
        JUiItem item = transfer_item(L);
        view.items.add(at, item);
        view.notifyItemInserted(at);
        Lua.pushboolean(L, true);
        return 1;
    }

    /**
     * Each entry of the array at table_idx names its target row by _instance_id. A matching row is
     * reset and refilled in place with its id kept, and only that position is redrawn. The search
     * is linear from the front, so with duplicate ids the first row wins. Entries without a match
     * are skipped, and a non-numeric _instance_id aborts with an exception before later entries
     * are processed.
     */
    public void update_perform(long L, int table_idx) throws Exception {
        int count = Lua.objlen(L, table_idx);
        for (int i = 1; i <= count; i++) {
            Lua.rawgeti(L, table_idx, i);
            Lua.getfield(L, -1, "_instance_id");
            if (!Lua.isnumber(L, -1)) {
                Lua.pop(L, 1);
                throw new Exception("_instance_id  should be an integer");
            }
            int _instance_id = Lua.tointeger(L, -1);
            Lua.pop(L, 1);

            JUiItem item = null, item1;
            int pos = -1, i1;
            for (i1 = 0; i1 < view.items.size(); i1++) {
                item1 = view.items.get(i1);
                if (item1.id == _instance_id) {
                    item = item1;
                    pos = i1;
                    break;
                }
            }
            if (item != null) {
                item.reset();
                transfer_item(item, L, true);
                view.notifyItemChanged(pos);
            } else {
                // transfer_item pops a matched entry; an unmatched one is popped here.
                Lua.pop(L, 1);
            }
        }
    }

    public void remove_perform(int at){
        view.items.remove(at);
        view.notifyItemRemoved(at);
    }

    /**
     * Removal happens before insertion, so to indexes the list without the moved item. For
     * example, from 0 and to 2 on A,B,C,D gives B,C,A,D.
     */
    public int move_perform(int from, int to, int table_idx, long L) {
        JUiItem item = view.items.remove(from);
        view.items.add(to, item);
        view.notifyItemMoved(from, to);
        Lua.pushboolean(L, true);
        return 1;
    }

    /**
     * Creates a fresh item whose id is read from the table. Like the three-argument form, it
     * expects the item table on top of the stack and pops it.
     */
    private JUiItem transfer_item(long L){
        JUiItem item = new JUiItem(this);
        return transfer_item(item, L, false);
    }

    /**
     * Fills item from the Lua table on top of the stack and pops that table on each normal return,
     * so callers push exactly one table per call. _present_flags is a bitmask that picks the
     * optional fields to read: 128 style, 32 padding, 16 margin, 64 radius, 1 top text, 8 event
     * flags, 2 bottom text, 0x800 input text (layout 6 only), 4 images, 4096 sub-items (layout 16
     * only), 256 progress, 512 checked and 1024 selected. An optional field whose flag is clear
     * keeps what item already holds.
     */
    private JUiItem transfer_item(JUiItem item, long L, boolean skip_id) {
        int flags;

        Lua.getfield(L, -1, "_present_flags");
        flags = Lua.tointeger(L, -1);
        Lua.pop(L, 1);

        if (!skip_id) {
            Lua.getfield(L, -1, "_instance_id");
            item.id = Lua.tointeger(L, -1);
            Lua.pop(L, 1);
        }

        Lua.getfield(L, -1, "_layout_type");
        if (Lua.isnumber(L, -1))
            item.layout_type = Lua.tointeger(L, -1);
        else
            throw new RuntimeException("_layout_type field is required");
        Lua.pop(L, 1);

        // Both span values default to 120 when the field is missing or not a number.
        Lua.getfield(L, -1, "_span_v");
        if (Lua.isnumber(L, -1))
            item.span_v = Lua.tointeger(L, -1);
        else
            item.span_v = 120;
        Lua.pop(L, 1);
        Lua.getfield(L, -1, "_span_h");
        if (Lua.isnumber(L, -1))
            item.span_h = Lua.tointeger(L, -1);
        else
            item.span_h = 120;
        Lua.pop(L, 1);

        if ((flags & 128) != 0) {
            Lua.getfield(L, -1, "_customize_style");
            if (Lua.isnumber(L, -1))
                item.customize_style_id = Lua.tointeger(L, -1);
            Lua.pop(L, 1);
        }
        if ((flags & 32) != 0) {
            Lua.getfield(L, -1, "_customize_padding");
            if (Lua.isnumber(L, -1))
                item.customize_padding = Lua.tointeger(L, -1);
            Lua.pop(L, 1);
        }
        if ((flags & 16) != 0) {
            Lua.getfield(L, -1, "_customize_margin");
            if (Lua.isnumber(L, -1))
                item.customize_margin = Lua.tointeger(L, -1);
            Lua.pop(L, 1);
        }
        if ((flags & 64) != 0) {
            Lua.getfield(L, -1, "_customize_radius");
            if (Lua.isnumber(L, -1))
                item.customize_radius = Lua.tointeger(L, -1);
            Lua.pop(L, 1);
        }

        // Layouts 8, 9 and 15 end after the span and style fields, and this pop replaces the final
        // one so the stack stays balanced.
        if (item.layout_type == 8
        || item.layout_type == 9
        || item.layout_type == 15){
            Lua.pop(L, 1);
            return item;
        }

        if ((flags & 1) != 0) {
            Lua.getfield(L, -1, "_text_top");
            // _text_top stays at -1 while its flags are read from the item table, which is now at
            // -2.
            Lua.getfield(L, -2, "_text_top_flags");
            if (Lua.isnumber(L, -1))
                item.text_top_flags = Lua.tointeger(L, -1);
            Lua.pop(L, 1);
            // the text comes as a raw UTF-8 buffer
            if ((item.text_top_flags & 0x100) != 0) {
                byte[] rbt = Lua.tobuffer(L, -1);
                try {
                    item.text_top = new String(rbt, "UTF-8");
                }
                catch (UnsupportedEncodingException e) {
                    throw new RuntimeException(e);
                }
            } else {
                item.text_top = Lua.tostring(L, -1);
            }
            Lua.pop(L, 1);
        }

        // Layout 10 ends after its top text.
        if (item.layout_type == 10){
            Lua.pop(L, 1);
            return item;
        }

        if ((flags & 8) != 0) {
            Lua.getfield(L, -1, "_event_flags");
            if (Lua.isnumber(L, -1))
                item.event_flags = Lua.tointeger(L, -1);
            Lua.pop(L, 1);
        }

        // The row that Lua reported as last clicked in a bottom load is marked to be hovered and
        // focused. The id stays set until close or the next bottom load replaces it.
        if (last_clicked_item_id != -1){
            if (item.id == last_clicked_item_id) {
                item.temp_to_be_hovered = true;
                item.temp_to_be_focused = true;
            }
        }

        // Layouts 11 to 14 end here, after event flags and hover marking.
        if (item.layout_type > 10 && item.layout_type < 16){
            Lua.pop(L, 1);
            return item;
        }

        if ((flags & 2) != 0) {
            Lua.getfield(L, -1, "_text_bottom");
            Lua.getfield(L, -2, "_text_bottom_flags");
            if (Lua.isnumber(L, -1))
                item.text_bottom_flags = Lua.tointeger(L, -1);
            Lua.pop(L, 1);
            if ((item.text_bottom_flags & 0x100) != 0) {
                byte[] rbt = Lua.tobuffer(L, -1);
                try {
                    item.text_bottom = new String(rbt, "UTF-8");
                }
                catch (UnsupportedEncodingException e) {
                    throw new RuntimeException(e);
                }
            } else
                item.text_bottom = Lua.tostring(L, -1);
            Lua.pop(L, 1);
        }

        if (item.layout_type == 6
        && (flags & 0x800) != 0) {
            Lua.getfield(L, -1, "_itext");
            item.itext = Lua.tostring(L, -1);
            Lua.pop(L, 1);
            Lua.getfield(L, -1, "_itext_hint");
            if (Lua.type(L, -1) == Lua.TSTRING)
                item.itext_hint = Lua.tostring(L, -1);
            Lua.pop(L, 1);
            Lua.getfield(L, -1, "_itext_type");
            if (Lua.isnumber(L, -1))
                item.itext_type = Lua.tointeger(L, -1);
            Lua.pop(L, 1);
            Lua.getfield(L, -1, "_itext_action");
            if (Lua.isnumber(L, -1))
                item.itext_action = Lua.tointeger(L, -1);
            Lua.pop(L, 1);
            Lua.getfield(L, -1, "_itext_flags");
            if (Lua.isnumber(L, -1))
                item.itext_flags = Lua.tointeger(L, -1);
            Lua.pop(L, 1);
        }

        if ((flags & 4) != 0) {
            Lua.getfield(L, -1, "_image_bits");
            int image_bits = Lua.tointeger(L, -1);
            Lua.pop(L, 1);

            // A zero or negative bit set reads no images and leaves item.image untouched.
            if (image_bits > 0) {
                item.image = new JUiItem.Image[5];
                Lua.getfield(L, -1, "_image");
                int el;
                // each set bit selects one image slot (1-based in the Lua table)
                while (image_bits > 0) {
                    // The lowest set bit gives the slot. For example, image_bits 20 (bits 2 and 4)
                    // reads _image[3] into image[2], then _image[5] into image[4]. A non-table
                    // entry leaves its slot null.
                    el = Integer.numberOfTrailingZeros(image_bits);
                    if (el < 0)
                        break;
                    Lua.rawgeti(L, -1, el+1);
                    if (Lua.istable(L, -1)) {
                        JUiItem.Image current_image = new JUiItem.Image();
                        item.image[el] = current_image;

                        Lua.getfield(L, -1, "type");
                        current_image.type = Lua.tointeger(L, -1);
                        Lua.pop(L, 1);
                        Lua.getfield(L, -1, "event_flags");
                        current_image.event_flags = Lua.tointeger(L, -1);
                        Lua.pop(L, 1);
                        Lua.getfield(L, -1, "value");
                        current_image.value = Lua.tostring(L, -1);
                        Lua.pop(L, 1);
                    }
                    Lua.pop(L, 1);
                    image_bits &= ~(1 << el);
                }
                Lua.pop(L, 1);
            }
        }

        // A layout 16 row always starts with an empty child list, even when flag 4096 is clear.
        // Each child is read recursively with its own id and tagged with this row's id as its
        // parent.
        if (item.layout_type == 16) {
            if (item.items == null)
                item.items = new ArrayList<>();
            else
                item.items.clear();
            if ((flags & 4096) != 0) {
                Lua.getfield(L, -1, "_items");
                int sub_count = Lua.objlen(L, -1);
                JUiItem sub_item;
                for (int i1 = 1; i1 <= sub_count; i1++) {
                    Lua.rawgeti(L, -1, i1);
                    sub_item = transfer_item(L);
                    sub_item.parent_item_id = item.id;
                    item.items.add(sub_item);
                }
                Lua.pop(L, 1);
            }
        }

        if ((flags & 256) != 0) {
            Lua.getfield(L, -1, "_progress");
            if (Lua.isnumber(L, -1))
                item.progress = Lua.tointeger(L, -1);
            Lua.pop(L, 1);
        }
        if ((flags & 512) != 0) {
            Lua.getfield(L, -1, "_checked");
            if (Lua.isboolean(L, -1))
                item.checked = Lua.toboolean(L, -1);
            Lua.pop(L, 1);
        }
        if ((flags & 1024) != 0) {
            Lua.getfield(L, -1, "_selected");
            if (Lua.isboolean(L, -1))
                item.selected = Lua.toboolean(L, -1);
            Lua.pop(L, 1);
        }

        // Pops the item table itself.
        Lua.pop(L, 1);

        return item;
    }

    @Override
    public int run(long L) throws Exception {
        // Argument 3 names the command. Arguments 5 and 6 carry its data. Only body_add and body_move
        // return a result.
        String _what = Lua.tostring(L, 3);
        switch (_what){
            case "body_insert": {
                // Position argument 5 is 1-based. The table at argument 6 is copied to the top
                // because transfer_item pops what it reads.
                int at = Lua.tointeger(L, 5);
                Lua.pushvalue(L, 6);
                JUiItem item = transfer_item(L);
                view.items.add(at - 1, item);
                view.notifyItemInserted(at - 1);
            }break;
            case "body_add":{
                // Queues a bottom load directly and skips on_more's size check. When a load is
                // already queued, it reports true without queuing another.
                if (!hasMessages(MESSAGE_CHECK_BOTTOM_ITEMS))
                    Lua.pushboolean(L, sendEmptyMessage(MESSAGE_CHECK_BOTTOM_ITEMS));
                else
                    Lua.pushboolean(L, true);
                return 1;
            }

            case "footer_update":{
                // Header and footer updates reset and refill the existing item, keeping its id
                // because skip_id is true.
                Lua.pushvalue(L, 5);
                JUiItem item = view.get_footer_item();
                item.reset();
                transfer_item(item, L, true);
                item.is_footer = true;
                view.update_footer(false);
                check_header_decor();
            }break;
            case "header_update":{
                Lua.pushvalue(L, 5);
                JUiItem item = view.get_header_item();
                item.reset();
                transfer_item(item, L, true);
                item.is_header = true;
                view.update_header(false);
                check_header_decor();
            }break;
            case "body_update":{
                update_perform(L, 5);
            }break;
            case "footer_delete":{
                view.set_footer_item(null);
                check_header_decor();
            }break;
            case "header_delete":{
                view.set_header_item(null);
                check_header_decor();
            }break;
            case "body_delete":{
                int at = Lua.tointeger(L, 5);
                // The 1-based Lua position is shifted down by one.
                view.items.remove(at - 1);
                view.notifyItemRemoved(at - 1);
            }break;
            case "footer_add":{
                Lua.pushvalue(L, 5);
                JUiItem item = transfer_item(L);
                item.is_footer = true;
                view.set_footer_item(item);
                check_header_decor();
            }break;
            case "header_add":{
                Lua.pushvalue(L, 5);
                JUiItem item = transfer_item(L);
                item.is_header = true;
                view.set_header_item(item);
                check_header_decor();
            }break;
            case "body_move":{
                // Both positions are 1-based on the Lua side.
                return move_perform(Lua.tointeger(L, 5) - 1, Lua.tointeger(L, 6) - 1, 5, L);
            }
            case "refresh_swiper":{
                // Only a flat container accepts this; argument 5 turns Ccycler_swipe_refresh on or
                // off.
                if (!view.is_flat){
                    throw new Exception("flat container expected");
                }
                view.Ccycler_swipe_refresh.setEnabled(Lua.toboolean(L, 5));
            }break;
            default:
                // An unknown command throws the app's shared not_imp exception.
                throw ui.app.not_imp;
        }
        return 0;
    }
}
