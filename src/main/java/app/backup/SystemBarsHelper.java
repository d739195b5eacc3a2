package app.backup;

import android.view.Window;
import android.view.WindowInsetsController;

/** Window and system-bar calls that exist only from API 30 (Android 11). */
public abstract class SystemBarsHelper {
    /**
     * Requires API 30 or later, so callers must check the SDK level first.
     */
    public static void disableFitsSystemWindows(Window window) {
        // Let the content draw behind the system bars.
        window.setDecorFitsSystemWindows(false);
    }

    /**
     * Only the light status-bar and navigation-bar flags are changed. Passing both flags sets them
     * and 0 clears them.
     */
    public static void setSystemBarsLight(WindowInsetsController controller, int mask) {
        controller.setSystemBarsAppearance(mask,
                WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
                        | WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS);
    }
}
