/*
 * Evaluates a script in the activity's WebView and discards the result, but only while the WebView
 * exists and the activity is not destroyed.
 */
package app.backup;

import com.norrotra.ayar.MainActivity;

/** Runs a script in the activity's WebView while the activity is alive. */
public final class ScriptRunnable implements Runnable {
    public final int mode;
    public final MainActivity activity;
    public final String script;

    public ScriptRunnable(final MainActivity activity, final String script,
                          final int mode) {
        this.mode = mode; this.activity = activity; this.script = script;
    }

    @Override public void run() {
        // Both branches run the same check and call, so mode does not change the behaviour.
        switch (mode) {
            case 0:
                if (activity.webView != null && !activity.isDestroyed())
                    activity.webView.evaluateJavascript(script, null);
                break;
            default:
                if (activity.webView != null && !activity.isDestroyed())
                    activity.webView.evaluateJavascript(script, null);
                break;
        }
    }
}
