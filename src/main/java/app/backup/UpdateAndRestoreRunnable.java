/*
 * Runs one of three UI actions by kind; target is a WebAppBridge for kinds 0 and 1 and an
 * AppWebViewClient otherwise. Kind 0 starts an update download from the release JSON cached in
 * UpdateState.prefs, after checking the version code, install permission and connectivity. Kind 1
 * opens a system file picker for a restore. Any other kind rebuilds the WebView and loads the
 * start page, which AppWebViewClient requests after a lost renderer.
 */
package app.backup;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Build;

import com.norrotra.ayar.MainActivity;

import org.json.JSONException;
import org.json.JSONObject;

public final class UpdateAndRestoreRunnable implements Runnable {
    public final int kind;
    /**
     * Cast according to kind, so a target of the wrong type throws ClassCastException.
     */
    public final Object target;

    public UpdateAndRestoreRunnable(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0:
                MainActivity self = ((WebAppBridge) target).activity;
                // While a download is flagged, a new request returns without any dialog.
                if (UpdateState.downloading) {
                    return;
                }
                JSONObject rel;
                try {
                    // A missing release falls back to "{}", which gives version_code 0 and stops
                    // at the next check; unparseable JSON stops here.
                    rel = new JSONObject(UpdateState.prefs.getString("release", "{}"));
                } catch (JSONException ignored) {
                    return;
                }
                // Only a version_code above 3 continues, e.g. 3 stops and 4 goes on.
                if (rel.optInt("version_code") <= 3) {
                    return;
                }
                // From API 26, without permission to install packages, a dialog offers a settings
                // button (SettingsClickListener kind 2) and the update stops.
                if (Build.VERSION.SDK_INT >= 26 && !self.getPackageManager().canRequestPackageInstalls()) {
                    FontUtils.showFontDialog(new AlertDialog.Builder(self, android.R.style.Theme_DeviceDefault_Dialog_Alert)
                            .setTitle("\u0627\u062c\u0627\u0632\u0647\u0654 \u0646\u0635\u0628 \u0646\u0633\u062e\u0647\u0654 \u062a\u0627\u0632\u0647")
                            .setMessage("\u0628\u0631\u0627\u06cc \u0646\u0635\u0628 \u0646\u0633\u062e\u0647\u0654 \u062a\u0627\u0632\u0647\u060c \u06cc\u06a9 \u0628\u0627\u0631 \u0628\u0647 \u0639\u06cc\u0627\u0631 \u0627\u062c\u0627\u0632\u0647\u0654 \u00ab\u0646\u0635\u0628 \u0628\u0631\u0646\u0627\u0645\u0647\u200c\u0647\u0627\u06cc \u0646\u0627\u0634\u0646\u0627\u0633\u00bb \u0631\u0627 \u0628\u062f\u0647\u061b \u0628\u0639\u062f \u062f\u0648\u0628\u0627\u0631\u0647 \u00ab\u0646\u0635\u0628\u00bb \u0631\u0627 \u0628\u0632\u0646.")
                            .setPositiveButton("رفتن به تنظیمات", new SettingsClickListener(self, 2))
                            .setNegativeButton("\u0628\u0639\u062f\u0627\u064b", null));
                    return;
                }
                if (!NetworkMonitor.recheckOnline()) {
                    FontUtils.showFontDialog(new AlertDialog.Builder(self, android.R.style.Theme_DeviceDefault_Dialog_Alert)
                            .setMessage("اتصال اینترنت نیاز است.")
                            .setPositiveButton("باشه", null));
                    return;
                }
                // The flag is set before the worker starts, so a repeated tap cannot start a
                // second download.
                UpdateState.downloading = true;
                // The progress dialog cannot be cancelled and is handed to AsyncJob along with the
                // release JSON; the version name's digits go through toPersianDigits.
                AlertDialog progress = FontUtils.showFontDialog(new AlertDialog.Builder(self, android.R.style.Theme_DeviceDefault_Dialog_Alert)
                        .setMessage("\u062f\u0631 \u062d\u0627\u0644 \u062f\u0631\u06cc\u0627\u0641\u062a \u0646\u0633\u062e\u0647\u0654 "
                                + FontUtils.toPersianDigits(rel.optString("version_name")) + " \u2026")
                        .setCancelable(false));
                new Thread(new AsyncJob(rel, self, progress, 2), "update").start();
                return;
            case 1:
                MainActivity self3 = ((WebAppBridge) target).activity;
                Intent pick = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                pick.addCategory(Intent.CATEGORY_OPENABLE);
                pick.setType("*/*");
                try {
                    // The picked document comes back to the activity with request code 52.
                    self3.startActivityForResult(pick, 52);
                } catch (ActivityNotFoundException e) {
                    // If no app can handle the picker, a restore error is reported instead of the
                    // exception escaping.
                    BackupManager.reportState(self3, "restore", "error",
                            "انتخاب فایل روی این دستگاه ممکن نشد.");
                }
                return;
            default:
                MainActivity self4 = ((AppWebViewClient) target).activity;
                // The view is recreated first, so the start page loads into the new WebView.
                self4.createWebView();
                self4.loadStartPage();
                return;
        }
    }
}
