/*
 * Picks one of two implementations at run time from the SDK level: Utilities16 below KitKat and
 * Utilities19 from KitKat on. Callers get one from newInstance and use only the abstract methods.
 * Both subclasses force software layer rendering on a view. They differ only in that Utilities19
 * adds the sticky immersive flag when hiding the system bars.
 */
package com.teltator.music314;

import android.annotation.TargetApi;
import android.view.View;

abstract class VersionedUtilities {
    public abstract void setViewLayerType(View wv);
    public abstract void setSystemUiVisibility(View decorView);

    final static int MY_LAYER_TYPE_SOFTWARE = View.LAYER_TYPE_SOFTWARE;

    static VersionedUtilities newInstance() {
        VersionedUtilities utilities;
        final int sdkVersion = android.os.Build.VERSION.SDK_INT;
        // Choosing here keeps Utilities19, and its API 19 flag, from being used on older devices.
        if (sdkVersion < android.os.Build.VERSION_CODES.KITKAT){
            utilities = new VersionedUtilities.Utilities16();
        } else {
            utilities = new VersionedUtilities.Utilities19();
        }
        return utilities;
    }

    /**
     * TargetApi only silences lint; newInstance makes sure this class is created only on KitKat or
     * later.
     */
    @TargetApi(android.os.Build.VERSION_CODES.KITKAT)
    private static class Utilities19 extends VersionedUtilities {
        @Override
        public void setViewLayerType(View wv) {
            wv.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        @Override
        public void setSystemUiVisibility(View decorView) {
            // The layout flags let the content lay out behind the system bars. FULLSCREEN hides
            // the status bar, and IMMERSIVE_STICKY lets a swipe show the bars only briefly.
            decorView.setSystemUiVisibility(
                     View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
    }

    @TargetApi(android.os.Build.VERSION_CODES.JELLY_BEAN)
    private static class Utilities16 extends VersionedUtilities {
        @Override
        public void setViewLayerType(View wv) {
            wv.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        @Override
        public void setSystemUiVisibility(View decorView) {
            // Same flags without IMMERSIVE_STICKY, which exists only from API 19.
            decorView.setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                  | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                  | View.SYSTEM_UI_FLAG_FULLSCREEN);
        }
    }
}
