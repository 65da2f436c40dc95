/*
 * Connects a Lua script to two ad SDKs, AppLovin MAX and AdColony. Calls from the script go
 * through run, which reads a service name and an action from the Lua stack and calls the matching
 * SDK method. SDK events go the other way: each listener callback fetches the script function
 * stored at JApp.APP_G_L_FN_IDX, pushes "UiAds", the service name, an event name and usually one
 * detail, and calls it through ui.app.pcall expecting no results. Every callback returns without
 * doing anything while ui.app is null. The AppLovin interstitial must be created with
 * "interstitial.initialize" before load, is_ready or show are used.
 */
package com.prinovik.v1x;

import com.adcolony.sdk.AdColony;
import com.adcolony.sdk.AdColonyAppOptions;
import com.adcolony.sdk.AdColonyInterstitial;
import com.adcolony.sdk.AdColonyInterstitialListener;
import com.adcolony.sdk.AdColonyZone;
import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.ads.MaxInterstitialAd;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkConfiguration;

import org.garmera.Lua;

/**
 * One instance acts as the AdColony interstitial listener, the AppLovin ad and SDK-initialization
 * listener, and the function the script calls, so all events come back to the same object.
 */
public class JUiAds extends AdColonyInterstitialListener implements Lua.Function, MaxAdListener, AppLovinSdk.SdkInitializationListener
{
    private final JUi ui;
    // applovin
    private MaxInterstitialAd applovin_interstitialAd;
    
    public JUiAds(JUi ui)
    {
        this.ui = ui;
    }
    
    @Override
    public void onAdLoaded(final MaxAd ad)
    {
        if (ui.app == null) {
            return;
        }
        long L = ui.app.L;
        // The stack ends up holding the function, "UiAds", "applovin", the event name and the ad
        // unit id, which is why pcall is told there are 4 arguments.
        Lua.rawgeti(L, Lua.GLOBALSINDEX, JApp.APP_G_L_FN_IDX);
        Lua.pushstring(L, "UiAds");
        Lua.pushstring(L, "applovin");
        Lua.pushstring(L, "interstitial.loaded");
        Lua.pushstring(L, ad.getAdUnitId());
        ui.app.pcall(4, 0);
        // The ad is shown as soon as it loads, after the script has been notified, so a
        // script-issued "interstitial.load" leads straight to display when the ad is ready.
        if (applovin_interstitialAd.isReady()) {
            applovin_interstitialAd.showAd();
        }
    }

    @Override
    public void onAdDisplayed(final MaxAd ad)
    {
        if (ui.app == null) {
            return;
        }
        long L = ui.app.L;
        Lua.rawgeti(L, Lua.GLOBALSINDEX, JApp.APP_G_L_FN_IDX);
        Lua.pushstring(L, "UiAds");
        Lua.pushstring(L, "applovin");
        Lua.pushstring(L, "interstitial.displayed");
        Lua.pushstring(L, ad.getAdUnitId());
        ui.app.pcall(4, 0);
    }

    @Override
    public void onAdHidden(final MaxAd ad)
    {
        if (ui.app == null) {
            return;
        }
        long L = ui.app.L;
        Lua.rawgeti(L, Lua.GLOBALSINDEX, JApp.APP_G_L_FN_IDX);
        Lua.pushstring(L, "UiAds");
        Lua.pushstring(L, "applovin");
        Lua.pushstring(L, "interstitial.hidden");
        Lua.pushstring(L, ad.getAdUnitId());
        ui.app.pcall(4, 0);
    }

    @Override
    public void onAdClicked(final MaxAd ad)
    {
        if (ui.app == null) {
            return;
        }
        long L = ui.app.L;
        Lua.rawgeti(L, Lua.GLOBALSINDEX, JApp.APP_G_L_FN_IDX);
        Lua.pushstring(L, "UiAds");
        Lua.pushstring(L, "applovin");
        Lua.pushstring(L, "interstitial.clicked");
        Lua.pushstring(L, ad.getAdUnitId());
        ui.app.pcall(4, 0);
    }

    @Override
    public void onAdLoadFailed(final String adUnitId, final MaxError error)
    {
        if (ui.app == null) {
            return;
        }
        long L = ui.app.L;
        Lua.rawgeti(L, Lua.GLOBALSINDEX, JApp.APP_G_L_FN_IDX);
        Lua.pushstring(L, "UiAds");
        Lua.pushstring(L, "applovin");
        Lua.pushstring(L, "interstitial.load_failed");
        // No MaxAd exists on a load failure, so the fourth argument is the error message rather
        // than an ad unit id.
        Lua.pushstring(L, error.getMessage());
        ui.app.pcall(4, 0);
    }

    @Override
    public void onAdDisplayFailed(final MaxAd ad, final MaxError error)
    {
        if (ui.app == null) {
            return;
        }
        long L = ui.app.L;
        Lua.rawgeti(L, Lua.GLOBALSINDEX, JApp.APP_G_L_FN_IDX);
        Lua.pushstring(L, "UiAds");
        Lua.pushstring(L, "applovin");
        Lua.pushstring(L, "interstitial.display_failed");
        Lua.pushstring(L, error.getMessage());
        ui.app.pcall(4, 0);
    }
    
    private void applovin_lib_initialize(String mediation_provider)
    {
        // The mediation provider is set on the shared SDK instance before initialization starts;
        // completion is reported to onSdkInitialized on this object.
        AppLovinSdk.getInstance(ui).setMediationProvider(mediation_provider);
        AppLovinSdk.initializeSdk(ui, this);
    }
    
