/*
 * Drives the floating log panel, the floating web panel, the progress spinner dialog and the
 * browser dialog through Lua calls to J, then checks the views, the Robolectric shadows of the
 * WebViews and dialogs, and Lua globals set by overridden callbacks. The touch helper feeds a
 * down, move and up gesture straight to a panel's OnTouchListener, which is how the drag and
 * resize rules are tested: moving shifts the margins by the gesture's delta, while shrinking stops
 * at pxNoZoom(200) by pxNoZoom(100). Callbacks that the program wraps call their originals, so the
 * panels still close for real while the test records that Lua was reached.
 */
package com.prinovik.v1x;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/** The log panel, the web panel, the progress spinner and the browser dialog. */
@RunWith(RobolectricTestRunner.class)
public class PanelsTest {
    /**
     * Prefix for Lua snippets that binds the function at _G[-1] to the local J, so each snippet
     * can call it as J(class, class, command, ...).
     */
    private static final String J = "local J = _G[-1] ";

    /**
     * All three events share one timestamp, the down at (x0, y0) and the move and up at (x1, y1),
     * and they go directly to the listener, so view dispatch and touch slop play no part; for
     * example (0, 0) to (30, 40) is a 30 by 40 drag.
     */
    private static void touch(View.OnTouchListener l, View v, float x0, float y0, float x1, float y1) {
        long t = SystemClock.uptimeMillis();
        l.onTouch(v, MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
        l.onTouch(v, MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x1, y1, 0));
        l.onTouch(v, MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x1, y1, 0));
    }

    @Test
    public void logPanelShowsRowsAndItsButtonsDragAndResizeIt() throws Exception {
        // Log.close is wrapped so log_closed is set before the original runs, letting the test
        // tell that the close button went through Lua.
        JApp app = LuaApp.bootWith("local close = Log.close\nfunction Log.close() log_closed = true close() end");
        JUi ui = LuaApp.launch().get();
        // The first create answers true and the second false because the panel already exists;
        // is_set then answers true.
        assertEquals("true false true", LuaApp.eval(app, J + "return tostring(J('JUi', 'JUiLog', 'create')) .. ' ' .. tostring(J('JUi', 'JUiLog', 'create'))"
                + " .. ' ' .. tostring(J('JUi', 'JUiLog', 'is_set'))"));
        // Adds five rows at levels 0 to 4; the accented letter checks that non-ASCII text reaches
        // the row unchanged.
        LuaApp.eval(app, J + "for level = 0, 4 do J('JUi', 'JUiLog', 'add', level, 'line ' .. level .. ' é') end");
        // The main looper is idled so pending work runs before the rows are read.
        LuaApp.idle();
        RecyclerView rows = ui.findViewById(R.id.cycler_log_container);
        assertEquals(5, rows.getAdapter().getItemCount());
        View first = rows.findViewHolderForAdapterPosition(0).itemView;
        TextView level = first.findViewById(R.id.level);
        // Level 0 shows as "E" on its own background colour, and level 4 shows as "V" below.
        assertEquals("E", level.getText().toString());
        assertEquals(0xFFCE5B56, ((ColorDrawable) level.getBackground()).getColor());
        assertEquals("line 0 é", ((TextView) first.findViewById(R.id.msg)).getText().toString());
        // The time has the shape digits, colon, two digits, dot, three digits, for example
        // "12:34.567".
        assertTrue(((TextView) first.findViewById(R.id.time)).getText().toString().matches("\\d+:\\d\\d\\.\\d\\d\\d"));
        assertEquals("V", ((TextView) rows.findViewHolderForAdapterPosition(4).itemView.findViewById(R.id.level)).getText().toString());

        // The panel object is also the OnTouchListener that touch() drives below.
        JUiLog log = (JUiLog) app.jui().log;
        assertEquals("true", LuaApp.eval(app, J + "return J('JUi', 'JUiLog', 'this') ~= nil"));
        // Minimize hides the card and shows the maximize button; clicking that button brings the
        // card back.
        LuaApp.eval(app, J + "J('JUi', 'JUiLog', 'minimize')");
        CardView card = ui.findViewById(R.id.card_log_container);
        assertEquals(View.GONE, card.getVisibility());
        assertEquals(View.VISIBLE, ui.findViewById(R.id.img_log_maximize).getVisibility());
        ui.findViewById(R.id.img_log_maximize).performClick();
        assertEquals(View.VISIBLE, card.getVisibility());

        // Dragging the title bar from (0, 0) to (30, 40) moves the card's margins by the same
        // delta, to 30 and 40.
        touch(log, ui.findViewById(R.id.lnc_log_bar), 0, 0, 30, 40);
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) card.getLayoutParams();
        assertEquals(30, lp.leftMargin);
        assertEquals(40, lp.topMargin);
        // A resize of -5000 in both directions stops at the minimum of pxNoZoom(200) wide and
        // pxNoZoom(100) high.
        touch(log, ui.findViewById(R.id.img_log_resize), 0, 0, -5000, -5000);
        assertEquals(ui.pxNoZoom(200), lp.width);
        assertEquals(ui.pxNoZoom(100), lp.height);
        // A drag far to the right is held so the card, now pxNoZoom(200) wide, stays inside its
        // parent: leftMargin ends at parent width minus card width.
        touch(log, ui.findViewById(R.id.lnc_log_bar), 0, 0, 100000, 100000);
        View root = log.parent;
        assertEquals(root.getWidth() - ui.pxNoZoom(200), lp.leftMargin);

        // Clear empties the adapter; the close button then calls Log.close in Lua, which sets
        // log_closed, and the original close removes the card so is_set answers false.
        ui.findViewById(R.id.img_log_clear).performClick();
        assertEquals(0, rows.getAdapter().getItemCount());
        ui.findViewById(R.id.img_log_close).performClick();
        assertEquals("true false", LuaApp.eval(app, J + "return tostring(log_closed) .. ' ' .. tostring(J('JUi', 'JUiLog', 'is_set'))"));
        assertNull(ui.findViewById(R.id.card_log_container));
    }

    @Test
    public void webPanelCommandsCallbacksAndJsInterface() throws Exception {
        JApp app = LuaApp.bootWith("calls = ''\n"
                + "local close = UiWebView.close\nfunction UiWebView.close() calls = calls .. 'close;' close() end\n"
                + "for _, e in ipairs({'on.page.started', 'on.page.finished', 'on.progress.changed', 'on.received.title'}) do\n"
                + "  UiWebView[e] = function(v) calls = calls .. e .. ':' .. tostring(v) .. ';' end\n"
                + "end\n"
                + "UiWebView['on.console.message'] = function(m, level) calls = calls .. 'console:' .. m .. ';' return true end\n"
                + "UiWebView['on.js.alert'] = function(m) calls = calls .. 'alert:' .. m .. ';' return true end\n"
                + "UiWebView['on.js.confirm'] = function(url, m, r) r.confirm() return true end\n"
                + "UiWebView['on.js.prompt'] = function(url, m, d, r) r.confirm(d .. '!') return true end\n"
                + "UiWebView['should.override.url.loading'] = function(url) return url == 'http://stop/' end\n"
                + "UiWebView['should.intercept.request'] = function(url) return false end\n"
                + "UiWebView['js.interface.call'] = function(s) return 'lua:' .. s end\n");
        JUi ui = LuaApp.launch().get();
        // Before create, visible raises an error naming the missing webview, and status answers
        // false.
        assertTrue(LuaApp.eval(app, J + "local ok, e = pcall(J, 'JUi', 'JUiWebView', 'visible') return e").contains("webview is not created"));
        assertEquals("false", LuaApp.eval(app, J + "return J('JUi', 'JUiWebView', 'status')"));
        // After create and visible, on_webview runs the given function with the WebView and
        // on_cookiemanager with the cookie manager; goback true shows the back button and
        // js_interface true adds the "_App" object.
        LuaApp.eval(app, J + "J('JUi', 'JUiWebView', 'create') J('JUi', 'JUiWebView', 'visible')"
                + " J('JUi', 'JUiWebView', 'on_webview', function(wv) wv.loadUrl('http://127.0.0.1/page') end)"
                + " J('JUi', 'JUiWebView', 'on_cookiemanager', function(cm) cookies = cm ~= nil end)"
                + " J('JUi', 'JUiWebView', 'goback', true) J('JUi', 'JUiWebView', 'js_interface', true)");
        JUiWebView panel = ui.web;
        assertTrue(panel.isShowing());
        assertEquals("true true", LuaApp.eval(app, J + "return tostring(J('JUi', 'JUiWebView', 'status')) .. ' ' .. tostring(cookies)"));
        WebView wv = panel.webview;
        assertEquals("http://127.0.0.1/page", shadowOf(wv).getLastLoadedUrl());
        assertEquals(View.VISIBLE, panel.parent.findViewById(R.id.img_web_goback).getVisibility());

        // The "_App" object is called by reflection as a page would call it; its String goes to
        // Lua's js.interface.call and the Lua answer comes back, accent intact.
        Object js = shadowOf(wv).getJavascriptInterface("_App");
        Method call = js.getClass().getMethod("call", String.class);
        assertEquals("lua:hé", call.invoke(js, "hé"));
        LuaApp.eval(app, J + "J('JUi', 'JUiWebView', 'js_interface', false)");
        assertNull(shadowOf(wv).getJavascriptInterface("_App"));

        android.webkit.WebViewClient client = shadowOf(wv).getWebViewClient();
        android.webkit.WebChromeClient chrome = shadowOf(wv).getWebChromeClient();
        // Before events_flags is set this event records nothing, so calls stays empty.
        client.onPageStarted(wv, "u0", null);
        assertEquals("", LuaApp.eval(app, "return calls"));
        // After these flags are set, every page and chrome event below reaches its Lua handler.
        LuaApp.eval(app, J + "J('JUi', 'JUiWebView', 'events_flags', 2 + 4 + 8 + 0x10 + 0x20 + 0x40 + 0x80 + 0x100 + 0x400 + 0x800)");
        client.onPageStarted(wv, "u1", null);
        client.onPageFinished(wv, "u1");
        chrome.onProgressChanged(wv, 50);
        chrome.onReceivedTitle(wv, "T");
        assertTrue(chrome.onConsoleMessage(new ConsoleMessage("m", "s", 1, ConsoleMessage.MessageLevel.LOG)));
        // a page's alert, confirm and prompt that Lua handles are answered, so the page goes on
        List<JsResult> answered = new ArrayList<>();
        // Each result is built with a receiver that records it, so the list below shows each
        // dialog was answered once and in the order raised.
        JsResult alert = new JsResult(answered::add);
        JsResult confirm = new JsResult(answered::add);
        JsPromptResult prompt = new JsPromptResult(answered::add);
        assertTrue(chrome.onJsAlert(wv, "u1", "a", alert));
        assertTrue(chrome.onJsConfirm(wv, "u1", "ok?", confirm));
        assertTrue(chrome.onJsPrompt(wv, "u1", "name?", "me", prompt));
        assertEquals(List.of(alert, confirm, prompt), answered);
        // confirm() with no argument gives a true result, and the prompt's confirm with "me" plus
        // '!' gives "me!".
        assertTrue(alert.getResult() && confirm.getResult());
        assertEquals("me!", prompt.getStringResult());
        assertEquals("on.page.started:u1;on.page.finished:u1;on.progress.changed:50;on.received.title:T;console:m;alert:a;",
                LuaApp.eval(app, "return calls"));
        assertTrue(client.shouldOverrideUrlLoading(wv, "http://stop/"));
        assertFalse(client.shouldOverrideUrlLoading(wv, "http://go/"));
        // A Lua false still yields a response object, one whose data is null.
        assertNull(client.shouldInterceptRequest(wv, "http://x/").getData());

        // goback false hides the back button, then gone, invisible and visible set the panel's
        // root view to the matching visibility.
        LuaApp.eval(app, J + "J('JUi', 'JUiWebView', 'goback', false) J('JUi', 'JUiWebView', 'gone')");
        assertEquals(View.GONE, panel.parent.findViewById(R.id.img_web_goback).getVisibility());
        assertEquals(View.GONE, panel.parent.getVisibility());
        LuaApp.eval(app, J + "J('JUi', 'JUiWebView', 'invisible')");
        assertEquals(View.INVISIBLE, panel.parent.getVisibility());
        LuaApp.eval(app, J + "J('JUi', 'JUiWebView', 'visible')");
        LuaApp.eval(app, "calls = ''");
        // The close button runs the wrapped UiWebView.close, which records "close;" and calls the
        // original, and the original clears ui.web.
        panel.parent.findViewById(R.id.img_web_close).performClick();
        assertEquals("close;", LuaApp.eval(app, "return calls"));
        assertNull(ui.web);
    }

    @Test
    public void webPanelClosesOnATapOutsideAndDragsAndResizes() throws Exception {
        // Replacing close makes a tap outside only set tapped, so the test can see it without the
        // panel going away.
        JApp app = LuaApp.bootWith("function UiWebView.close() tapped = true end");
        JUi ui = LuaApp.launch().get();
        LuaApp.eval(app, J + "J('JUi', 'JUiWebView', 'create') J('JUi', 'JUiWebView', 'visible')");
        LuaApp.idle();
        JUiWebView panel = ui.web;
        View container = panel.rl_web_container;
        // Dragging the container from (0, 0) to (20, 30) sets its left margin to 20.
        touch(panel, container, 0, 0, 20, 30);
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) container.getLayoutParams();
        assertEquals(20, lp.leftMargin);
        touch(panel, panel.parent.findViewById(R.id.img_web_resize), 0, 0, -5000, -5000);
        assertEquals(ui.pxNoZoom(200), lp.width);
        assertEquals(ui.pxNoZoom(100), lp.height);

        // A down and an up at (1, 1) go to the panel's own onTouchEvent, as a touch outside the
        // container, and that runs UiWebView.close in Lua.
        long t = SystemClock.uptimeMillis();
        panel.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        panel.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 1, 1, 0));
        assertEquals("true", LuaApp.eval(app, "return tapped"));
    }

    /**
     * The spinner is the first ProgressBar in the progress_circle dialog's window.
     */
    private static ProgressBar spinner(JUi ui) {
        return LuaApp.views(ui.progress_circle.getWindow().getDecorView(), ProgressBar.class).get(0);
    }

    @Test
    public void progressSpinnerStates() throws Exception {
        JApp app = LuaApp.bootWith("");
        JUi ui = LuaApp.launch().get();
        ProgressBar bar = spinner(ui);
        View box = (View) bar.getParent();
        // Before any state is set, the spinner's box is GONE.
        assertEquals(View.GONE, box.getVisibility());
        // Expected colour-filter colours for states 1 and 2, in that order.
        int[] expected = {0xFF7F7F7F, 0xFF000000};
        int i = 0;
        for (int state : new int[] {1, 2}) {
            LuaApp.eval(app, J + "J('JUi', 'JUiProgress', " + state + ")");
            assertEquals(View.VISIBLE, box.getVisibility());
            assertEquals(expected[i++], ((android.graphics.PorterDuffColorFilter) bar.getIndeterminateDrawable().getCurrent().getColorFilter()).getColor());
        }
        // State 0 hides the box as INVISIBLE, not as GONE.
        LuaApp.eval(app, J + "J('JUi', 'JUiProgress', 0)");
        assertEquals(View.INVISIBLE, box.getVisibility());
    }

    @Test
    public void browserDialogTabsAndNativeCall() throws Exception {
        // The main looper is captured when the program loads; the bridge handler rejects 'bad'
        // through assert and otherwise reports whether it runs on the main thread.
        JApp app = LuaApp.bootWith("local main = _G[-1]('JApp', 'JApp', 'app').getMainLooper()\n"
                + "Browser['javascript.interface.call'] = function(s) assert(s ~= 'bad', 'bad call') return 'got ' .. s .. ' ' .. tostring(main.isCurrentThread()) end");
        JUi ui = LuaApp.launch().get();
        // show before create raises an error asking for the browser to be created first.
        assertTrue(LuaApp.eval(app, J + "local ok, e = pcall(J, 'JUi', 'JUiBrowser', 'show') return e").contains("create browser first"));
        // A second create does no harm, and three tabs are added, each loading its own URL.
        LuaApp.eval(app, J + "J('JUi', 'JUiBrowser', 'create') J('JUi', 'JUiBrowser', 'create')"
                + " for id = 1, 3 do J('JUi', 'JUiBrowser', 'tab.add', id, function(wv) wv.loadUrl('http://127.0.0.1/' .. id) end) end");
        JUiBrowser browser = ui.browser;
        assertTrue(browser.isShowing());
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, browser.getWindow().getAttributes().width);
        WebView first = (WebView) browser.rl_web.getChildAt(0);
        assertEquals("http://127.0.0.1/1", shadowOf(first).getLastLoadedUrl());
        assertEquals(2, browser.ll_tabs.getChildCount());
        assertEquals(View.VISIBLE, browser.hs_tabs.getVisibility());
        LuaApp.idle();
        // After layout the web area has height and ends at or above the top of the tab strip.
        assertTrue(browser.rl_web.getHeight() > 0 && browser.rl_web.getBottom() <= browser.hs_tabs.getTop());

        // Enabling tab 3 puts its WebView at index 0 of the web area, the one showing URL /3.
        LuaApp.eval(app, J + "J('JUi', 'JUiBrowser', 'tab.enable', 3)");
        assertEquals("http://127.0.0.1/3", shadowOf((WebView) browser.rl_web.getChildAt(0)).getLastLoadedUrl());
        assertEquals(2, browser.ll_tabs.getChildCount());
        // Closing tab 2 leaves one child in the tab strip.
        LuaApp.eval(app, J + "J('JUi', 'JUiBrowser', 'tab.close', 2)");
        assertEquals(1, browser.ll_tabs.getChildCount());

        // A failed Lua call, here the assert on 'bad', makes the bridge return null instead of
        // throwing into the page.
        Object bridge = shadowOf(first).getJavascriptInterface("__native");
        java.lang.reflect.Method call = bridge.getClass().getMethod("call", String.class);
        assertNull(call.invoke(bridge, "bad"));
        // a page calls on a WebView thread, and Lua answers on the main thread
        assertEquals("got x true", LuaApp.offMain(() -> call.invoke(bridge, "x")));

        // hide and show toggle the dialog; close dismisses it and clears ui.browser.
        LuaApp.eval(app, J + "J('JUi', 'JUiBrowser', 'hide')");
        assertFalse(browser.isShowing());
        LuaApp.eval(app, J + "J('JUi', 'JUiBrowser', 'show')");
        assertTrue(browser.isShowing());
        LuaApp.eval(app, J + "J('JUi', 'JUiBrowser', 'close')");
        assertFalse(browser.isShowing());
        assertNull(ui.browser);

        // A browser created and closed at once must not stay showing; every JUiBrowser ever shown
        // is checked, the earlier one included.
        LuaApp.eval(app, J + "J('JUi', 'JUiBrowser', 'create') J('JUi', 'JUiBrowser', 'close')");
        for (Dialog d : ShadowDialog.getShownDialogs()) if (d instanceof JUiBrowser) assertFalse(d.isShowing());
    }
}
