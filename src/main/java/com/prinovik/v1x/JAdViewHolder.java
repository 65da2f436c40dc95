/*
 * Puts one banner or medium-rectangle ad into a list row's root layout, choosing the network and
 * size from the item's layout type. It then reports that network's callbacks to Lua. AppLovin
 * views are added and loaded immediately. AdColony views are added only when onRequestFilled
 * delivers them. Each reported callback goes through call, which invokes the Lua dispatcher in
 * global slot APP_G_L_FN_IDX with UiContainer.on_item_event arguments, but only when the bound
 * item has opted in.
 */
package com.prinovik.v1x;

import android.graphics.Color;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.adcolony.sdk.AdColony;
import com.adcolony.sdk.AdColonyAdSize;
import com.adcolony.sdk.AdColonyAdView;
import com.adcolony.sdk.AdColonyAdViewListener;
import com.adcolony.sdk.AdColonyZone;
import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdViewAdListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.ads.MaxAdView;

import org.garmera.Lua;

public class JAdViewHolder extends AdColonyAdViewListener implements MaxAdViewAdListener {
    /**
     * Supplies the activity (vh.ui), the container ll_root that receives the ad view, and the
     * bound item that call reads.
     */
    final JUiViewHolder vh;
    /**
     * Set on the first bind and never cleared here, so later binds of this holder return early
     * instead of adding a second ad view.
     */
    boolean status = false;

    public JAdViewHolder(JUiViewHolder vh) {
        this.vh = vh;
    }

    public void onBindViewHolder(JUiItem item) {
        if(status) return;
        status = true;

        // text_top holds the ad unit or zone id handed to the network.
        String id = item.text_top;
        // Types 11 and 12 use AppLovin, with 12 giving an MREC and 11 a banner; 13 and 14 use
        // AdColony.
        if (item.layout_type == 11 || item.layout_type == 12) {
            MaxAdView adView;
            if (item.layout_type == 12) {
                adView = new MaxAdView(id, MaxAdFormat.MREC, vh.ui);
            } else {
                adView = new MaxAdView(id, MaxAdFormat.BANNER, vh.ui);
            }
            adView.setBackgroundColor(Color.TRANSPARENT);
            adView.setListener(this);

            // The view is attached full width before loading starts, then refreshes itself after
            // the first loadAd.
            vh.ll_root.addView(adView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            adView.loadAd();
            adView.startAutoRefresh();
            adView.setFocusable(true);
            adView.setClickable(true);
        } else if (item.layout_type == 13 || item.layout_type == 14) {
            // AdColony answers asynchronously through onRequestFilled or onRequestNotFilled below;
            // 14 requests a medium rectangle and 13 a banner.
            AdColony.requestAdView(id, this, item.layout_type == 14 ? AdColonyAdSize.MEDIUM_RECTANGLE : AdColonyAdSize.BANNER);
        } else if (item.layout_type == 15) {
        }
    }

    //region applovin
    @Override
    public void onAdLoaded(final MaxAd ad) {
        // Only load, click and the two failure callbacks reach Lua; display, hide, expand and
        // collapse are ignored.
        call("applovin.loaded");
    }

    @Override
    public void onAdClicked(final MaxAd ad) {
        call("applovin.clicked");
    }

    @Override
    public void onAdLoadFailed(final String adUnitId, final MaxError error) {
        call("applovin.load_failed");
    }

    @Override
    public void onAdDisplayFailed(final MaxAd ad, final MaxError error) {
        call("applovin.display_failed");
    }

    @Override
    public void onAdDisplayed(final MaxAd ad) {
    }

    @Override
    public void onAdHidden(final MaxAd ad) {
    }

    @Override
    public void onAdExpanded(final MaxAd ad) {
    }

    @Override
    public void onAdCollapsed(final MaxAd ad) {
    }
    //endregion

    //region adcolony
    @Override
    public void onRequestFilled(AdColonyAdView adView) {
        // The delivered view is attached at its own wrap size, unlike the full-width AppLovin
        // view.
        adView.setFocusable(true);
        adView.setClickable(true);
        adView.setBackgroundColor(Color.TRANSPARENT);
        vh.ll_root.addView(adView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        call("adcolony.filled");
    }

    @Override
    public void onRequestNotFilled(AdColonyZone zone) {
        // Each AdColony callback reports to Lua first, then lets the base listener run.
        call("adcolony.not_filled");
        super.onRequestNotFilled(zone);
    }

    @Override
    public void onClicked(AdColonyAdView ad) {
        call("adcolony.clicked");
        super.onClicked(ad);
    }

    @Override
    public void onOpened(AdColonyAdView ad) {
        call("adcolony.opened");
        super.onOpened(ad);
    }

    @Override
    public void onShow(AdColonyAdView ad) {
        call("adcolony.show");
        super.onShow(ad);
    }

    @Override
    public void onClosed(AdColonyAdView ad) {
        call("adcolony.closed");
        super.onClosed(ad);
    }

    @Override
    public void onLeftApplication(AdColonyAdView ad) {
        call("adcolony.left_application");
        super.onLeftApplication(ad);
    }
    //endregion

    private void call(String event) {
        // Events are dropped when no item is bound, when the item has not opted in, or when no
        // application object holds a Lua state.
        if (vh.item == null) {
            return;
        }
        // Only items whose event_flags include bit 0x800 receive ad events; the same value, 2048,
        // is sent below as the event code.
        if ((vh.item.event_flags & 0x800) == 0) {
            return;
        }
        if (vh.ui.app == null) {
            return;
        }
        long L = vh.ui.app.L;
        // Pushes the dispatcher, then eight arguments: "UiContainer", "on_item_event", the
        // container id, the item id, 2048, 0, false and the event name. That is why pcall is given
        // 8.
        Lua.rawgeti(L, Lua.GLOBALSINDEX, JApp.APP_G_L_FN_IDX);
        Lua.pushstring(L, "UiContainer");
        Lua.pushstring(L, "on_item_event");
        Lua.pushinteger(L, vh.item.ui_container.id);
        Lua.pushinteger(L, vh.item.id);
        Lua.pushinteger(L, 2048);
        Lua.pushinteger(L, 0);
        Lua.pushboolean(L, false);
        Lua.pushstring(L, event);
        vh.ui.app.pcall(8, 0);
    }

    public void onViewRecycled() {
    }
}
