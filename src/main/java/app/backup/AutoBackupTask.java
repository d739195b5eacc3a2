/*
 * Makes an automatic backup for one user and writes it as a new document into a folder the user
 * granted earlier through the Storage Access Framework. After a successful write it deletes the
 * cached copy, prunes old backups in the folder and records the timestamp under "auto_last".
 * BackupManager.busy is cleared in a finally block before any result is reported.
 */
package app.backup;

import android.net.Uri;
import android.provider.DocumentsContract;

import com.norrotra.ayar.MainActivity;

import java.io.File;

public final class AutoBackupTask implements Runnable {
    public final int uid;
    public final String treeUri;
    public final long timestamp;
    public final boolean notifyUser;
    public final MainActivity activity;

    @Override
    public final void run() {
        String notice = null;
        boolean ok = true;
        try {
            try {
                // The backup is built in the cache directory under "backup-auto" before being
                // copied out.
                File artifact = BackupManager.createBackup(this.uid, new File(BackupManager.appContext.getCacheDir(), "backup-auto"));
                Uri tree = Uri.parse(this.treeUri);
                Uri folder = DocumentsContract.buildDocumentUriUsingTree(tree, DocumentsContract.getTreeDocumentId(tree));
                Uri doc = DocumentsContract.createDocument(BackupManager.appContext.getContentResolver(), folder, "application/octet-stream", BackupManager.buildFileName(this.timestamp, true));
                boolean copied = doc != null && BackupManager.copyToUri(artifact, doc);
                // A null document and a failed copy both become an exception, so a single catch
                // handles every write failure.
                if (!copied) {
                    throw new IllegalStateException("write");
                }
                artifact.delete();
                BackupManager.pruneOldBackups(tree);
                // "auto_last" is stored only after the write and prune both complete.
                BackupManager.prefs.edit().putLong("auto_last", this.timestamp).apply();
                if (this.notifyUser) {
                    notice = "پشتیبان خودکار روشن شد و اولین پشتیبان در همان پوشه ذخیره شد.";
                }
            } catch (SecurityException e) {
                // The persisted folder permission was revoked; forget the folder.
                DiagLog.writeLine("auto backup: folder no longer allowed");
                // Removing "tree" and "tree_name" drops the saved folder, so the user has to pick
                // it again.
                BackupManager.prefs.edit().remove("tree").remove("tree_name").apply();
                notice = "دسترسی به پوشهٔ پشتیبان خودکار از دست رفت؛ دوباره روشنش کن.";
                ok = false;
            } catch (Exception e2) {
                DiagLog.writeLine("auto backup failed " + e2.getClass().getSimpleName());
                if (this.notifyUser) {
                    notice = "پشتیبان در این پوشه ذخیره نشد؛ پوشهٔ دیگری انتخاب کن.";
                }
                ok = false;
            }
        } finally {
            // Clearing busy in finally lets the next backup start even if an unexpected error
            // escapes.
            BackupManager.busy = false;
        }
        // With a notice, the result is done or error. A silent success reports "auto" with empty
        // text. A generic failure with notifyUser false reports nothing.
        if (notice != null) {
            BackupManager.reportState(this.activity, "backup", ok ? "done" : "error", notice);
        } else if (ok) {
            BackupManager.reportState(this.activity, "backup", "auto", "");
        }
    }

    public AutoBackupTask(int uid, String treeUri, long timestamp, boolean notifyUser, MainActivity activity) {
        this.uid = uid;
        this.treeUri = treeUri;
        this.timestamp = timestamp;
        this.notifyUser = notifyUser;
        this.activity = activity;
    }
}
