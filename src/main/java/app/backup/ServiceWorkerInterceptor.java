/*
 * Passes each service worker request to PageServer.interceptWorkerRequest. A null result, which is
 * also returned after a RuntimeException that is logged by class name, lets the worker fetch the
 * resource normally.
 */
package app.backup;

import android.webkit.ServiceWorkerClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

public final class ServiceWorkerInterceptor extends ServiceWorkerClient {
    public ServiceWorkerInterceptor() {
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebResourceRequest request) {
        try {
            return PageServer.interceptWorkerRequest(request);
        } catch (RuntimeException e) {
            DiagLog.writeLine("worker intercept failed " + e.getClass().getSimpleName());
            return null;
        }
    }
}
