/*
 * Holds the WebView file-input callback until onActivityResult answers it, plus the camera's
 * output Uri, which is used when a result carries no data.
 */
package app.files;

import android.net.Uri;
import android.webkit.ValueCallback;

import com.norrotra.ayar.MainActivity;

/** The activity's file traffic with the page: the file input waiting for a pick, and where the
 *  camera writes its photo. */
public final class FileChooserState {
    public final MainActivity activity;
    public ValueCallback<Uri[]> callback;
    public Uri pendingOutput;

    public FileChooserState(MainActivity activity) { this.activity = activity; }
}
