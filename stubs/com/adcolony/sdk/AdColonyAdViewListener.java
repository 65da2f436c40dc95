/* Stand-in for the AdColony SDK (ad service, not rebuilt here): only the members the app calls. */
package com.adcolony.sdk;

public abstract class AdColonyAdViewListener {
    public abstract void onRequestFilled(AdColonyAdView ad);

    public void onRequestNotFilled(AdColonyZone zone) {
    }

    public void onClicked(AdColonyAdView ad) {
    }

    public void onOpened(AdColonyAdView ad) {
    }

    public void onShow(AdColonyAdView ad) {
    }

    public void onClosed(AdColonyAdView ad) {
    }

    public void onLeftApplication(AdColonyAdView ad) {
    }
}
