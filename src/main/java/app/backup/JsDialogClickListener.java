/*
 * Button handler for a JS dialog. Kind 0 confirms the pending JsResult and any other kind cancels
 * it. Both set flags[0] first, the array shared with JsDialogDismissListener, so the dismiss that
 * follows does not answer the result a second time.
 */
package app.backup;

import android.content.DialogInterface;
import android.webkit.JsResult;

public final class JsDialogClickListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final boolean[] flags;
    public final JsResult result;

    public JsDialogClickListener(boolean[] flags, JsResult result, int kind) {
        this.kind = kind;
        this.flags = flags;
        this.result = result;
    }

    @Override
    public void onClick(DialogInterface d, int which) {
        switch (kind) {
            case 0:
                flags[0] = true;
                result.confirm();
                return;
            default:
                flags[0] = true;
                result.cancel();
                return;
        }
    }
}
