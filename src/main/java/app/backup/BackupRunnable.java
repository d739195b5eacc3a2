/*
 * Builds a backup file for one user in the cache's backup folder on a worker thread, then hands
 * the file or a message string to a UiTask on the activity's UI thread. BackupManager's busy flag
 * is cleared before that hand-off, whatever the outcome.
 */
package app.backup;

import com.norrotra.ayar.MainActivity;

import java.io.File;

/** Builds a backup on a worker thread and hands the file, or the message to
 *  show, to the UI thread. */
public final class BackupRunnable implements Runnable {
    public final MainActivity activity;
    public final int userId;
    public final boolean share;

    public BackupRunnable(final int userId, final MainActivity activity,
                          final boolean share) {
        this.activity = activity; this.userId = userId; this.share = share;
    }

    @Override public void run() {
        File file = null;
        // This message is the default. It stays when createBackup throws SyncException, and it
        // becomes null only once createBackup returns.
        String blocked =
                "\u062f\u0641\u062a\u0631 \u0647\u0646\u0648\u0632 \u06a9\u0627\u0645\u0644 \u0631\u0648\u06cc \u0627\u06cc\u0646 \u062f\u0633\u062a\u06af\u0627\u0647 \u0646\u06cc\u0627\u0645\u062f\u0647 \u0627\u0633\u062a\u061b "
                + "\u0628\u0639\u062f \u0627\u0632 \u0627\u0648\u0644\u06cc\u0646 \u0647\u0645\u06af\u0627\u0645\u200c\u0633\u0627\u0632\u06cc \u062f\u0648\u0628\u0627\u0631\u0647 \u0627\u0645\u062a\u062d\u0627\u0646 \u06a9\u0646.";
        try {
            file = BackupManager.createBackup(userId,
                    new File(BackupManager.appContext.getCacheDir(), "backup"));
            blocked = null;
        } catch (SyncException ignored) { }
        catch (Exception e) {
            DiagLog.writeLine("backup failed " + e.getClass().getSimpleName());
            // Any other failure is logged by its class name only and swaps in a second message,
            // and file stays null.
            blocked = "\u067e\u0634\u062a\u06cc\u0628\u0627\u0646 \u0633\u0627\u062e\u062a\u0647 \u0646\u0634\u062f\u061b \u062f\u0648\u0628\u0627\u0631\u0647 \u0627\u0645\u062a\u062d\u0627\u0646 \u06a9\u0646.";
        }
        // Cleared after a success and after any caught exception, so a later backup can start.
        BackupManager.busy = false;
        activity.runOnUiThread(new UiTask(file, activity, blocked, share));
    }
}
