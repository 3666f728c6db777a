// Stand-in for the Avocarrot SDK (an ad service, not rebuilt here): the members the app calls.
package com.avocarrot.androidsdk;

public class AdError {
}
