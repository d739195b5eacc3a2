/*
 * Runs one of three short UI-thread jobs picked by kind. Kind 0 starts an intent from the file
 * chooser's activity. Kind 1 hides the progress view and releases a web view. Any other kind turns
 * a JSON reply into a show request on the controller. target and payload are cast by kind, so they
 * must match it.
 */
package app.backup;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import app.files.FileChooserState;

import org.json.JSONObject;

/** Short tasks for the UI thread, chosen by kind. */
public final class ActionRunnable implements Runnable {
    public final int kind;
    public final Object target;
    public final Object payload;

    public ActionRunnable(Object target, Object payload, int kind) {
        this.kind = kind;
        this.target = target;
        this.payload = payload;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                FileChooserState chooser = (FileChooserState) target;
                Intent intent = (Intent) payload;
                try {
                    // ShareFileTask posts its chooser intent here with kind 0, so startActivity
                    // runs on the UI thread.
                    chooser.activity.startActivity(intent);
                } catch (ActivityNotFoundException ignored) {
                    // Nothing can open it, so nothing is done
                }
                return;
            case 1:
                WebViewController controller = (WebViewController) target;
                WebView webView = (WebView) payload;
                controller.progressView.setVisibility(View.GONE);
                if (webView != null) controller.applyRoundedOutline(webView, false);
                // currentView is cleared only while it still is this web view, so a newer view set
                // meanwhile stays in place.
                if (controller.currentView == webView) controller.currentView = null;
                return;
            default:
                WebViewController accepted = (WebViewController) target;
                String json = (String) payload;
                boolean ok = true;
                try {
                    // A null payload reads as an empty object, and a missing key or unparsable
                    // text leaves ok true, so only an explicit "ok": false reports an error.
                    ok = new JSONObject(json == null ? "{}" : json).optBoolean("ok", true);
                } catch (Exception ignored) {}
                accepted.scheduleShow(ok ? "" : "error", ok);
        }
    }
}
