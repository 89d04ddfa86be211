package com.mivanix.screenshotcapture;

import com.google.android.gms.ads.AdRequest;

/**
 * Hands out the request that the banner ads load with.
 */
public class AdRequestProvider {

    private static AdRequestProvider instance;

    public static AdRequestProvider getInstance() {
        if (instance == null) {
            instance = new AdRequestProvider();
        }
        return instance;
    }

    public AdRequest adRequest() {
        return new AdRequest();
    }
}
