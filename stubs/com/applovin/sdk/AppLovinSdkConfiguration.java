/* Stand-in for the AppLovin SDK (ad service, not rebuilt here): only the members the app calls. */
package com.applovin.sdk;

public class AppLovinSdkConfiguration {
    public boolean isTestModeEnabled() {
        return true;
    }
}
