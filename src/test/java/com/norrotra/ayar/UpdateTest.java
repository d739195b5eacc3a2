package com.norrotra.ayar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;

import app.backup.SessionManager;
import app.backup.SyncManager;
import app.backup.UpdateState;
import app.backup.WebAppBridge;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import site.AppRunner;

/** Job 10: the release the site offers on a sync, its download into cache/update and the installer. */
@RunWith(AppRunner.class)
public class UpdateTest {
    private MainActivity activity;
    private WebAppBridge bridge;

    /** Signed in, licensed, online, the start page loaded; the site offers release code. */
    private void offered(int code) throws Exception {
        AppRunner.SITE.releaseCode = code;
        AppRunner.SITE.releaseBytes = "stand-in release".getBytes(StandardCharsets.UTF_8);
        UpdateState.downloading = false;
        BackupTest.freshFileProvider();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestSupport.signIn(1);
        TestSupport.license(1);
        TestSupport.online();
        TestSupport.ledgerReady();
        String url = SessionManager.ORIGIN + "/?app=1";
        shadowOf(activity.webView).getWebViewClient().onPageStarted(activity.webView, url, null);
        bridge = new WebAppBridge(activity);
        SyncManager.runSync("test", false);
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
    }

    /** Taps install and runs the main looper until the progress dialog, if one was shown, closes. */
    private Intent install() throws Exception {
        bridge.installUpdate();
        AlertDialog progress = ShadowAlertDialog.getLatestAlertDialog();
        for (long end = System.currentTimeMillis() + 20000; progress != null && progress.isShowing()
                && System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void offeredReleaseIsDownloadedAndInstalled() throws Exception {
        offered(5);
        JSONObject info = new JSONObject(bridge.updateInfo());
        assertTrue(info.getBoolean("available"));
        assertEquals(5, info.getInt("version_code"));
        Intent intent = install();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("application/vnd.android.package-archive", intent.getType());
        assertEquals("content://com.norrotra.ayar.files/update/app-5.apk", intent.getData().toString());
        File apk = new File(activity.getCacheDir(), "update/app-5.apk");
        assertEquals("stand-in release", new String(Files.readAllBytes(apk.toPath()), StandardCharsets.UTF_8));
        assertFalse(new JSONObject(bridge.updateInfo()).getBoolean("downloading"));
    }

    @Test
    public void fileWithAnotherHashIsRefused() throws Exception {
        offered(6);
        AppRunner.SITE.releaseBytes = "altered release".getBytes(StandardCharsets.UTF_8);
        assertNull(install());
        assertFalse(new File(activity.getCacheDir(), "update/app-6.apk").exists());
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("دریافت نسخهٔ تازه ممکن نشد"));
    }

    @Test
    public void releaseAtThisCodeIsWithdrawn() throws Exception {
        offered(7);
        assertTrue(new JSONObject(bridge.updateInfo()).getBoolean("available"));
        AppRunner.SITE.releaseCode = 3;
        TestSupport.license(1);
        SyncManager.runSync("test", false);
        assertFalse(new JSONObject(bridge.updateInfo()).getBoolean("available"));
        assertNull(install());
        assertFalse(UpdateState.downloading);
    }
}
