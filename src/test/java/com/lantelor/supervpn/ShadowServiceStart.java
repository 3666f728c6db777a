package com.lantelor.supervpn;

import android.content.ComponentName;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * The host's part of startService: as on Android, a service of a package that is not installed
 * does not start, and startService returns null. The intent is still recorded.
 */
@Implements(className = ShadowContextImpl.CLASS_NAME)
public class ShadowServiceStart extends ShadowContextImpl {

    @Implementation
    @Override
    protected ComponentName startService(Intent service) {
        ComponentName started = super.startService(service);
        String packageName = service.getPackage();
        try {
            if (packageName != null) {
                RuntimeEnvironment.getApplication().getPackageManager().getPackageInfo(packageName, 0);
            }
            return started;
        } catch (Exception e) {
            return null;
        }
    }
}
