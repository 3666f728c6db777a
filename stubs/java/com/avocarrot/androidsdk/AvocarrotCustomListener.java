// Stand-in for the Avocarrot SDK (an ad service, not rebuilt here): the members the app calls.
package com.avocarrot.androidsdk;

import java.util.List;

public class AvocarrotCustomListener {
    public void onAdLoaded(List list) {
    }

    public void onAdError(AdError error) {
    }
}
