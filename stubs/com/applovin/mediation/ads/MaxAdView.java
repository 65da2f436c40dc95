/* Stand-in for the AppLovin SDK (ad service, not rebuilt here): only the members the app calls. */
package com.applovin.mediation.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdViewAdListener;

/** A banner or MREC slot: a load with a unit id fills it with a solid box that reads "Ad". */
public class MaxAdView extends FrameLayout {
    private final String adUnitId;
    private final MaxAdFormat format;
    private MaxAdViewAdListener listener;

    public MaxAdView(String adUnitId, MaxAdFormat format, Context context) {
        super(context);
        this.adUnitId = adUnitId;
        this.format = format;
    }

    public void setListener(MaxAdViewAdListener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        post(() -> {
            if (adUnitId == null || adUnitId.isEmpty()) {
                listener.onAdLoadFailed(adUnitId, () -> "load failed");
                return;
            }
            TextView ad = new TextView(getContext());
            ad.setText("Ad");
            ad.setGravity(Gravity.CENTER);
            ad.setTextColor(Color.WHITE);
            ad.setBackgroundColor(Color.rgb(0x1e, 0x88, 0xe5));
            float density = getResources().getDisplayMetrics().density;
            int h = (int) ((format == MaxAdFormat.MREC ? 250 : 50) * density);
            removeAllViews();
            addView(ad, new LayoutParams(LayoutParams.MATCH_PARENT, h));
            MaxAd maxAd = () -> adUnitId;
            listener.onAdLoaded(maxAd);
        });
    }

    public void startAutoRefresh() {
    }
}
