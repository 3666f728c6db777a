// Stand-in for the MoPub native ads SDK (an ad service, not rebuilt here).
package com.mopub.nativeads;

public enum NativeErrorCode {
    INVALID_REQUEST_URL
}
