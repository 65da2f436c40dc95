/* Stand-in for the AppLovin SDK (ad service, not rebuilt here): only the members the app calls. */
package com.applovin.mediation;

public interface MaxError {
    String getMessage();
}
