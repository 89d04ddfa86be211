/* Stand-in for the Facebook Audience Network SDK (not served by any registry): an ad service that never fills. */
package com.facebook.ads;

import android.content.Context;
import android.widget.FrameLayout;

/** A banner that never fills: it stays empty, so it takes no room. */
public class AdView extends FrameLayout implements Ad {

    public AdView(Context context, String placementId, AdSize adSize) {
        super(context);
    }

    public void loadAd() {
    }

    /** A banner that never filled holds nothing more to release. */
    public void destroy() {
    }
}
