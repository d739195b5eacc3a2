/*
 * Asks the Python module to dismiss the rejected entry identified by token and sends the module's
 * result as the body of a status-200 reply to the bridge request. With no module loaded, the body
 * is an empty object.
 */
package app.backup;

import java.util.concurrent.Callable;

public final class DismissRejectedCallable implements Callable {
    public final WebAppBridge bridge;
    public final String requestId;
    public final String token;

    public DismissRejectedCallable(WebAppBridge bridge, String requestId, String token) {
        this.bridge = bridge;
        this.requestId = requestId;
        this.token = token;
    }

    @Override
    public Object call() {
        bridge.activity.sendReply(requestId,
                "{\"status\":200,\"body\":"
                        + (PythonEngine.pyModule == null ? "{}"
                        : PythonEngine.pyModule.callAttr("dismiss_rejected", token).toString()) + "}");
        return null;
    }
}
