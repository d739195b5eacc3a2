package app.backup;

// a queued sync request that gets the sync result when it is done
public final class SyncWaiter {

    /**
     * Both fields are fixed at construction. The requestId is passed along with the result.
     */
    public final WebViewController call;
    public final int requestId;

    public SyncWaiter(WebViewController call, int requestId) {
        this.call = call;
        this.requestId = requestId;
    }
}
