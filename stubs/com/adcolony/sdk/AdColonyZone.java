/* Stand-in for the AdColony SDK (ad service, not rebuilt here): only the members the app calls. */
package com.adcolony.sdk;

public class AdColonyZone {
    private final String zoneId;

    AdColonyZone(String zoneId) {
        this.zoneId = zoneId;
    }

    public String getZoneID() {
        return zoneId;
    }
}
