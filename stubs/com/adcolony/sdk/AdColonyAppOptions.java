/* Stand-in for the AdColony SDK (ad service, not rebuilt here): only the members the app calls. */
package com.adcolony.sdk;

public class AdColonyAppOptions {
    public static final String GDPR = "GDPR";
    boolean keepScreenOn;
    boolean childDirected;
    boolean gdprRequired;

    public AdColonyAppOptions setKeepScreenOn(boolean keepScreenOn) {
        this.keepScreenOn = keepScreenOn;
        return this;
    }

    public AdColonyAppOptions setIsChildDirectedApp(boolean childDirected) {
        this.childDirected = childDirected;
        return this;
    }

    public AdColonyAppOptions setPrivacyFrameworkRequired(String framework, boolean required) {
        if (GDPR.equals(framework)) gdprRequired = required;
        return this;
    }
}
