package app.backup;

import android.app.AlertDialog;
import android.view.View;

import com.norrotra.ayar.MainActivity;

public final class UiTask2 implements Runnable {
    public final int kind;
    public final Object target;
    public final int arg;

    public UiTask2(Object target, int arg, int kind) {
        this.kind = kind;
        this.target = target;
        this.arg = arg;
    }

    @Override
    public final void run() {
        // kind decides how target and arg are read: 0 needs a WebAppBridge with arg as a haptic
        // type, 1 a MainActivity with arg as a count, any other value a WebViewController with arg
        // as a pointer id. A target of the wrong class throws ClassCastException.
        switch (kind) {
            case 0:
                WebAppBridge bridge = (WebAppBridge) target;
                int type = arg;
                View wv = bridge.activity.webView;
                // With no webView the haptic request is dropped silently.
                if (wv != null) {
                    // Map the page's haptic kind onto a feedback constant.
                    int feedback;
                    if (type == 2) {
                        feedback = 0;
                    } else if (type == 3) {
                        feedback = 6;
                    } else {
                        feedback = 1;
                    }
                    wv.performHapticFeedback(feedback);
                }
                return;
            case 1:
                MainActivity ctx = (MainActivity) target;
                int count = arg;
                AlertDialog.Builder d = new AlertDialog.Builder(ctx, android.R.style.Theme_DeviceDefault_Dialog_Alert)
                        .setMessage(count > 0
                                ? FontUtils.toPersianDigits(String.valueOf((long) count)) + " ثبت هنوز همگام نشده است. اگر الان خارج شوی، این ثبت\u200cها از روی این دستگاه پاک می\u200cشوند و به دفتر حسابت نمی\u200cرسند.\n\nبا این حال خارج شوم؟"
                                : "از این حساب خارج شوی؟ دفتر این حساب از روی این دستگاه برداشته می\u200cشود.")
                        .setPositiveButton("خروج", new SettingsClickListener(ctx, 1))
                        .setNegativeButton("نه", null);
                FontUtils.showFontDialog(d);
                return;
            default:
                WebViewController pr = (WebViewController) target;
                // Nothing is shown once activePointer no longer equals the id this task was built
                // with.
                if (pr.activePointer == arg) {
                    pr.scheduleShow("slow", false);
                }
                return;
        }
    }
}
