/* Stand-in for the AdColony SDK (ad service, not rebuilt here): only the members the app calls. */
package com.adcolony.sdk;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

/** A filled banner: a solid box of the requested size that reads "Ad". */
public class AdColonyAdView extends FrameLayout {
    AdColonyAdView(Context context, AdColonyAdSize size) {
        super(context);
        float density = getResources().getDisplayMetrics().density;
        TextView ad = new TextView(context);
        ad.setText("Ad");
        ad.setGravity(Gravity.CENTER);
        ad.setTextColor(Color.WHITE);
        ad.setBackgroundColor(Color.rgb(0x43, 0xa0, 0x47));
        addView(ad, new LayoutParams((int) (size.width * density), (int) (size.height * density)));
    }
}
