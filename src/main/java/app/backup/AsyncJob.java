/*
 * Runs one of three background jobs, chosen by kind. Kind 0 copies a prepared backup file to a
 * user-chosen Uri, deletes the file and reports the result. Kind 1 downloads a URL with the
 * session cookies, Base64-encodes the body and hands it to a ShareFileTask on a new thread. Any
 * other kind downloads an update package described by a JSON manifest and posts the outcome to the
 * UI thread through UiTask. The three Object fields are cast according to kind, so they must be
 * set to match it.
 */
package app.backup;

import android.app.Activity;
import android.app.AlertDialog;
import android.net.Uri;
import android.util.Base64;

import com.norrotra.ayar.MainActivity;

import app.files.FileChooserState;
import okhttp3.Headers;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;


import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import javax.net.ssl.SSLException;

import org.json.JSONObject;

public final class AsyncJob implements Runnable {
    /**
     * Selects the branch in run: 0 is the backup copy, 1 is the file download, and any other value
     * is the update download. A kind that does not match the stored objects fails with
     * ClassCastException.
     */
    public final int kind;
    public final Object owner;
    public final Object primary;
    public final Object secondary;

    @Override
    public final void run() {
        if (kind == 0) {
            File file = (File) this.primary;
            Uri uri = (Uri) this.secondary;
            MainActivity activity = (MainActivity) this.owner;
            boolean copied = BackupManager.copyToUri(file, uri);
            // The temporary backup file is deleted whether or not the copy succeeded.
            file.delete();
            BackupManager.reportState(activity, "backup", copied ? "done" : "error",
                    copied ? "پشتیبان روی دستگاه ذخیره شد." : "پشتیبان ذخیره نشد؛ جای دیگری را امتحان کن.");
        } else if (kind != 1) {
            final JSONObject manifest = (JSONObject) this.primary;
            Activity container = (Activity) this.secondary;
            final AlertDialog dialog = (AlertDialog) this.owner;
            File downloadedPackage = null;
            // Only I/O errors are reported as a failed download; other errors are not.
            boolean failed = false;
            try {
                downloadedPackage = UpdateState.download(manifest);
            } catch (IOException e) {
                DiagLog.writeLine("update download failed " + e.getClass().getSimpleName());
                failed = true;
            } catch (Exception e2) {
                DiagLog.writeLine("update download failed " + e2.getClass().getSimpleName());
            }
            // The downloading flag is cleared on every outcome, before the UI task is queued.
            UpdateState.downloading = false;
            // Dialog work must run on the main thread. downloadedPackage is null whenever the
            // download threw.
            container.runOnUiThread(new UiTask(dialog, downloadedPackage, container, failed));
        } else {
            MainActivity activity = (MainActivity) this.owner;
            String url = (String) this.primary;
            String mimeType = (String) this.secondary;
            try {
                Request.Builder requestBuilder = new Request.Builder();
                requestBuilder.url(url);
                // The request carries the current session cookies, so the download happens as the
                // signed-in user.
                requestBuilder.header("Cookie", SessionManager.getCookies());
                Request request = requestBuilder.build();
                OkHttpClient httpClient = NetClients.quickClient;
                Response response = httpClient.newCall(request).execute();
                try {
                    Headers responseHeaders = response.headers();
                    ResponseBody responseBody = response.body();
                    int code = response.code();
                    // A non-200 status or a missing body becomes an IOException, so it takes the
                    // same close-and-toast path as network failures.
                    if (code != 200 || responseBody == null) {
                        throw new IOException("http " + code);
                    }
                    // Precedence is server Content-Type, then the caller's mimeType, then
                    // octet-stream. For example, "text/csv; charset=utf-8" from the server becomes
                    // mimeOnly "text/csv" on the split below.
                    String type = mimeType != null ? mimeType : "application/octet-stream";
                    String contentType = responseHeaders.get("Content-Type");
                    if (contentType != null) {
                        type = contentType;
                    }
                    // When there is no Content-Disposition header, an empty string is passed,
                    // leaving the name to be guessed from the URL.
                    String guessFileName = MainActivity.guessFileName(responseHeaders.get("Content-Disposition") != null ? responseHeaders.get("Content-Disposition") : "", url);
                    FileChooserState fileChooserState = activity.fileChooserState;
                    String mimeOnly = type.split(";")[0].trim();
                    // NO_WRAP keeps line breaks out of the output. The whole body
                    // is held in memory.
                    String encoded = Base64.encodeToString(responseBody.bytes(), Base64.NO_WRAP);
                    // The share step runs on its own thread named "file-out", so this job ends
                    // without waiting for it.
                    Thread thread = new Thread(new ShareFileTask(fileChooserState, encoded, guessFileName, mimeOnly, true, ""), "file-out");
                    thread.start();
                } catch (Throwable th) {
                    try {
                        response.close();
                    } catch (Throwable th2) {
                        th.addSuppressed(th2);
                    }
                    throw th;
                }
                response.close();
            } catch (Exception e3) {
                DiagLog.writeLine("download failed " + e3.getClass().getSimpleName());
                // Network-type exceptions, or a failed online recheck, show the "internet needed"
                // toast. Anything else, including the "http 404" IOException while online, shows
                // the generic retry toast.
                activity.sendEvent("toast", ((e3 instanceof UnknownHostException) || (e3 instanceof ConnectException) || (e3 instanceof SocketTimeoutException) || (e3 instanceof SSLException) || (e3 instanceof InterruptedIOException) || !NetworkMonitor.recheckOnline()) ? "{\"text\":\"اتصال اینترنت نیاز است.\",\"bad\":true}" : "{\"text\":\"فایل آماده نشد؛ دوباره امتحان کن.\",\"bad\":true}");
            }
        }
    }

    /**
     * Argument order differs from field order: owner comes third.
     */
    public AsyncJob(Object primary, Object secondary, Object owner, int kind) {
        this.kind = kind;
        this.primary = primary;
        this.secondary = secondary;
        this.owner = owner;
    }

    /**
     * Shortcut for the download job: kind is fixed at 1.
     */
    public AsyncJob(MainActivity activity, String url, String mimeType) {
        kind = 1;
        owner = activity;
        primary = url;
        secondary = mimeType;
    }
}
