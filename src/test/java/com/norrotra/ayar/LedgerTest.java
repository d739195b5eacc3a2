/*
 * Drives the Python ledger end to end as the app calls it: a StartupJob boot on
 * PythonEngine.executor, page requests through the WebAppBridge the activity registers as AyarApp,
 * sync rounds against AppRunner.SITE, and the site offering a replacement engine. The tests share
 * static state in PythonEngine, SyncManager, LicenseManager and AppRunner.SITE, so open() and the
 * @After method reset what one test could leave for the next. Bridge calls answer asynchronously:
 * reply() waits on the engine executor, then steps the main looper until the WebView's last
 * evaluated JavaScript is the reply for the wanted request id, and parses its JSON argument.
 */
package com.norrotra.ayar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import app.backup.BridgeCallTask;
import app.backup.DiagLog;
import app.backup.LicenseManager;
import app.backup.NetworkMonitor;
import app.backup.PythonEngine;
import app.backup.SessionManager;
import app.backup.StartupJob;
import app.backup.SyncManager;
import app.backup.SyncTask;
import app.backup.WebAppBridge;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import site.AppRunner;
import site.SiteServer;

/** The Python ledger (python3 running ayar_phone) as the app calls it: the boot, the page's ledger
 *  calls through the bridge MainActivity registered, a sync round and the engine offer. */
@RunWith(AppRunner.class)
public class LedgerTest {
    /**
     * Folder of the bundled engine assets; the tests read engine.json and gold_shop.py from here
     * to compare with what PythonEngine loaded.
     */
    private static final String ENGINE = "src/main/assets/engine/";

    /**
     * Runs after each test. A null engineSource makes the site offer the bundled engine again, and
     * removing the delayed task stops a sync queued by one test's write from firing during the
     * next test.
     */
    @After
    public void offerTheBundledEngine() {
        AppRunner.SITE.engineSource = null;
        SyncManager.handler.removeCallbacks(SyncManager.delayedTask);
    }

    @Test
    public void bootLoadsTheBundledEngineAndOpensTheSignedInBook() throws Exception {
        // Resets openUid to 0 so that the assertion below proves the StartupJob itself opened book
        // 51; get() blocks until the job has finished.
        TestSupport.signIn(51);
        PythonEngine.openUid = 0;
        PythonEngine.executor.submit(new StartupJob(0)).get();
        assertEquals(51, PythonEngine.openUid);
        assertTrue(PythonEngine.engineReady && PythonEngine.hasBaseDb(51));
        // The engine's name (sha256 of the loaded file) is the one engine.json gives.
        assertEquals(new JSONObject(Files.readString(Paths.get(ENGINE + "engine.json"))).getString("sha"),
                PythonEngine.engineName);
        // status() returns a JSON string, and both open and uid must reflect the book that the
        // boot opened.
        JSONObject status = new JSONObject(PythonEngine.status());
        assertTrue(status.getBoolean("open") && status.getInt("uid") == 51);
    }

