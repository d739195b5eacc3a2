/*
 * A Runnable posted to the main thread after a worker job, with its kind set by which constructor
 * was used. Kind 0 follows an update download and hands the APK to the package installer through a
 * FileProvider Uri. Kind 1 follows a backup: it reports the blocked reason as a backup error
 * event, opens the share sheet and reports done, or passes the file to MainActivity.saveBackup.
 * flag means failed for kind 0 and share for kind 1.
 */
package app.backup;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import com.norrotra.ayar.MainActivity;

import java.io.File;

/** The main-thread step after a worker: kind 0 closes the update dialog and opens the installer,
 *  or says the download failed; kind 1 shares a made backup, asks where to save it, or reports why
 *  there is none. */
public final class UiTask implements Runnable {
    public final int kind;
    public final AlertDialog dialog;
    public final File file;
    public final Activity activity;
    public final String blocked;
    public final boolean flag;

    public UiTask(AlertDialog dialog, File apk, Activity activity, boolean failed) {
        this.kind = 0; this.dialog = dialog; this.file = apk; this.activity = activity;
        // blocked is never read in kind 0.
        this.blocked = null; this.flag = failed;
    }

    public UiTask(File file, MainActivity activity, String blocked, boolean share) {
        this.kind = 1; this.dialog = null; this.file = file; this.activity = activity;
        this.blocked = blocked; this.flag = share;
    }

    @Override public void run() {
        if (kind == 0) {
            if (dialog != null) dialog.dismiss();
            // A null file with failed false only closes the dialog and shows nothing.
            if (file != null) {
                Intent install = new Intent(Intent.ACTION_VIEW);
                install.setDataAndType(uriFor(file), "application/vnd.android.package-archive");
                // The read grant lets the installer open the FileProvider Uri. NEW_TASK starts it
                // as its own task.
                install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
                activity.startActivity(install);
            } else if (flag) {
                FontUtils.showFontDialog(new AlertDialog.Builder(activity, android.R.style.Theme_DeviceDefault_Dialog_Alert)
                        .setMessage("دریافت نسخهٔ تازه ممکن نشد؛ دوباره امتحان کن.")
                        .setPositiveButton("باشه", null));
            }
            return;
        }
        MainActivity host = (MainActivity) activity;
        if (file == null) {
            // A null file means no backup was made, and blocked carries the text shown with the
            // error.
            BackupManager.reportState(host, "backup", "error", blocked);
        } else if (flag) {
            Uri uri = uriFor(file);
            Intent send = new Intent(Intent.ACTION_SEND);
            send.setType("application/octet-stream");
            send.putExtra(Intent.EXTRA_STREAM, uri);
            // The Uri is also set as ClipData, because the read grant flag applies to the intent's
            // ClipData Uris.
            send.setClipData(ClipData.newRawUri(file.getName(), uri));
            send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            host.startActivity(Intent.createChooser(send, "فرستادن پشتیبان با"));
            // Reported as done once the chooser is started, not when the other app has received
            // the file.
            BackupManager.reportState(host, "backup", "done", "");
        } else {
            host.saveBackup(file);
        }
    }

    public final Uri uriFor(File f) {
        // The authority is the package name plus ".files". getUriForFile throws
        // IllegalArgumentException when no path of that provider covers f.
        return FileProvider.getUriForFile(activity, activity.getPackageName() + ".files", f);
    }
}
