/* Stand-in for the AdColony SDK (ad service, not rebuilt here): only the members the app calls. */
package com.adcolony.sdk;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

public class AdColonyInterstitial {
    private final Context context;
    private final AdColonyInterstitialListener listener;

    AdColonyInterstitial(Context context, AdColonyInterstitialListener listener) {
        this.context = context;
        this.listener = listener;
    }

    /** Opens the placeholder ad in a dialog and reports it opened. */
    public boolean show() {
        Dialog dialog = new Dialog(context);
        TextView view = new TextView(context);
        view.setText("Ad");
        view.setGravity(Gravity.CENTER);
        view.setTextColor(Color.WHITE);
        view.setBackgroundColor(Color.rgb(0x43, 0xa0, 0x47));
        dialog.setContentView(view);
        dialog.show();
        listener.onOpened(this);
        return true;
    }
}
