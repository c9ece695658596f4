// Stand-in for androidx.webkit (not on Maven Central): hands on to the platform's WebSettings
// where the running SDK has the call.
package androidx.webkit;

import android.os.Build;
import android.webkit.WebSettings;

/**
 * Below the needed SDK both setters silently do nothing, whereas androidx.webkit throws
 * UnsupportedOperationException.
 */
@SuppressWarnings("deprecation")
public class WebSettingsCompat {
    public static final int FORCE_DARK_OFF = WebSettings.FORCE_DARK_OFF;
    public static final int FORCE_DARK_ON = WebSettings.FORCE_DARK_ON;

    public static void setAlgorithmicDarkeningAllowed(WebSettings settings, boolean allow) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            settings.setAlgorithmicDarkeningAllowed(allow);
        }
    }

    public static void setForceDark(WebSettings settings, int mode) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            settings.setForceDark(mode);
        }
    }
}