    @Test
    public void pageCallsChangeTheBookAndKeepItsOps() throws Exception {
        // Offline, so no sync sends the queued op before the test reads it through pending().
        MainActivity a = open(52, false);
        TestSupport.ledgerReady();
        WebAppBridge bridge = bridge(a);
        // The first argument is the request id, and the reply carries it back, which is how
        // reply() matches the two. The note is non-ASCII to check that the text passes through the
        // bridge and the engine unchanged.
        bridge.api("1", "POST", "entries", "{\"kind\":\"buy\",\"weight\":2.5,\"price\":100,\"note\":\"النگو\"}", "", "");
        JSONObject post = reply(a, "1");
        assertEquals(200, post.getInt("status"));
        // This is the id the engine gave the new entry; the queued op must carry it as "local".
        String local = post.getJSONObject("body").getString("id");
        // A refused write answers 400 and queues nothing.
        bridge.api("2", "POST", "entries", "{\"kind\":\"buy\",\"weight\":0,\"price\":1}", "", "");
        assertEquals(400, reply(a, "2").getInt("status"));
        bridge.api("3", "GET", "state", null, "", "");
        // entries[0] is the only entry, because the refused write added none.
        JSONObject entry = reply(a, "3").getJSONObject("body").getJSONObject("state").getJSONArray("entries").getJSONObject(0);
        assertEquals("النگو", entry.getString("note"));
        bridge.pending("4");
        JSONArray ops = reply(a, "4").getJSONArray("body");
        assertEquals(1, ops.length());
        assertEquals(local, ops.getJSONObject(0).getString("local"));
        // The site refuses the op: it leaves the outbox for the rejected list, with its reason,
        // until the page dismisses it (the page sends the id as text).
        int op = ops.getJSONObject(0).getInt("id");
        // Hands the engine a site answer marking this op not ok with reason "closed", as a sync
        // round would return it, with a 10 s limit on the call.
        PythonEngine.callWithTimeout(new SyncTask(2, "{\"ok\":true,\"results\":[{\"op\":" + op
                + ",\"ok\":false,\"reason\":\"closed\"}]}"), 10_000L);
        bridge.rejected("5");
        assertEquals("closed", reply(a, "5").getJSONArray("body").getJSONObject(0).getString("reason"));
        bridge.dismissRejected("6", String.valueOf(op));
        assertTrue(reply(a, "6").getJSONObject("body").getBoolean("ok"));
        bridge.status("7");
        JSONObject health = reply(a, "7").getJSONObject("body");
        assertTrue(health.getBoolean("open") && health.getBoolean("engineOk"));
        // Both counts are zero: the op left the outbox when it was rejected, and left the rejected
        // list when it was dismissed.
        assertEquals(0, health.getInt("pending") + health.getInt("rejected"));
    }

    @Test
    public void keptServerStateSeedsOnlyANewBook() throws Exception {
        MainActivity a = open(53, false);
        WebAppBridge bridge = bridge(a);
        // The kept state is stored through PythonEngine.executor; the no-op submit below waits for
        // it before keptState() is read.
        bridge.keepServerState("{\"settings\":{\"shop\":\"Ayar\"}}");
        PythonEngine.executor.submit(() -> null).get();
        assertEquals("Ayar", new JSONObject(bridge.keptState()).getJSONObject("settings").getString("shop"));
        // The book is created only now, seeded from the kept state, so the shop setting appears in
        // the state the page reads.
        TestSupport.ledgerReady();
        bridge.api("1", "GET", "state", null, "", "");
        assertEquals("Ayar", reply(a, "1").getJSONObject("body").getJSONObject("state")
                .getJSONObject("settings").getString("shop"));
        // Once the book exists its state.json is the book's own.
        bridge.keepServerState("{\"settings\":{\"shop\":\"Other\"}}");
        PythonEngine.executor.submit(() -> null).get();
        assertFalse(bridge.keptState().contains("Other"));
    }

    @Test
    public void theWriteSyncSendsTheOpAndTakesTheServerId() throws Exception {
        // Online this time, so the delayed sync can reach AppRunner.SITE.
        MainActivity a = open(54, true);
        TestSupport.ledgerReady();
        bridge(a).api("1", "POST", "entries", "{\"kind\":\"sell\",\"weight\":1,\"price\":70}", "", "");
        String local = reply(a, "1").getJSONObject("body").getString("id");
        // The write queued a sync 400 ms on.
        assertTrue(SyncManager.handler.hasCallbacks(SyncManager.delayedTask));
        // Advancing the main looper's clock by 400 ms fires the delayed task. The sync itself runs
        // off the main looper, so the loop below polls status() every 100 ms until nothing is
        // pending or 30 s have passed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        long deadline = System.currentTimeMillis() + 30_000L;
        while (new JSONObject(PythonEngine.status()).getInt("pending") > 0 && System.currentTimeMillis() < deadline) {
            Thread.sleep(100);
        }
        // AppRunner.SITE.ops records what the site received. The op carrying this entry's local id
        // must have been sent for uid 54, and orElseThrow fails the test if it never arrived.
        Map<String, Object> sent = AppRunner.SITE.ops.stream().filter(o -> local.equals(o.get("local")))
                .findFirst().orElseThrow();
        assertEquals(54, sent.get("uid"));
        // Grants the licence again after the sync round, before the next page call reads state.
        TestSupport.license(54);
        bridge(a).api("2", "GET", "state", null, "", "");
        // The entry's id in the state is now the server_id the site assigned to the op.
        assertEquals(sent.get("server_id"), reply(a, "2").getJSONObject("body").getJSONObject("state")
                .getJSONArray("entries").getJSONObject(0).getLong("id"));
    }

