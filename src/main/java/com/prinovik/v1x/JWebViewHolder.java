/*
 * Puts a WebView into a list item's view holder and reports its events to Lua as "UiContainer"
 * "on_item_event" calls. pre_call pushes the dispatcher and six arguments, including the container
 * id, the item id and 8192. The caller then adds a table with event, webView and maybe url fields,
 * for seven arguments in all. Binding resumes the WebView and sends "bind", URL loading asks Lua
 * whether to override, and recycling clears the page and pauses the view.
 */
package com.prinovik.v1x;

import android.content.Context;
import android.net.http.SslError;
import android.os.Build;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;


import org.garmera.Lua;

public class  JWebViewHolder {
    /*
        For Web_View UiAdapter
     */
    private class Wv_view_client extends WebViewClient
    {
        final JUi ui;
        public Wv_view_client(JUi ui){
            this.ui = ui;
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // Every SSL error stops that load.
            handler.cancel();
        }

        @Override
        public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
            // The Lua decision comes back as an int: 1 means override, 0 means load, and -1 means
            // use the default WebViewClient behaviour.
            int b =  ui.run_on_ui_thread_wait_result(
                new JUi.Supplier<Integer>() {
                    @Override
                    public Integer get() {

                        int event = pre_call();
                        // The event count is 0 when the holder has no item; nothing is pushed
                        // then, and the result is -1.
                        boolean b = true;
                        long L = vh.ui.app.L;
                        if (event > 0) {
                            Lua.newtable(L);
                            Lua.pushstring(L, "should.override.url.loading");
                            Lua.setfield(L, -2, "event");
                            Lua.pushjavaobject(L ,view);
                            Lua.setfield(L, -2, "webView");
                            Lua.pushstring(L, url);
                            Lua.setfield(L, -2, "url");
                            // Six values from pre_call plus the event table make seven arguments.
                            if (vh.ui.app.pcall(7, 1)) {
                                if (Lua.isboolean(L, -1)) {
                                    b = Lua.toboolean(L, -1);
                                    Lua.pop(L, 1);
                                    return b ? 1 : 0;
                                }
                                Lua.pop(L, 1);
                            }

                        }
                        return -1;
                    }
                });
            if(b==-1) {
                return super.shouldOverrideUrlLoading(view, url);
            }
            return  b==1;
        }

    }


    /**
     * Pushes the dispatcher followed by "UiContainer", "on_item_event", container id, item id,
     * 8192 and 0. It returns that argument count, or 0 without pushing when vh.item is null.
     */
    private int pre_call() {

        if(vh.item == null)
        {

            return 0;
        }
        long L = vh.ui.app.L;
        Lua.rawgeti(L , Lua.GLOBALSINDEX, JApp.APP_G_L_FN_IDX);
        Lua.pushstring(L , "UiContainer");
        Lua.pushstring(L, "on_item_event");
        Lua.pushinteger(L , vh.item.ui_container.id);
        Lua.pushinteger(L , vh.item.id);
        Lua.pushinteger(L , 8192);
        Lua.pushinteger(L , 0);
        return 6;
    }

    private JUiWebViewH web;
    final  JUiViewHolder vh;

    public JWebViewHolder(JUiViewHolder vh)
    {
        this.vh = vh;

        // Each holder owns one WebView, 300 px high and as wide as its parent, added to the
        // holder's root layout.
        web = new JUiWebViewH(vh.ui);

        web.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                vh.ui.px(300f)));

        web.setWebViewClient(new Wv_view_client(vh.ui));

        vh.ll_root.addView(web);

        // Mixed-content mode exists from Lollipop on; older versions keep their default.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            web.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
    }

    /**
     * Timers and the view are resumed only when an item is present. Lua then gets the WebView in
     * the "bind" table so it can load content.
     */
    public void onBindViewHolder(JUiItem item) {

        long L = vh.ui.app.L ;
        int event = pre_call();
        if(event>0) {
            web.resumeTimers();
            web.onResume();
            Lua.newtable(L);
            Lua.pushstring(L, "bind");
            Lua.setfield(L, -2, "event");
            Lua.pushjavaobject(L ,web);
            Lua.setfield(L, -2, "webView");
            vh.ui.app.pcall(7, 0);

        }

    }

    /**
     * Loads about:blank and pauses the view and its timers. The next bind resumes them.
     */
    public void onViewRecycled() {

        web.clearHistory();
        web.clearCache(true);
        web.loadUrl("about:blank");
        web.onPause();
        web.removeAllViews();
        web.destroyDrawingCache();
        web.pauseTimers();
        web.clearSslPreferences();
    }


    /**
     * Asks the parent not to intercept touches, so drags inside the page scroll the web content
     * and not an enclosing scrolling container.
     */
    class JUiWebViewH extends WebView {
        public JUiWebViewH(Context con) {
            super(con);
        }

        @Override
        public boolean onTouchEvent(MotionEvent ev) {
            // PREVENT PARENT ScrollView From Interception
            // Disallow the touch request for parent scroll on touch of child view
            this.getParent().requestDisallowInterceptTouchEvent(true);
            return super.onTouchEvent(ev);
        }
    }

}
