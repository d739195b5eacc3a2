/*
 * One Runnable type for three pieces of main-thread work, chosen by kind: a haptic tap on the
 * WebView, the sign-out confirmation dialog, and the slow-sync notice for a pull. target and arg
 * are stored untyped and only cast inside run, so whoever builds the task must pair each kind with
 * the matching target class.
 */
package app.backup;

import android.app.AlertDialog;
import android.view.HapticFeedbackConstants;
import android.view.View;

import com.norrotra.ayar.MainActivity;

public final class MainThreadTask implements Runnable {
    public final int kind;
    public final Object target;
    public final int arg;

    /**
     * The parameters come in the order target, arg, kind, which differs from the field order.
     */
    public MainThreadTask(Object target, int arg, int kind) {
        this.kind = kind;
        this.target = target;
        this.arg = arg;
    }

    @Override
    public final void run() {
        // kind decides how target and arg are read: 0 needs a WebAppBridge with arg as a haptic
        // type, 1 a MainActivity with arg as a count, any other value a WebViewController with arg
        // as a pull id. A target of the wrong class throws ClassCastException.
        switch (kind) {
            case 0:
                View wv = ((WebAppBridge) target).activity.webView;
                // With no webView the haptic request is dropped silently.
                if (wv != null) {
                    // Map the page's haptic kind onto a feedback constant.
                    int feedback;
                    // Example: arg 2 gives LONG_PRESS, 3 gives CONTEXT_CLICK, and 0, 1 or any
                    // other value gives VIRTUAL_KEY.
                    if (arg == 2) {
                        feedback = HapticFeedbackConstants.LONG_PRESS;
                    } else if (arg == 3) {
                        feedback = HapticFeedbackConstants.CONTEXT_CLICK;
                    } else {
                        feedback = HapticFeedbackConstants.VIRTUAL_KEY;
                    }
                    wv.performHapticFeedback(feedback);
                }
                return;
            case 1:
                MainActivity ctx = (MainActivity) target;
                // When arg > 0, the message opens with the count of unsynced entries in Persian
                // digits. Otherwise the shorter sign-out question is shown.
                AlertDialog.Builder d = new AlertDialog.Builder(ctx, android.R.style.Theme_DeviceDefault_Dialog_Alert)
                        .setMessage(arg > 0
                                ? FontUtils.toPersianDigits(String.valueOf(arg)) + " ثبت هنوز همگام نشده است. اگر الان خارج شوی، این ثبت\u200cها از روی این دستگاه پاک می\u200cشوند و به دفتر حسابت نمی\u200cرسند.\n\nبا این حال خارج شوم؟"
                                : "از این حساب خارج شوی؟ دفتر این حساب از روی این دستگاه برداشته می\u200cشود.")
                        .setPositiveButton("خروج", new SettingsClickListener(ctx, 1))
                        .setNegativeButton("نه", null);
                // The negative button has no listener, so it only closes the dialog. Signing out
                // happens only through SettingsClickListener.
                FontUtils.showFontDialog(d);
                return;
            default:
                WebViewController controller = (WebViewController) target;
                // Nothing is shown once pullId no longer equals the id this task was built
                // with.
                if (controller.pullId == arg) {
                    // The show goes through the controller's own scheduler rather than being drawn
                    // directly here.
                    controller.scheduleShow("slow", false);
                }
                return;
        }
    }
}
