/*
 * Applies a page-requested theme. It stores the dark flag on the activity, paints the root view
 * and the WebView with the given colour, and sets how the system bars look. From API 30 the
 * appearance goes through the window's insets controller via SystemBarsHelper; earlier versions
 * toggle legacy system UI visibility flags.
 */
package app.backup;

import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowInsetsController;

public final class StatusBarStyleRunnable implements Runnable {
    public final WebAppBridge bridge;
    public final String color;
    public final boolean dark;

    public StatusBarStyleRunnable(WebAppBridge bridge, String color, boolean dark) {
        this.bridge = bridge;
        this.color = color;
        this.dark = dark;
    }

    @Override
    public void run() {
        WebAppBridge self = bridge;
        String chrome = color;
        boolean night = dark;
        self.activity.darkTheme = night;
        try {
            // A colour string that cannot be parsed throws, leaving both backgrounds unchanged,
            // but the bar styling below still runs.
            int parsed = Color.parseColor(chrome);
            self.activity.root.setBackgroundColor(parsed);
            self.activity.webView.setBackgroundColor(parsed);
        } catch (RuntimeException ignored) {
            // keep the existing chrome colour
        }
        Window window = self.activity.getWindow();
        if (Build.VERSION.SDK_INT >= 30) {
            WindowInsetsController controller = window.getInsetsController();
            if (controller != null) {
                // The light status and navigation bar appearance is requested when dark is true
                // and cleared to 0 when it is false.
                SystemBarsHelper.setSystemBarsLight(controller, night
                        ? WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
                                | WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS : 0);
            }
        } else {
            int flags = window.getDecorView().getSystemUiVisibility();
            int light = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            // The light navigation bar flag is added only from API 26.
            if (Build.VERSION.SDK_INT >= 26) {
                light |= View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
            }
            // OR sets the light bits and AND with the complement clears them, leaving the other
            // visibility bits untouched.
            window.getDecorView().setSystemUiVisibility(night ? flags | light : flags & ~light);
        }
    }
}