    @Test
    public void theSiteEngineIsSwappedInAndABadOneRefused() throws Exception {
        open(55, true);
        TestSupport.ledgerReady();
        // The trailing comment changes the bytes, and so the sha256, without changing what the
        // code does; that makes the swap visible through engineName.
        String source = Files.readString(Paths.get(ENGINE + "gold_shop.py")) + "\n# offered by the site\n";
        String sha = SiteServer.sha256(source.getBytes(StandardCharsets.UTF_8));
        AppRunner.SITE.engineSource = source;
        // Zeroed before each runSync so that the round fetches the offered engine, as the
        // assertions that follow expect.
        SyncManager.lastEngineFetchTime = 0;
        assertTrue(SyncManager.runSync("page", false).getBoolean("ok"));
        JSONObject status = new JSONObject(PythonEngine.status());
        assertEquals(sha, PythonEngine.engineName);
        assertTrue(status.getBoolean("open") && sha.equals(status.getString("engine")));
        // The next start loads the swapped engine again.
        PythonEngine.executor.submit(new StartupJob(0)).get();
        assertEquals(sha, PythonEngine.engineName);
        // Code that does not load, or whose sha is not its name, is refused and nothing changes.
        AppRunner.SITE.engineSource = "def setup(db:\n";
        SyncManager.lastEngineFetchTime = 0;
        TestSupport.license(55);
        SyncManager.runSync("page", false);
        assertEquals(sha, PythonEngine.engineName);
        // BridgeCallTask offers code directly with its claimed name. One extra character makes the
        // sha differ from the name, and "short" is not the sha, so both calls return FALSE.
        assertEquals(Boolean.FALSE, PythonEngine.callWithTimeout(new BridgeCallTask(source + "#", sha), 10_000L));
        assertEquals(Boolean.FALSE, PythonEngine.callWithTimeout(new BridgeCallTask(source, "short"), 10_000L));
        // DiagLog's file records the reason for each refusal.
        String log = Files.readString(DiagLog.logFile.toPath());
        assertTrue(log.contains("refused: load: SyntaxError") && log.contains("refused: sha"));
    }

    /** MainActivity started (online or not), its boot and first syncs over, then the account signed
     *  in and licensed on the start page. */
    private static MainActivity open(int uid, boolean online) throws Exception {
        // setup() takes the activity through its start. Its boot and opening sync are then drained
        // in order: the network monitor's looper, the main looper, then a no-op on each executor.
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        if (online) TestSupport.online();
        shadowOf(NetworkMonitor.mainHandler.getLooper()).idle();
        shadowOf(Looper.getMainLooper()).idle();
        PythonEngine.executor.submit(() -> null).get();
        SyncManager.executor.submit(() -> null).get();
        // Reporting the origin's ?app=1 page as started makes the bridge trust the page before
        // sign-in.
        shadowOf(a.webView).getWebViewClient().onPageStarted(a.webView, SessionManager.ORIGIN + "/?app=1", null);
        TestSupport.signIn(uid);
        TestSupport.license(uid);
        // A denial another test's sync recorded is not this account's.
        LicenseManager.deniedAt = 0;
        return a;
    }

    private static WebAppBridge bridge(MainActivity a) {
        // Returns the object MainActivity registered under the JavaScript name AyarApp.
        return (WebAppBridge) shadowOf(a.webView).getJavascriptInterface("AyarApp");
    }

    /** The page's answer to request id, as sendReply hands it to the WebView. */
    private static JSONObject reply(MainActivity a, String id) throws Exception {
        PythonEngine.executor.submit(() -> null).get();
        // sendReply evaluates window.__ayarReply(id,json). The prefix includes the quoted id, and
        // the final ")" is cut off before parsing. The loop runs up to 200 main-looper tasks,
        // checking before each one, and then fails.
        String head = "window.__ayarReply(" + JSONObject.quote(id) + ",";
        for (int i = 0; i < 200; i++) {
            String js = shadowOf(a.webView).getLastEvaluatedJavascript();
            if (js != null && js.startsWith(head)) return new JSONObject(js.substring(head.length(), js.length() - 1));
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        throw new AssertionError("no reply to " + id);
    }
}
