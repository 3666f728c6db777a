// Stand-in for the Avocarrot SDK (an ad service, not rebuilt here): the members the app calls.
package com.avocarrot.androidsdk;

public class CustomModel {
    public String getTitle() {
        return "Ad";
    }

    public String getDescription() {
        return "Sponsored";
    }

    public String getCTAText() {
        return "Open";
    }
}
