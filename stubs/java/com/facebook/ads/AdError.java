// Stand-in for the Facebook Audience Network SDK (an ad service, not rebuilt here): the members the app calls.
package com.facebook.ads;

public class AdError {
    public static final AdError NO_FILL = new AdError();
}
