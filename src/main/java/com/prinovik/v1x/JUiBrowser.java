/*
 * Shows web pages in a full-screen dialog whose tabs are driven from Lua. run() dispatches on an
 * operation name to create, switch and close WebViews, and call() lets page JavaScript reach back
 * into Lua through the same app function. The webs list tracks every open tab by its Lua id. At
 * most one WebView sits in rl_web as the visible page, and the rest are children of ll_tabs inside
 * the bottom strip hs_tabs. Tabs are found in webs by Lua id and in the layouts by Android view
 * id, which are separate numbers.
 */
package com.prinovik.v1x;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatDialog;

import java.util.ArrayList;

import org.garmera.Lua;

public class JUiBrowser extends AppCompatDialog implements Lua.Function{

    /**
     * Owning UI activity: it is the Context for every view built here and gives access to the
     * app's Lua state.
     */
    final JUi ui;
    LinearLayout ll_tabs;
    HorizontalScrollView hs_tabs;
    RelativeLayout rl_web;

    /**
     * Pairs a tab's WebView with the integer id Lua gave it in tab.add; that id, not the view id,
     * is what tab.enable and tab.close receive.
     */
    class JWeb {
        WebView wv;
        int id;
    }

    final ArrayList<JWeb> webs;

    public JUiBrowser(JUi ui)
    {
        super(ui);
        this.ui = ui;
        // Must come before create_view() calls setContentView, since Android rejects window
        // feature requests once content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        webs = new ArrayList<JWeb>();

        create_view();

        // Makes the dialog window fill the screen rather than wrap its content.
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    private void create_view()
    {
        RelativeLayout rl = new RelativeLayout(ui);
        rl.setBackgroundColor(Color.WHITE);
        rl.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // WebView
        rl_web = new RelativeLayout(ui);
        rl_web.setId(ViewIdGenerator.generateViewId());
        rl_web.setBackgroundColor(Color.RED);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        rl.addView(rl_web, lp);

        // Tabs - Segments
        hs_tabs = new HorizontalScrollView(ui);
        hs_tabs.setBackgroundColor(Color.BLUE);

        // hs_tabs needs its id set before the ABOVE rule below reads it.
        hs_tabs.setId(ViewIdGenerator.generateViewId());
        RelativeLayout.LayoutParams lp_tabs = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ui.pxNoZoom(60.0));
        lp_tabs.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

        // Added to rl_web's own params object, so the page area ends above the tab strip instead
        // of running under it.
        lp.addRule(RelativeLayout.ABOVE, hs_tabs.getId());

        rl.addView(hs_tabs, lp_tabs);

        ll_tabs = new LinearLayout(ui);
        ll_tabs.setOrientation(LinearLayout.HORIZONTAL);
        hs_tabs.addView(ll_tabs, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Hidden until a second tab is added; each tab operation shows it when a view enters
        // ll_tabs and hides it when ll_tabs empties.
        hs_tabs.setVisibility(View.GONE);

        setContentView(rl);
    }

    /**
     * Linear scan of webs by Lua id; returns the list index, or -1 when no tab has that id.
     */
    private int find_web(int id)
    {
        for(int i = 0; i < webs.size(); ++i)
            if(webs.get(i).id == id) return i;
        return -1;
    }

    /**
     * Returns the position of the ll_tabs child with the given view id, or -1 when that view is
     * not in the strip, as for the tab shown in rl_web.
     */
    private int find_view_in_tabs(int id)
    {
        for(int i = 0; i < ll_tabs.getChildCount(); ++i)
            if(ll_tabs.getChildAt(i).getId() == id) return i;
        return -1;
    }

    /**
     * Empties both layouts before destroying each WebView, so every view is detached from its
     * parent when destroyed, then dismisses the dialog and drops the layout fields.
     */
    public void close()
    {
        ll_tabs.removeAllViews();
        rl_web.removeAllViews();
        while(webs.size() > 0)
        {
            JWeb web = webs.remove(0);
            web.wv.destroy();
        }
        dismiss();
        ll_tabs = null;
        rl_web = null;
    }

    @JavascriptInterface
    public String call(final String s)
    {
        // JavaScript calls come on a WebView thread, so the Lua call runs on the UI thread and
        // this thread waits for its result.
        return ui.run_on_ui_thread_wait_result(() -> {
            // Pushes the app's central Lua function, then the arguments "Browser",
            // "javascript.interface.call" and the page's string; pcall(3, 1) asks for exactly one
            // result.
            Lua.rawgeti(ui.app.L, Lua.GLOBALSINDEX, JApp.APP_G_L_FN_IDX);
            Lua.pushstring(ui.app.L, "Browser");
            Lua.pushstring(ui.app.L, "javascript.interface.call");
            Lua.pushstring(ui.app.L, s);
            // After a failed call the error is already logged and popped, so the page gets null.
            if (!ui.app.pcall(3, 1))
                return null;
            // The result is read as a string and then popped, so the Lua stack ends as it was
            // before the call.
            String s_result = Lua.tostring(ui.app.L, -1);
            Lua.pop(ui.app.L, 1);
            return s_result;
        });
    }

    @Override
    public int run(long L) throws Exception {
        // Stack slot 3 holds the operation name and slots 4 and 5 its arguments; every handled op
        // returns 0, pushing no results back to Lua.
        String op = Lua.tostring(L, 3);
        if(op.equals("show"))
        {
            show();
            return 0;
        }
        if(op.equals("hide"))
        {
            hide();
            return 0;
        }
        if(op.equals("tab.add"))
        {
            int id = Lua.tointeger(L, 4);
            JWeb web = new JWeb();
            web.id = id;
            WebView wv = new WebView(ui);
            web.wv = wv;
            web.wv.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            wv.setId(ViewIdGenerator.generateViewId());

            // Calls the Lua function in slot 5 with the new WebView as its only argument so Lua
            // can set it up; the tab is added whether or not that call succeeds.
            Lua.pushvalue(L, 5);
            Lua.pushjavavalue(L, wv);

            ui.app.pcall(1, 0);
            Lua.gc(L, Lua.GCCOLLECT, 0);
            webs.add(web);
            // The first tab, or any tab added while the main area is empty, becomes the visible
            // page; later tabs go to the end of the strip, which is then shown.
            if(rl_web.getChildCount() == 0) {
                rl_web.addView(web.wv);
            }
            else {
                ll_tabs.addView(web.wv);
                hs_tabs.setVisibility(View.VISIBLE);
            }

            // Each tab exposes this dialog to its page as __native, so page scripts reach call();
            // this and the client are set only after the Lua callback has run.
            wv.addJavascriptInterface(this, "__native");
            wv.setWebViewClient(new Wv_client());

            return 0;
        }
        // Brings a strip tab into the main area and moves the page shown there to the end of the
        // strip: with A shown and strip [B, C], enabling C gives strip [B, A] and shows C. An
        // unknown id, or a tab already shown, changes nothing.
        if(op.equals("tab.enable"))
        {
            int id = Lua.tointeger(L, 4);
            int web_idx = find_web(id);
            if(web_idx > -1) {
                JWeb web = webs.get(web_idx);
                int view_idx = find_view_in_tabs(web.wv.getId());
                if(view_idx > -1)
                {
                    ll_tabs.removeViewAt(view_idx);
                    // The strip may be hidden here and shown again just below once the old main
                    // page moves into it.
                    if(ll_tabs.getChildCount() == 0) hs_tabs.setVisibility(View.GONE);

                    if(rl_web.getChildCount() > 0)
                    {
                        View wv = rl_web.getChildAt(0);
                        rl_web.removeViewAt(0);
                        ll_tabs.addView(wv);
                        hs_tabs.setVisibility(View.VISIBLE);
                    }

                    rl_web.addView(web.wv);
                }
            }
            return 0;
        }
        // Removes the tab from webs, detaches its view from wherever it sits, then destroys it.
        // Closing the shown tab leaves the main area empty with no strip tab moved up, so the next
        // tab.add fills it.
        if(op.equals("tab.close"))
        {
            int id = Lua.tointeger(L, 4);
            int web_idx = find_web(id);
            if(web_idx > -1)
            {
                JWeb web = webs.remove(web_idx);
                if(rl_web.getChildCount() > 0 && rl_web.getChildAt(0).getId() == web.wv.getId()) rl_web.removeViewAt(0);
                else {
                    int view_idx = find_view_in_tabs(web.wv.getId());
                    if(view_idx > -1) ll_tabs.removeViewAt(view_idx);
                    if(ll_tabs.getChildCount() == 0) hs_tabs.setVisibility(View.GONE);
                }
                web.wv.destroy();
            }

            return 0;
        }
        // Any other operation name ends in the app's not_imp exception.
        throw ui.app.not_imp;
    }

    /**
     * Each override only defers to WebViewClient's default behaviour, so pages load as they would
     * with a plain client.
     */
    private class Wv_client extends WebViewClient {
        @Override
        public void onLoadResource(WebView view, String url) {
            super.onLoadResource(view, url);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            return super.shouldInterceptRequest(view, request);
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return super.shouldOverrideUrlLoading(view, url);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return super.shouldOverrideUrlLoading(view, request);
        }
    }

}
