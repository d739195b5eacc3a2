package app.backup;

import android.content.DialogInterface;
import android.webkit.JsResult;

/**
 * Shares the flags array with JsDialogClickListener. The flag is set before cancel, so the
 * JsResult is answered only once.
 */
public final class JsDialogDismissListener implements DialogInterface.OnDismissListener {
    public final boolean[] flags;
    public final JsResult result;

    public JsDialogDismissListener(boolean[] flags, JsResult result) {
        this.flags = flags;
        this.result = result;
    }

    @Override
    public void onDismiss(DialogInterface d) {
        // a dialog closed without a button press cancels the pending JS result
        if (!flags[0]) {
            flags[0] = true;
            result.cancel();
        }
    }
}
