/*
 * Wraps an ad loader class that is looked up by name at runtime and driven only through
 * reflection. The constructor resolves the instance and every Method once. Each public method then
 * forwards to its Method if the instance exists, prints and swallows any exception, and returns
 * null for the View getters when nothing is available. Callers can therefore use the same calls
 * whether or not the class is present, at the cost of silent no-ops.
 */
package com.mopub.superad;

import android.view.View;
import android.view.ViewGroup;

import java.lang.reflect.Method;

public class AdLoader {
    /**
     * Null when the class, its constructor or construction failed. Every forwarding method checks
     * this before invoking.
     */
    Object customAdLoader;
    Method loadAdMethod;
    Method destroyAdMethod;
    Method getAdViewMethod;
    Method enableMethod;
    Method disableMethod;

    Method showMethod;
    Method hideMethod;
    Method resetMethod;
    Method attachToMethod;
    Method getContainerMethod;
    Method getCurrentContainerMethod;


    public AdLoader(View contentView, String placementId, String adUnitId) {
        try {
            // The constructor taking (ViewGroup, String, String) is required. contentView is
            // passed as is, so a View that is not a ViewGroup makes newInstance throw, which
            // leaves the instance null.
            customAdLoader = Class.forName("com.mopub.superad.SmartAdLoader").getConstructor(new Class[]{ViewGroup.class, String.class, String.class}).newInstance(contentView, placementId, adUnitId);
            loadAdMethod = customAdLoader.getClass().getMethod("loadAd");
            destroyAdMethod =  customAdLoader.getClass().getMethod("destroyAd");
            getAdViewMethod = customAdLoader.getClass().getMethod("getAdView");
            enableMethod = customAdLoader.getClass().getMethod("enable");
            disableMethod =  customAdLoader.getClass().getMethod("disable");
            showMethod = customAdLoader.getClass().getMethod("show");
            hideMethod = customAdLoader.getClass().getMethod("hide");
            // getMethod needs an exact match, so the target must declare reset with a boxed
            // Boolean parameter; a primitive boolean signature would not be found.
            resetMethod = customAdLoader.getClass().getMethod("reset", Boolean.class);
            attachToMethod = customAdLoader.getClass().getMethod("attachTo", View.class);
            getContainerMethod = customAdLoader.getClass().getMethod("getContainer");
            getCurrentContainerMethod = customAdLoader.getClass().getMethod("getCurrentContainer");

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void loadAd() {
        if (customAdLoader != null) {
            try {
                // Exceptions thrown by the target surface as InvocationTargetException and are
                // only printed.
                loadAdMethod.invoke(customAdLoader);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void destroyAd() {
        if (customAdLoader != null) {
            try {
                destroyAdMethod.invoke(customAdLoader);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void show() {
        if (customAdLoader != null) {
            try {
                showMethod.invoke(customAdLoader);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void hide() {
        if (customAdLoader != null) {
            try {
                hideMethod.invoke(customAdLoader);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void reset(Boolean withMargin) {
        if (customAdLoader != null) {
            try {
                resetMethod.invoke(customAdLoader, withMargin);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void attachTo(View view) {
        if (customAdLoader != null) {
            try {
                attachToMethod.invoke(customAdLoader, view);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public View getContainer() {
        if (customAdLoader != null) {
            try {
                // The cast sits inside the try, so a result that is not a View is caught as well
                // and the method returns null.
                return (View) getContainerMethod.invoke(customAdLoader);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    public View getCurrentContainer() {
        if (customAdLoader != null) {
            try {
                return (View) getCurrentContainerMethod.invoke(customAdLoader);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    public View getAdView() {
        if (customAdLoader != null) {
            try {
                return (View) getAdViewMethod.invoke(customAdLoader);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    public void enable() {
        if (customAdLoader != null) {
            try {
                enableMethod.invoke(customAdLoader);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void disable() {
        if (customAdLoader != null) {
            try {
                disableMethod.invoke(customAdLoader);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

}
