/* Stand-in for the Facebook Audience Network SDK (not served by any registry): an ad service that never fills. */
package com.facebook.ads;

import android.content.Context;

/** An interstitial that never loads: loadAd reports no fill to the listener. */
public class InterstitialAd implements Ad {

    private InterstitialAdListener listener;

    public InterstitialAd(Context context, String placementId) {
    }

    public void setAdListener(InterstitialAdListener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        if (listener != null) {
            listener.onError(this, new AdError());
        }
    }

    public boolean isAdLoaded() {
        return false;
    }

    public boolean show() {
        return false;
    }

    /** Drops the listener, and with it the activity it holds. */
    public void destroy() {
        listener = null;
    }
}
