/*
 * Connects WebView chrome events to the activity. JavaScript alerts and confirms go to
 * MainActivity.showConfirm. Microphone requests are handled by onPermissionRequest, file inputs
 * open a system picker that can also offer the camera, and console errors are written to DiagLog.
 * Two pieces of state on the activity carry work across calls: pendingPermission holds a request
 * that is waiting on the runtime permission dialog (request code 61), and fileChooserState holds
 * the page's callback and the camera output URI while the chooser started with request code 41 is
 * open.
 */
package app.backup;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.ConsoleMessage;
import android.webkit.JsResult;
import android.webkit.MimeTypeMap;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import androidx.core.content.FileProvider;

import app.files.FileChooserState;

import com.norrotra.ayar.MainActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

public final class ChromeClient extends WebChromeClient {
    public final MainActivity activity;

    public ChromeClient(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final boolean onJsAlert(WebView view, String url, String message, JsResult result) {
        MainActivity.showConfirm(activity, message, false, result);
        // Returning true means the dialog is handled here. The page's alert call waits until the
        // JsResult passed to showConfirm is completed.
        return true;
    }

    @Override
    public final boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
        MainActivity.showConfirm(activity, message, true, result);
        return true;
    }

    @Override
    public final void onPermissionRequest(PermissionRequest request) {
        // A request with no origin counts as coming from another site.
        boolean fromSite = request.getOrigin() != null
                && SessionManager.isSameOrigin(request.getOrigin().toString());
        boolean wantsMic = false;
        for (String res : request.getResources()) {
            // Other resources in the request do not count toward this check, and only audio
            // capture is granted below, even when more was asked for.
            if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(res)) wantsMic = true;
        }
        if (!fromSite || !wantsMic || !LicenseManager.isLicensedNow()) {
            request.deny();
            return;
        }
        if (activity.checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                == PackageManager.PERMISSION_GRANTED) {
            request.grant(new String[]{PermissionRequest.RESOURCE_AUDIO_CAPTURE});
        } else {
            // Only one request can wait for the system dialog. An older one is denied so that its
            // page is not left waiting.
            if (activity.pendingPermission != null) activity.pendingPermission.deny();
            activity.pendingPermission = request;
            activity.requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, 61);
        }
    }

    @Override
    public final void onPermissionRequestCanceled(PermissionRequest request) {
        // The slot is cleared only when it still holds this request, so a newer pending request
        // stays in place.
        if (activity.pendingPermission == request) activity.pendingPermission = null;
    }

    @Override
    public final boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback,
                                     WebChromeClient.FileChooserParams params) {
        FileChooserState fcs = activity.fileChooserState;
        MainActivity host = fcs.activity;
        // Release any earlier callback before taking the new one.
        ValueCallback<Uri[]> previous = fcs.callback;
        // Answering null closes the earlier chooser as cancelled. A callback that is never
        // answered would stop that file input from opening again.
        if (previous != null) previous.onReceiveValue(null);
        fcs.callback = callback;

        Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
        pick.addCategory(Intent.CATEGORY_OPENABLE);
        String[] accept = (params == null) ? null : params.getAcceptTypes();

        ArrayList<String> mimes = new ArrayList<>();
        if (accept != null) {
            for (String a : accept) {
                // One accept entry can hold a comma-separated list. For example, "image/png, .pdf"
                // gives "image/png" and, through MimeTypeMap, "application/pdf". Extensions with
                // no known type are dropped.
                for (String token : a.split(",")) {
                    String t = token.trim();
                    if (t.isEmpty()) continue;
                    if (t.startsWith(".")) {   // normalize ".jpg" to MIME type
                        String ext = t.substring(1).toLowerCase(Locale.ROOT);
                        String m = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
                        if (m != null) mimes.add(m);
                        continue;
                    }
                    mimes.add(t);
                }
            }
        }
        if (mimes.isEmpty()) {
            pick.setType("*/*");
        } else if (mimes.size() == 1) {
            pick.setType(mimes.get(0));
        } else {
            pick.setType("*/*");
            pick.putExtra(Intent.EXTRA_MIME_TYPES, mimes.toArray(new String[0]));
        }
        if (params != null && params.getMode() == WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE)
            pick.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);

        Intent chooser = Intent.createChooser(pick, "انتخاب فایل");

        // Camera entry, offered when no type filter is given or an image type is accepted.
        fcs.pendingOutput = null;
        // For example, ".jpg" maps to "image/jpeg", which enables the camera entry, while
        // "application/pdf" alone does not.
        boolean photoAllowed = mimes.isEmpty();
        for (String m : mimes) if (m.startsWith("image/")) photoAllowed = true;
        if (photoAllowed) {
            try {
                File dir = new File(host.getCacheDir(), "in");
                dir.mkdirs();
                File[] old = dir.listFiles();
                if (old != null) {
                    for (File f : old)
                        if (System.currentTimeMillis() - f.lastModified() > 3_600_000L) f.delete();
                }
                File out = new File(dir, "photo-" + System.currentTimeMillis() + ".jpg");
                fcs.pendingOutput = FileProvider.getUriForFile(
                        host, host.getPackageName() + ".files", out);
                Intent cam = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                cam.putExtra(MediaStore.EXTRA_OUTPUT, fcs.pendingOutput);
                cam.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                        | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                // The ClipData lets the grant flags apply to the output URI for the camera app.
                cam.setClipData(ClipData.newRawUri("photo", fcs.pendingOutput));
                chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{cam});
            } catch (RuntimeException e) {
                fcs.pendingOutput = null;
            }
        }
        try {
            host.startActivityForResult(chooser, 41);
        } catch (ActivityNotFoundException e) {
            // When no picker app exists, the callback is cleared and answered with null at once,
            // so the file input is released.
            fcs.callback = null;
            callback.onReceiveValue(null);
        }
        return true;
    }

    @Override
    public final boolean onConsoleMessage(ConsoleMessage cm) {
        if (cm.messageLevel() == ConsoleMessage.MessageLevel.ERROR) {
            String m = cm.message(), s = cm.sourceId();
            // Strip scheme and host, keep the last 80 characters of the source.
            String src = (s == null) ? "" : s.replaceAll("^https?://[^/]+", "");
            if (src.length() > 80) src = src.substring(src.length() - 80);
            if (m == null) m = "";
            DiagLog.writeLine("JS ERROR " + (m.length() > 300 ? m.substring(0, 300) : m) + " @" + src + ":" + cm.lineNumber());
        }
        // Returning true for every level tells WebView the message is handled, so it does not do
        // its own logging.
        return true;
    }
}
