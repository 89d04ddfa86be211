/* Stand-in for Google Mobile Ads (play-services-ads, not served by the registries here): an ad service that never fills. */
package com.google.android.gms.ads;

public enum AdSize {
    BANNER
}
