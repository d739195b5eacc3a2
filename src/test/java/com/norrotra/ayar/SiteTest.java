package com.norrotra.ayar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.util.Base64;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;

import app.backup.LicenseManager;
import app.backup.NetworkMonitor;
import app.backup.PythonEngine;
import app.backup.SessionManager;
import app.backup.SyncManager;
import app.backup.WebAppBridge;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import site.AppRunner;

/** The app's calls to the site stand-in: hello, the licence check, the session, sync, a download. */
@RunWith(AppRunner.class)
public class SiteTest {
    @Test
    public void helloReachesTheSite() throws Exception {
        TestSupport.online();
        SharedPreferences hello = RuntimeEnvironment.getApplication().getSharedPreferences("hello", 0);
        for (long end = System.currentTimeMillis() + 20000; hello.getLong("at", 0) == 0 && System.currentTimeMillis() < end; ) Thread.sleep(50);
        assertEquals(3, hello.getInt("code", 0));
        assertTrue(AppRunner.SITE.hellos.stream().anyMatch(q -> q.contains("d=" + LicenseManager.getDeviceId()) && q.contains("c=3")));
    }

    @Test
    public void licenceCheckComesBackDeniedWithItsReason() throws Exception {
        MainActivity a = start(71);
        bridge(a).api("u1", "GET", "state", "", "", "");
        assertEquals("app-locked", page(a, "Reply", "u1").getJSONObject("body").getString("error"));
        App.signatureValid = true;
        bridge(a).checkLicense("gate");
        JSONObject lic = page(a, "Event", "license");
        assertEquals("denied", lic.getString("state"));
        assertEquals("unlicensed", lic.getString("reason"));
        assertEquals("unlicensed", lic.getJSONObject("info").getJSONObject("denied").getString("reason"));
        assertTrue(LicenseManager.deniedAt > 0);
    }

    @Test
    public void loginOpensTheSiteWhenOnlineElseAToast() throws Exception {
        MainActivity a = start(0);
        bridge(a).login();
        assertEquals(SessionManager.ORIGIN + "/login", shadowOf(a.webView).getLastLoadedUrl());
        offline();
        bridge(a).login();
        assertTrue(page(a, "Event", "toast").getBoolean("bad"));
    }

    @Test
    public void sessionIsStoredPutBackAndItsCsrfFetched() throws Exception {
        TestSupport.signIn(77);
        String token = SessionManager.prefs.getString("token", "");
        String csrf = SessionManager.prefs.getString("csrf", "");
        assertEquals(AppRunner.SITE.sessions.get(token)[1], csrf);
        CookieManager.getInstance().removeAllCookies(null);
        assertFalse(SessionManager.hasSession());
        SessionManager.restoreSessionCookies();
        assertEquals(token, SessionManager.findCookie(SessionManager.getCookies(), "gold_session"));
        assertEquals(csrf, SessionManager.findCookie(SessionManager.getCookies(), "gold_csrf"));
        CookieManager.getInstance().setCookie(SessionManager.ORIGIN, "gold_csrf=; Max-Age=0; Path=/");
        assertEquals(csrf, SessionManager.fetchCsrfToken());
    }

    @Test
    public void syncSendsTheWriteAndAppliesTheAnswer() throws Exception {
        MainActivity a = start(72);
        TestSupport.license(72);
        WebAppBridge bridge = bridge(a);
        bridge.api("w1", "POST", "entries", "{\"kind\":\"buy\",\"weight\":2,\"price\":5}", "", "");
        assertEquals(200, page(a, "Reply", "w1").getInt("status"));
        bridge.sync(false);
        JSONObject sync = page(a, "Event", "sync");
        assertTrue(sync.getBoolean("ok"));
        assertEquals(1, sync.getInt("applied"));
        assertEquals(0, sync.getInt("pending"));
        assertTrue(AppRunner.SITE.ops.stream().anyMatch(op -> "72".equals(String.valueOf(op.get("uid"))) && "entries".equals(op.get("path"))));
    }

    @Test
    public void sameOriginDownloadIsFetchedAndShared() throws Exception {
        MainActivity a = start(78);
        shadowOf(a.webView).getDownloadListener().onDownloadStart(SessionManager.buildApiUrl("export"), "", "", "text/csv", 0);
        Intent chooser = awaitStarted(a);
        Intent inner = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("content://com.norrotra.ayar.files/out/gold-export.csv", inner.getData().toString());
        assertEquals("text/csv", inner.getType());
        assertTrue(Files.readString(new File(a.getCacheDir(), "out/gold-export.csv").toPath()).startsWith("server_id"));
    }

    // Rules, branches and errors.

    @Test
    public void licenceHoldsOnlyForItsAccountDeviceHostAndTime() throws Exception {
        TestSupport.license(75);
        assertTrue(LicenseManager.isLicensedFor(75));
        assertFalse(LicenseManager.isLicensedFor(76));
        long iat = LicenseManager.licenseClaims.getLong("iat");
        LicenseManager.licenseClaims.put("iat", iat + 11 * 60_000L);
        assertFalse(LicenseManager.isLicensedFor(75));
        LicenseManager.licenseClaims.put("iat", iat).put("exp", iat - 1);
        assertFalse(LicenseManager.isLicensedFor(75));
        TestSupport.license(75);
        LicenseManager.licenseClaims.put("aud", "other.example");
        assertFalse(LicenseManager.isLicensedFor(75));
        TestSupport.license(75);
        App.signatureValid = false;
        assertFalse(LicenseManager.isLicensedFor(75));
    }

