/*
 * Runs one page API request through PythonEngine.request on whatever thread executes it, sends the
 * JSON result to the page under its request id, and after a successful POST reschedules
 * SyncManager's delayed task.
 */
package app.backup;

import android.os.Handler;

import java.util.concurrent.Callable;

import org.json.JSONException;
import org.json.JSONObject;

public final class ApiCall implements Callable {
    public final WebAppBridge bridge;
    public final String method;
    public final String path;
    public final String body;
    public final String token;
    public final Boolean online;
    public final String requestId;

    public ApiCall(WebAppBridge bridge, String method, String path, String body, String token, Boolean online, String requestId) {
        this.bridge = bridge;
        this.method = method;
        this.path = path;
        this.body = body;
        this.token = token;
        this.online = online;
        this.requestId = requestId;
    }

    @Override
    public final Object call() {
        String str;
        try {
            str = PythonEngine.request(method, path, body, token, online);
        } catch (Throwable e) {
            DiagLog.writeLine("api " + method + " " + path + " failed: " + e.getClass().getSimpleName());
            // Any failure still produces a well-formed status 500 reply, so this request id is
            // always answered.
            str = "{\"status\":500,\"body\":{\"ok\":false,\"error\":\"خطای داخلی برنامه\"}}";
        }
        bridge.activity.sendReply(requestId, str);
        if ("POST".equals(method)) {
            try {
                if (new JSONObject(str).optInt("status") == 200) {
                    Handler handler = SyncManager.handler;
                    // Removing the task before posting it again means a burst of successful POSTs
                    // leads to one run, 400 ms after the last. A reply that is not valid JSON
                    // skips this step.
                    handler.removeCallbacks(SyncManager.delayedTask);
                    handler.postDelayed(SyncManager.delayedTask, 400L);
                }
            } catch (JSONException e2) {
            }
        }
        return null;
    }
}
