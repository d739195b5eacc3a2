package app.backup;

// a queued sync request that gets the sync result when it is done
public final class SyncWaiter {

    /**
     * Both fields are fixed at construction. The requestId is passed along with the result.
     */
    public final WebViewController controller;
    public final int requestId;

    public SyncWaiter(WebViewController controller, int requestId) {
        this.controller = controller;
        this.requestId = requestId;
    }
}
