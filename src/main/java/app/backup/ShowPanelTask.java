/*
 * Runs on the main thread to finish a pull. It resets the WebViewController's transition flags,
 * springs the outgoing page back to 0, and drives the shared LabelProgressDrawable pill in one of
 * two ways. For "slow" the pill shows an indeterminate wait. For a final answer it fills and then
 * fades out with the result label. The fade animator is kept on the pill, so the next run can
 * cancel it.
 */
package app.backup;

import android.animation.ValueAnimator;
import android.os.SystemClock;
import android.webkit.WebView;

/**
 * Ends a pull on the main thread: the pulled page slides back and the pill tells how it went.
 * kind "slow" keeps the pull open, so the answer that follows still shows; with ok set any kind
 * tells done; otherwise kind is the reason the sync gave.
 */
public final class ShowPanelTask implements Runnable {
    public final WebViewController controller;
    public final String kind;
    public final boolean ok;
    public final WebView outgoing;

    public ShowPanelTask(WebViewController controller, String kind, boolean ok, WebView outgoing) {
        this.controller = controller;
        this.kind = kind;
        this.ok = ok;
        this.outgoing = outgoing;
    }

    @Override
    public final void run() {
        WebViewController c = controller;
        boolean slow = "slow".equals(kind);
        c.lastTransitionTime = SystemClock.uptimeMillis();
        // The panel stays open only for "slow". A final answer closes it.
        c.panelOpen = slow;
        c.locked = false;
        c.animating = false;
        // With a null outgoing view there is no page to spring back, so that step is skipped.
        if (outgoing != null) c.springTo(0f, outgoing);

        LabelProgressDrawable pill = c.pill;
        // Set before the old fade is cancelled, so its end listener leaves the pill shown.
        pill.animating = true;
        if (pill.fadeAnimator != null) pill.fadeAnimator.cancel();
        // Copied on every run, so the pill follows the page's current chrome.
        pill.lightTheme = c.activity.darkTheme;
        pill.visible = true;
        pill.opacity = 1f;
        if (slow) {
            pill.state = 0;
            pill.indeterminate = true;
            pill.label = "کمی طول می\u200cکشد…";
            pill.animationStart = SystemClock.uptimeMillis();
            pill.startAnimation();
            return;
        }
        // State 1 is success and 2 is failure. The + binds tighter than ?:, so reasonText is
        // appended only to the failure label.
        pill.state = ok ? 1 : 2;
        pill.indeterminate = false;
        pill.label = ok ? "همگام شد" : "همگام نشد" + reasonText(kind);
        // The bar fills, then the pill fades: each step 600 ms, the least gap between transitions.
        ValueAnimator fill = ValueAnimator.ofFloat(0f, 1f);
        fill.setDuration(600L);
        fill.addUpdateListener(new AnimationUpdateListener(1, pill));
        fill.start();
        // Cleared before the new fade starts, so unlike the cancelled fade above, this one's end
        // listener sees the pill as not animating.
        pill.animating = false;
        pill.fadeAnimator = ValueAnimator.ofFloat(1f, 0f);
        // The start delay equals the fill duration, so the fade starts as the fill ends: 600 ms of
        // fill, then 600 ms of fade, 1200 ms in all.
        pill.fadeAnimator.setStartDelay(600L);
        pill.fadeAnimator.setDuration(600L);
        pill.fadeAnimator.addUpdateListener(new AnimationUpdateListener(2, pill));
        pill.fadeAnimator.addListener(new AnimatorEndListener(pill));
        pill.fadeAnimator.start();
        // Redraws now so the new label and state appear before the first animation frame.
        pill.invalidateSelf();
    }

    /** The sync's reason in a few words; reasons without their own words add none. */
    public static String reasonText(String reason) {
        // Example: "unreachable" with ok false shows the failure label plus the connection suffix.
        // An unlisted reason such as "server" adds nothing.
        if ("offline".equals(reason) || "unreachable".equals(reason)) return "؛ اتصال نیست";
        if ("login".equals(reason)) return "؛ ورود لازم است";
        if ("locked".equals(reason)) return "؛ برنامه قفل است";
        return "";
    }
}
