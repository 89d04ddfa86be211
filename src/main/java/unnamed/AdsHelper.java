package unnamed;

import android.app.Activity;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;

/**
 * Shows an interstitial ad before the next screen opens. The next screen opens through the
 * callback: when the ad is dismissed, or at once when no ad is loaded (one is then loaded for the
 * next time).
 */
public class AdsHelper {

    private static AdsHelper instance;
    private InterstitialAd interstitialAd;
    private AdCallback pendingCallback;

    public interface AdCallback {
        void callbackCall();
    }

    public static AdsHelper getInstance() {
        if (instance == null) {
            instance = new AdsHelper();
        }
        return instance;
    }

    public void displayInterstitial(Activity activity, AdCallback callback) {
        if (interstitialAd != null && interstitialAd.isAdLoaded()) {
            pendingCallback = callback;
            interstitialAd.show();
            return;
        }
        callback.callbackCall();
        interstitialAd = new InterstitialAd(activity, "IMG_16_9_APP_INSTALL#YOUR_INTERSTITIAL_PLACEMENT_ID");
        interstitialAd.setAdListener(new InterstitialAdListener() {
            @Override
            public void onInterstitialDismissed(Ad ad) {
                pendingCallback.callbackCall();
            }

            @Override
            public void onInterstitialDisplayed(Ad ad) {
            }

            @Override
            public void onError(Ad ad, AdError adError) {
            }

            @Override
            public void onAdLoaded(Ad ad) {
            }

            @Override
            public void onAdClicked(Ad ad) {
            }

            @Override
            public void onLoggingImpression(Ad ad) {
            }
        });
        interstitialAd.loadAd();
    }
}
