package app.backup;

import android.os.SystemClock;

/** Sync tick, reposted every 45 seconds while the scheduler is active. */
public final class TickRunnable implements Runnable {
    @Override public void run() {
        // Returning without reposting ends the tick loop.
        if (!SyncManager.active) return;
        SyncManager.requestSync("tick",
                SystemClock.elapsedRealtime() - SyncManager.lastFullSyncTime > 5 * 60_000L, null);
        SyncManager.handler.postDelayed(this, 45_000L);
    }
}
