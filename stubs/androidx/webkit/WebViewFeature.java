// Stand-in for androidx.webkit (not on Maven Central): a feature is supported where the running
// SDK's WebSettings has the call.
package androidx.webkit;

import android.os.Build;

public class WebViewFeature {
    public static final String FORCE_DARK = "FORCE_DARK";
    public static final String ALGORITHMIC_DARKENING = "ALGORITHMIC_DARKENING";

    /**
     * The answer depends on SDK level alone, whereas androidx.webkit asks the installed WebView.
     */
    public static boolean isFeatureSupported(String feature) {
        if (ALGORITHMIC_DARKENING.equals(feature)) {
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU;
        }
        return FORCE_DARK.equals(feature) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
    }
}
