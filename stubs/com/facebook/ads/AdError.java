/* Stand-in for the Facebook Audience Network SDK (not served by any registry): an ad service that never fills. */
package com.facebook.ads;

public class AdError {
}