    @Test
    public void sessionTokenRules() throws Exception {
        assertEquals(9, SessionManager.parseUid(token("9:1700000000:a:b:c")));
        assertEquals(1_700_000_000_000L, SessionManager.tokenExpiryMillis(token("9:1700000000:a:b:c")));
        assertEquals(0, SessionManager.parseUid(token("9:1700000000:a")));
        assertEquals(0, SessionManager.tokenExpiryMillis(token("9:1700000000:a")));
        // A token ending within a minute is kept in prefs but not put into the jar.
        String soon = token("9:" + (System.currentTimeMillis() / 1000 + 30) + ":a:b");
        SessionManager.storeSession(9, soon, "c");
        assertEquals(soon, SessionManager.prefs.getString("token", ""));
        assertFalse(SessionManager.hasSession());
    }

    @Test
    public void syncGatesEngineOnlineSessionLicence() throws Exception {
        start(0);
        PythonEngine.engineReady = false;
        try {
            assertEquals("engine", SyncManager.runSync("page", false).getString("reason"));
        } finally {
            PythonEngine.engineReady = true;
        }
        offline();
        assertEquals("offline", SyncManager.runSync("page", false).getString("reason"));
        TestSupport.online();
        assertEquals("login", SyncManager.runSync("page", false).getString("reason"));
        TestSupport.signIn(73);
        App.signatureValid = true;
        assertEquals("locked", SyncManager.runSync("page", false).getString("reason"));
        // Within five minutes of a denial a tick stays locked without asking again.
        LicenseManager.prefs.edit().remove("denied").commit();
        assertEquals("locked", SyncManager.runSync("tick", false).getString("reason"));
        assertFalse(LicenseManager.prefs.contains("denied"));
    }

    @Test
    public void aRecheckAheadOfTheNetworkCallbackTellsThePageAndClearsTheBackoff() throws Exception {
        MainActivity a = start(0);
        offline();
        TestSupport.netSettled();
        NetworkMonitor.markServerDown();
        shadowOf(Looper.getMainLooper()).idle();
        // The callback for the same network and flag waits on the "net" thread behind this.
        CountDownLatch callback = new CountDownLatch(1);
        NetworkMonitor.mainHandler.post(() -> { try { callback.await(); } catch (InterruptedException ignored) {} });
        try {
            TestSupport.online();
            assertEquals(0, NetworkMonitor.failCount);
            assertTrue(page(a, "Event", "net").getBoolean("online"));
        } finally {
            callback.countDown();
        }
    }

    @Test
    public void syncRenewsAStaleCsrfAndStopsOnAnUnknownSession() throws Exception {
        start(74);
        TestSupport.license(74);
        CookieManager.getInstance().setCookie(SessionManager.ORIGIN, "gold_csrf=stale; Path=/");
        assertTrue(SyncManager.runSync("page", false).getBoolean("ok"));
        CookieManager.getInstance().removeAllCookies(null);
        CookieManager.getInstance().setCookie(SessionManager.ORIGIN,
                "gold_session=" + token("79:" + (System.currentTimeMillis() / 1000 + 3600) + ":a:b") + "; Path=/");
        TestSupport.license(79);
        assertEquals("login", SyncManager.runSync("page", false).getString("reason"));
        assertEquals("login", LicenseManager.checkLicense("gate").getString("state"));
    }

    @Test
    public void otherOriginDownloadGoesOutAndAFailedOneToasts() throws Exception {
        MainActivity a = start(0);
        DownloadListener downloads = shadowOf(a.webView).getDownloadListener();
        downloads.onDownloadStart("https://elsewhere.example/f.pdf", "", "", "application/pdf", 0);
        assertEquals("https://elsewhere.example/f.pdf", shadowOf(a).getNextStartedActivity().getDataString());
        // No session: the site answers 401.
        downloads.onDownloadStart(SessionManager.buildApiUrl("export"), "", "", "text/csv", 0);
        assertTrue(page(a, "Event", "toast").getBoolean("bad"));
    }

    /** MainActivity on its start page, online, signed in as uid (0: not), the ledger up, the open sync done. */
    private static MainActivity start(int uid) throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        String url = shadowOf(a.webView).getLastLoadedUrl();
        shadowOf(a.webView).getWebViewClient().onPageStarted(a.webView, url, null);
        TestSupport.online();
        if (uid > 0) TestSupport.signIn(uid);
        TestSupport.ledgerReady();
        SyncManager.executor.submit(() -> null).get();
        return a;
    }

    private static WebAppBridge bridge(MainActivity a) {
        return (WebAppBridge) shadowOf(a.webView).getJavascriptInterface("AyarApp");
    }

    private static void offline() {
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), ShadowNetworkCapabilities.newInstance());
        NetworkMonitor.recheckOnline();
    }

    private static String token(String raw) {
        return Base64.encodeToString(raw.getBytes(), Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }

    /** What the app hands the page's window.__ayar<kind>(name, json), the main looper run a task at a time. */
    private static JSONObject page(MainActivity a, String kind, String name) throws Exception {
        String prefix = "window.__ayar" + kind + "(" + JSONObject.quote(name) + ",";
        for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            while (!shadowOf(Looper.getMainLooper()).isIdle()) {
                shadowOf(Looper.getMainLooper()).runOneTask();
                String js = shadowOf(a.webView).getLastEvaluatedJavascript();
                if (js != null && js.startsWith(prefix)) return new JSONObject(js.substring(prefix.length(), js.length() - 1));
            }
        }
        throw new AssertionError(prefix);
    }

    private static Intent awaitStarted(MainActivity a) throws Exception {
        for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent started = shadowOf(a).getNextStartedActivity();
            if (started != null) return started;
        }
        throw new AssertionError();
    }
}
