package com.norrotra.ayar;

import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import app.backup.LicenseManager;
import app.backup.NetClients;
import app.backup.NetUtils;
import app.backup.NetworkMonitor;
import app.backup.PythonEngine;
import app.backup.SessionManager;
import app.backup.SyncManager;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;

import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

/** What tests share: a request as the WebView makes it, a page read back, a sign-in at the site
 *  stand-in, and the licence a test itself grants so that its job runs behind the check. */
public final class TestSupport {
    public static WebResourceRequest get(String url) {
        return get(url, true);
    }

    /** A page's own request (mainFrame false) for a font or image. */
    public static WebResourceRequest get(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    public static String read(WebResourceResponse response) throws Exception {
        try (InputStream in = response.getData()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toString(StandardCharsets.UTF_8.name());
        }
    }

    /** Signs in at the stand-in's /login; its cookies go into the WebView jar as the app takes them. */
    public static void signIn(int uid) throws Exception {
        Request request = new Request.Builder().url(SessionManager.ORIGIN + "/login?uid=" + uid).build();
        try (Response response = NetClients.quickClient.newCall(request).execute()) {
            SessionManager.syncCookiesFromResponse(response);
        }
    }

    /** The test's own grant: claims for this device and host, valid for a day, and a backup key. */
    public static void license(int uid) throws Exception {
        App.signatureValid = true;
        long now = NetUtils.trustedCurrentTimeMillis();
        LicenseManager.licenseClaims = new JSONObject().put("uid", uid).put("dev", LicenseManager.getDeviceId())
                .put("aud", LicenseManager.audienceHost()).put("iat", now).put("exp", now + 86_400_000L);
        LicenseManager.prefs.edit().putString("bk:" + uid, "AAECAwQFBgcICQoLDA0ODxAREhMUFRYXGBkaGxwdHh8=").commit();
    }

    /** The active network gets internet, as a connected device has. */
    public static void online() {
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
        NetworkMonitor.recheckOnline();
    }

    /** The network callbacks on the "net" thread have run, and the sync a change asked for is over,
     *  its licence answer with it. */
    public static void netSettled() throws Exception {
        shadowOf(NetworkMonitor.mainHandler.getLooper()).idle();
        SyncManager.executor.submit(() -> null).get();
    }

    /** Waits for the Python ledger to boot and open the signed-in book. */
    public static void ledgerReady() throws Exception {
        PythonEngine.readyLatch.await();
        PythonEngine.openUid = 0;
        PythonEngine.refreshUid();
    }
}
