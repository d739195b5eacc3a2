/*
 * Writes base64 data to a file in the app cache and hands a content Uri for it to a system
 * chooser, either to view the file or to send it. Decoding and writing happen on whatever thread
 * runs this task. The chooser starts on the UI thread through ActionRunnable kind 0. Every run
 * ends with a JSON reply to callbackId: status 200 with ok true, or 500 with ok false.
 */
package app.backup;

import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;

import androidx.core.content.FileProvider;

import app.files.FileChooserState;

import com.norrotra.ayar.MainActivity;

import java.io.File;
import java.io.FileOutputStream;

/** Decodes base64 data into a file and opens the chooser to
 *  view or send it. */
public final class ShareFileTask implements Runnable {
    public final FileChooserState fileChooserState;
    public final String base64Data;
    public final String fileName;
    public final String mimeType;
    public final boolean openInsteadOfSend;
    public final String callbackId;

    public ShareFileTask(FileChooserState fileChooserState, String base64Data, String fileName,
                  String mimeType, boolean openInsteadOfSend, String callbackId) {
        this.fileChooserState = fileChooserState;
        this.base64Data = base64Data;
        this.fileName = fileName;
        this.mimeType = mimeType;
        this.openInsteadOfSend = openInsteadOfSend;
        this.callbackId = callbackId;
    }

    @Override
    public final void run() {
        boolean success = false;
        MainActivity activity = fileChooserState.activity;
        try {
            byte[] bytes = Base64.decode(base64Data, Base64.DEFAULT);
            File dir = new File(activity.getCacheDir(), "out");
            // If the folder cannot be made, the write below throws and the run replies with 500.
            dir.mkdirs();
            File[] stale = dir.listFiles();
            if (stale != null) for (File f : stale) {
                // Files older than one hour (3,600,000 ms) are removed on each run, so earlier
                // outputs do not pile up.
                if (System.currentTimeMillis() - f.lastModified() > 60L * 60 * 1000) f.delete();
            }
            // The characters \ / : * ? " < > | and control characters become underscores, e.g.
            // "a/b:c.pdf" becomes "a_b_c.pdf", keeping the file directly inside the out folder.
            String safe = fileName == null ? "ayar" : fileName.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_");
            // Only an empty input name is still empty after replacement; it gets the same fallback
            // as null.
            if (safe.isEmpty()) safe = "ayar";
            // A file with the same name is overwritten.
            File written = new File(dir, safe);
            try (FileOutputStream stream = new FileOutputStream(written)) {
                stream.write(bytes);
            }
            // The authority is the package name plus ".files"; getUriForFile throws unless a
            // FileProvider with that authority covers this folder.
            Uri uri = FileProvider.getUriForFile(activity,
                activity.getPackageName() + ".files", written);

            String mime = mimeType == null || mimeType.isEmpty() ? "application/octet-stream" : mimeType;
            Intent intent;
            String title;
            if (openInsteadOfSend) {
                intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(uri, mime);
                title = "\u0628\u0627\u0632 \u06a9\u0631\u062f\u0646 \u0628\u0627";   // Atidaryti su
            } else {
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType(mime);
                intent.putExtra(Intent.EXTRA_STREAM, uri);
                // ClipData next to EXTRA_STREAM gives the read grant below a Uri to apply to for a
                // SEND intent.
                intent.setClipData(ClipData.newRawUri(safe, uri));
                title = "\u0641\u0631\u0633\u062a\u0627\u062f\u0646 \u0628\u0627";       // Siųsti su
            }
            // The read grant lets the chosen app open the content Uri.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            Intent chooser = Intent.createChooser(intent, title);
            activity.runOnUiThread(new ActionRunnable(fileChooserState, chooser, 0));
            // success is set once the chooser is posted, so it does not say whether any app could
            // open it; ActionRunnable ignores that case.
            success = true;
        } catch (Exception e) {
            DiagLog.writeLine("file out failed " + e.getClass().getSimpleName());
        }
        // Example: a successful run replies {"status":200,"body":{"ok":true}}.
        String response = "{\"status\":" + (success ? 200 : 500) + ",\"body\":{\"ok\":" + success + "}}";
        activity.sendReply(callbackId, response);
    }
}
