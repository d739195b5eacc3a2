/*
 * Calls the Python function sync_request with 40, the includeWal flag, a version string and the
 * engine name, and returns its answer as text.
 */
package app.backup;

import java.util.concurrent.Callable;

/** Asks the Python side for a sync request. */
public final class SyncRequestTask implements Callable<String> {
    public final boolean includeWal;

    public SyncRequestTask(final boolean includeWal) { this.includeWal = includeWal; }

    @Override public String call() {
        PythonEngine.refreshUid();
        return PythonEngine.pyModule.callAttr("sync_request", 40,
                includeWal, "1.5.0", PythonEngine.engineName).toString();
    }
}
