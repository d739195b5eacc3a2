/*
 * Flushes the WebView cookie store to persistent storage each time the callback fires, ignoring
 * the value delivered.
 */
package app.backup;

import android.webkit.CookieManager;
import android.webkit.ValueCallback;

public final class CookieFlushCallback implements ValueCallback {
    public CookieFlushCallback() {
    }

    @Override
    public void onReceiveValue(Object value) {
        CookieManager.getInstance().flush();
    }
}