    private void applovin_interstitial_initialize(String adUnitId)
    {
        // Repeated calls keep the first interstitial, so a later call with a different ad unit id
        // is ignored.
        if (applovin_interstitialAd != null) {
            return;
        }
        applovin_interstitialAd = new MaxInterstitialAd(adUnitId, ui);
        applovin_interstitialAd.setListener(this);
    }
    
    // adcolony
    private boolean adcolony_lib_initialize(String appId) {
        // Keeps the screen on, marks the app as not child-directed and flags the GDPR framework as
        // required; whatever configure returns is passed back to the script as a boolean.
        final AdColonyAppOptions options = new AdColonyAppOptions()
            .setKeepScreenOn(true)
            .setIsChildDirectedApp(false)
            .setPrivacyFrameworkRequired(AdColonyAppOptions.GDPR, true);
        return AdColony.configure(ui, options, appId);
    }
    
    private boolean adcolony_interstitial_request(String zone_id) {
        // The returned boolean only reports whether the request was accepted; whether it was
        // filled arrives later through onRequestFilled or onRequestNotFilled.
        return AdColony.requestInterstitial(zone_id, this);
    }

    @Override
    public int run(long L) throws Exception
    {
        // Stack slot 3 holds the service, slot 4 the action and slot 5 its argument. The int
        // returned is the number of values pushed for the script.
        String adService = Lua.tostring(L, 3);
        // "any" answers true without touching either SDK.
        if (adService.equals("any")) {
            Lua.pushboolean(L, true);
            return 1;
        }
        if (adService.equals("applovin")) {
            String action = Lua.tostring(L, 4);
            if (action.equals("lib.initialize")) {
                applovin_lib_initialize(Lua.tostring(L, 5));
                return 0;
            }
            if (action.equals("interstitial.initialize")) {
                applovin_interstitial_initialize(Lua.tostring(L, 5));
                return 0;
            }
            if (action.equals("interstitial.load")) {
                // Requires an earlier "interstitial.initialize"; the field is used here without a
                // null check.
                applovin_interstitialAd.loadAd();
                return 0;
            }
            if (action.equals("interstitial.is_ready")) {
                Lua.pushboolean(L, applovin_interstitialAd.isReady());
                return 1;
            }
            if (action.equals("interstitial.show")) {
                applovin_interstitialAd.showAd();
                return 0;
            }
        }
        if (adService.equals("adcolony")) {
            String action = Lua.tostring(L, 4);
            if (action.equals("lib.initialize")) {
                Lua.pushboolean(L, adcolony_lib_initialize(Lua.tostring(L, 5)));
                return 1;
            }
            if (action.equals("interstitial.request")) {
                Lua.pushboolean(L, adcolony_interstitial_request(Lua.tostring(L, 5)));
                return 1;
            }
        }
        // Any service or action not matched above ends up here, including a known service with an
        // unknown action.
        throw ui.app.not_imp;
    }

    @Override
    public void onSdkInitialized(final AppLovinSdkConfiguration configuration)
    {
        if (ui.app == null) {
            return;
        }
        long L = ui.app.L;
        Lua.rawgeti(L, Lua.GLOBALSINDEX, JApp.APP_G_L_FN_IDX);
        Lua.pushstring(L, "UiAds");
        Lua.pushstring(L, "applovin");
        Lua.pushstring(L, "lib.initialized");
        // The event detail here is a boolean, the SDK's test-mode flag, instead of a string.
        Lua.pushboolean(L, configuration.isTestModeEnabled());
        ui.app.pcall(4, 0);
    }
    
    @Override
    public void onRequestFilled(AdColonyInterstitial ad) {
        if (ui.app == null) {
            return;
        }
        long L = ui.app.L;
        Lua.rawgeti(L, Lua.GLOBALSINDEX, JApp.APP_G_L_FN_IDX);
        Lua.pushstring(L, "UiAds");
        Lua.pushstring(L, "adcolony");
        Lua.pushstring(L, "interstitial.filled");
        // AdColony events send no detail, so only three arguments follow the function.
        ui.app.pcall(3, 0);
        // A filled interstitial is shown right after the script has been notified.
        ad.show();
    }
    
    @Override
    public void onClicked(AdColonyInterstitial ad) {
        if (ui.app == null) {
            return;
        }
        long L = ui.app.L;
        Lua.rawgeti(L, Lua.GLOBALSINDEX, JApp.APP_G_L_FN_IDX);
        Lua.pushstring(L, "UiAds");
        Lua.pushstring(L, "adcolony");
        Lua.pushstring(L, "interstitial.clicked");
        ui.app.pcall(3, 0);
        // The script is notified before the default listener behaviour from the superclass runs.
        super.onClicked(ad);
    }
    
    @Override
    public void onOpened(AdColonyInterstitial ad) {
        if (ui.app == null) {
            return;
        }
        long L = ui.app.L;
        Lua.rawgeti(L, Lua.GLOBALSINDEX, JApp.APP_G_L_FN_IDX);
        Lua.pushstring(L, "UiAds");
        Lua.pushstring(L, "adcolony");
        Lua.pushstring(L, "interstitial.opened");
        ui.app.pcall(3, 0);
        super.onOpened(ad);
    }
    
    @Override
    public void onRequestNotFilled(AdColonyZone zone) {
        if (ui.app == null) {
            return;
        }
        long L = ui.app.L;
        Lua.rawgeti(L, Lua.GLOBALSINDEX, JApp.APP_G_L_FN_IDX);
        Lua.pushstring(L, "UiAds");
        Lua.pushstring(L, "adcolony");
        Lua.pushstring(L, "interstitial.not_filled");
        ui.app.pcall(3, 0);
        super.onRequestNotFilled(zone);
    }
}
