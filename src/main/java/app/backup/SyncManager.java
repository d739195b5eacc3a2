/*
 * Keeps sync state in static fields and runs sync rounds on one worker thread, with a separate
 * handler thread for timers. requestSync lets only one round start at a time: later requests are
 * queued under lock, merged into one with their force flags OR-ed, and their waiters collected.
 * runSync waits for the engine, then checks connectivity, session and license. It then loops,
 * posting engine-built JSON to app/sync and passing each accepted reply back to the engine, and
 * goes again while a full 40-op batch still leaves work pending. Every exit returns a summary JSON
 * with ok plus a reason or totals, and network or server failures back off through scheduleRetry
 * while active.
 */
package app.backup;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.webkit.CookieManager;

import com.norrotra.ayar.MainActivity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeoutException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;


import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/** Coordinates sync rounds between the local engine and the server. */
public abstract class SyncManager {

    // ---- periodic sync -----------------------------------------------------
    public static final Handler handler;
    static { HandlerThread t = new HandlerThread("sync-timer"); t.start(); handler = new Handler(t.getLooper()); }
    /**
     * Set by setActive; when false, scheduleRetry posts nothing.
     */
    public static volatile boolean active = false;
    /**
     * Compared in setActive against a 2-minute window and written only after a successful full
     * round.
     */
    public static volatile long lastFullSyncTime = 0;        // elapsedRealtime of last full round
    /**
     * Zero means no fetch has happened yet, which the offer check treats as eligible.
     */
    public static volatile long lastEngineFetchTime = 0;     // throttle: one engine fetch per 30 min
    /**
     * Set true on a 404 or an "online-only" refusal, and reset to false by any reply the server
     * accepts.
     */
    public static volatile boolean onlineOnly = false;
    /**
     * Index into RETRY_DELAYS_MS; scheduleRetry raises it by one and a successfully applied round
     * sets it back to zero.
     */
    public static volatile int retryCount = 0;
    /**
     * Retries beyond the fifth keep reusing the last entry, so the delay tops out at 60000 ms.
     */
    private static final long[] RETRY_DELAYS_MS = {3000, 8000, 15000, 30000, 60000};
    /**
     * Posted on handler by scheduleRetry and removed once a round is applied, so at most one retry
     * is pending.
     */
    public static final StartupJob retryTask = new StartupJob(2);

    /**
     * Removing periodicTask first keeps repeated calls from stacking timers; turning off only
     * clears it and the flag.
     */
    public static void setActive(boolean on) {
        active = on;
        handler.removeCallbacks(periodicTask);
        if (on) {
            // Forces a full round when more than 120000 ms have passed since the last full one,
            // e.g. last at 1,000,000 and now 1,150,000 gives 150,000, so it is full.
            requestSync("open", SystemClock.elapsedRealtime() - lastFullSyncTime > 120000L, null);
            handler.postDelayed(periodicTask, 45000L);
        }
    }

    /**
     * First posted 45 s after setActive(true).
     */
    public static final TickRunnable periodicTask = new TickRunnable();

    /**
     * A single thread, so submitted Tasks run one after another and never overlap.
     */
    public static final ExecutorService executor = Executors.newSingleThreadExecutor(new NamedThreadFactory(3));
    public static final MediaType jsonMediaType =
            MediaType.get("application/json; charset=utf-8");

    public static volatile ActivityHolder holder;

    // --- single-flight + coalescing -------------------------------------------
    public static final Object lock = new Object();
    /**
     * These four are read and written only under lock here; running marks a round in flight,
     * queued and queuedForced describe one merged follow-up, and pendingCallbacks holds every
     * waiter.
     */
    public static boolean running = false;
    public static boolean queued = false;
    public static boolean queuedForced = false;
    public static final ArrayList<SyncWaiter> pendingCallbacks = new ArrayList<SyncWaiter>();

    /**
     * Label of the last failure, e.g. "http 502" or "network"; set to empty after an accepted
     * round.
     */
    public static volatile String status = "";
    /**
     * Wall-clock milliseconds of the last applied round, unlike the elapsedRealtime stamps above.
     */
    public static volatile long lastSyncTime = 0;

    /** Starts a sync on the worker; while one is running the request is queued
     *  and merged with any other queued request. */
    public static void requestSync(final String why, boolean force, SyncWaiter onDone) {
        synchronized (lock) {
            if (onDone != null) pendingCallbacks.add(onDone);
            if (running) { queued = true; queuedForced |= force; return; }
            running = true;
        }
        // Submitted after the lock is released, so the lock is never held while handing work to
        // the executor.
        executor.execute(new Task(why, force, 1));
    }

    // -- the actual conversation --------------------------------------------
    public static JSONObject runSync(String why, boolean wantFull) throws InterruptedException, ExecutionException,
            TimeoutException, JSONException {
        // Every return path fills in ok, then either reason or mode and totals.
        JSONObject summary = new JSONObject();
        try { summary.put("why", why); } catch (JSONException ignored) {}

        // wait up to 30 s for the engine to become ready
        if (PythonEngine.readyLatch.getCount() != 0) {
            long deadline = SystemClock.elapsedRealtime() + 30000L;
            while (PythonEngine.readyLatch.getCount() != 0 && SystemClock.elapsedRealtime() < deadline) {
                SystemClock.sleep(100L);
            }
        }
        if (!PythonEngine.engineReady) {
            try { summary.put("ok", false); } catch (JSONException ignored) {}
            try { summary.put("reason", "engine"); } catch (JSONException ignored) {}
            return summary;
        }
        if (!NetworkMonitor.recheckOnline()) {
            try { summary.put("ok", false); } catch (JSONException ignored) {}
            try { summary.put("reason", "offline"); } catch (JSONException ignored) {}
            return summary;
        }

        SessionManager.restoreSessionCookies();
        if (!SessionManager.hasSession()) {
            // With a known user id but no session, the engine is called once with a 10 s limit;
            // the round still ends as "login".
            if (SessionManager.currentUserId() > 0)
                PythonEngine.callWithTimeout(new SessionCallable(2), 10000L);
            try { summary.put("ok", false); } catch (JSONException ignored) {}
            try { summary.put("reason", "login"); } catch (JSONException ignored) {}
            return summary;
        }

        // The license check is skipped entirely while the license holds.
        if (!LicenseManager.isLicensedNow()) {
            // a denial in the last 5 minutes blocks automatic syncs
            if (("tick".equals(why) || "write".equals(why) || "retry".equals(why))
                    && LicenseManager.deniedAt > 0
                    && SystemClock.elapsedRealtime() - LicenseManager.deniedAt < 300000L) {
                try { summary.put("ok", false); } catch (JSONException ignored) {}
                try { summary.put("reason", "locked"); } catch (JSONException ignored) {}
                return summary;
            }
            String lic = LicenseManager.checkLicense("sync").optString("state");
            if (!"ok".equals(lic)) {
                try { summary.put("ok", false); } catch (JSONException ignored) {}
                // denied maps to locked, offline to unreachable and login to login; any other
                // state, including empty, maps to error.
                String reason = "denied".equals(lic) ? "locked"
                              : "offline".equals(lic) ? "unreachable"
                              : !"login".equals(lic) ? "error" : "login";
                try { summary.put("reason", reason); } catch (JSONException ignored) {}
                if ("denied".equals(lic)) {
                    final MainActivity activity = MainActivity.instance;
                    if (activity != null) activity.mainHandler.post(new MainActivityActionRunnable(activity, 6));
                }
                // Only an unreachable license server triggers a backoff retry.
                if ("offline".equals(lic)) scheduleRetry();
                return summary;
            }
        }

        // only the first round may be full or retried after a 403
        boolean csrfRetried = false;
        JSONObject r = null;
        int attempts = 0;
        int totalApplied = 0, totalPending = 0;
        while (true) {
            attempts++;
            // Each pass either returns, or continues once after a 403 or after a capped batch, so
            // 40 is a hard stop on batch rounds.
            if (attempts > 40) break;
            boolean fullThisRound = wantFull && !csrfRetried;
            // The engine builds the request within 30 s; missing ops count as zero for the
            // batch-cap test below.
            JSONObject req = new JSONObject((String) PythonEngine.callWithTimeout(new SyncRequestTask(fullThisRound), 30000L));
            req.put("hw", LicenseManager.deviceInfo());
            int opCount = req.optJSONArray("ops") == null ? 0 : req.optJSONArray("ops").length();
            String body = req.toString();

            int code;
            String txt;
            // Holds the start time until the call finishes, then becomes the round-trip duration.
            long rttMs = SystemClock.elapsedRealtime();
            try {
                String csrf = SessionManager.fetchCsrfToken();
                Request.Builder builder = new Request.Builder();
                builder.url(SessionManager.buildApiUrl("app/sync"));
                builder.header("Cookie", SessionManager.getCookies());
                builder.header("X-CSRF-Token", csrf);
                builder.header("Accept", "application/json");
                builder.get();
                // Replaces the GET set above, so the request goes out as a POST with the JSON
                // body.
                builder.method("POST", RequestBody.create(body, jsonMediaType));
                Request httpReq = builder.build();
                // 60 s client for the sync call
                OkHttpClient heavy = NetClients.clientWithTimeout(60000);
                // try-with-resources closes the response after the body has been read into txt.
                try (Response rsp = heavy.newCall(httpReq).execute()) {
                    code = rsp.code();
                    if (rsp.body() != null) {
                        txt = rsp.body().string();
                    } else {
                        txt = "";
                    }
                    if (code == 200) {
                        // Response cookies are stored only on a 200.
                        SessionManager.syncCookiesFromResponse(rsp);
                    }
                }
            } catch (IOException e) {
                NetClients.logFailure("sync", e);
                NetworkMonitor.markServerDown();
                status = "network";
                scheduleRetry();
                try { summary.put("ok", false); } catch (JSONException ignored) {}
                try { summary.put("reason", "unreachable"); } catch (JSONException ignored) {}
                return summary;
            }
            rttMs = SystemClock.elapsedRealtime() - rttMs;

            if (code == 401) {
                NetworkMonitor.markServerUp();
                // A 401 proves the server is reachable; the engine is called to handle the session
                // before the round ends as "login".
                PythonEngine.callWithTimeout(new SessionCallable(3), 10000L);
                status = "login";
                try { summary.put("ok", false); } catch (JSONException ignored) {}
                try { summary.put("reason", "login"); } catch (JSONException ignored) {}
                return summary;
            }
            // The CSRF cookie is expired with Max-Age=0 and the loop rebuilds the request with a
            // new token. A second 403 falls through to the generic refusal below.
            if (code == 403 && !csrfRetried) {
                // clear the CSRF cookie and try once more
                CookieManager.getInstance().setCookie(SessionManager.ORIGIN, "gold_csrf=; Max-Age=0; Path=/");
                csrfRetried = true;
                continue;
            }
            // A 404 counts as success in online mode, not as a failure.
            if (code == 404) {
                NetworkMonitor.markServerUp();
                onlineOnly = true;
                status = "";
                try { summary.put("ok", true); } catch (JSONException ignored) {}
                try { summary.put("mode", "online"); } catch (JSONException ignored) {}
                return summary;
            }
            // Retries are scheduled for any other status: 502 gives reason "server", while 409
            // gives "refused".
            if (code != 200) {
                NetworkMonitor.markServerDown();
                status = "http " + code;
                DiagLog.writeLine("sync answered " + code);
                scheduleRetry();
                try { summary.put("ok", false); } catch (JSONException ignored) {}
                // a 5xx is a server fault, anything else was refused
                String failReason = code >= 500 ? "server" : "refused";
                try { summary.put("reason", failReason); } catch (JSONException ignored) {}
                return summary;
            }

            NetworkMonitor.markServerUp();
            // Unparseable JSON throws JSONException out of runSync.
            JSONObject changes = new JSONObject(txt);
            JSONObject appInfo = changes.optJSONObject("app");
            // Clock and license updates apply only when the reply carries an "app" object.
            if (appInfo != null) {
                NetUtils.restoreState(changes.optLong("server_time"), rttMs);
                LicenseManager.applyLicenseAnswer(appInfo);
            }
            if (!changes.optBoolean("ok") && "app-locked".equals(changes.optString("error"))) {
                JSONArray results = changes.optJSONArray("results");
                // Any per-op results are still handed to the engine before the lock is reported.
                if (results != null && results.length() > 0)
                    PythonEngine.callWithTimeout(new SyncTask(1, txt), 90000L);
                status = "locked";
                try { summary.put("ok", false); } catch (JSONException ignored) {}
                try { summary.put("reason", "locked"); } catch (JSONException ignored) {}
                final MainActivity activity = MainActivity.instance;
                if (activity == null) return summary;
                activity.mainHandler.post(new MainActivityActionRunnable(activity, 6));
                return summary;
            }
            if (!changes.optBoolean("ok")) {
                if ("online-only".equals(changes.optString("error"))) {
                    onlineOnly = true;
                    try { summary.put("ok", true); } catch (JSONException ignored) {}
                    try { summary.put("mode", "online"); } catch (JSONException ignored) {}
                    return summary;
                }
                status = "refused";
                try { summary.put("ok", false); } catch (JSONException ignored) {}
                try { summary.put("reason", "refused"); } catch (JSONException ignored) {}
                return summary;
            }
            onlineOnly = false;

            // Repeats the clock update even if it already ran above, so an accepted reply always
            // sets it.
            NetUtils.restoreState(changes.optLong("server_time"), rttMs);
            // The engine applies the reply within 90 s; its JSON supplies ok, applied, rejected,
            // map, rebuild, changed and pending.
            r = new JSONObject((String) PythonEngine.callWithTimeout(new SyncTask(2, txt), 90000L));
            if (!r.optBoolean("ok")) {
                status = "apply";
                try { summary.put("ok", false); } catch (JSONException ignored) {}
                try { summary.put("reason", "apply"); } catch (JSONException ignored) {}
                return summary;
            }
            retryCount = 0;                      // link proved good -> reset backoff
            handler.removeCallbacks(retryTask);

            lastSyncTime = System.currentTimeMillis();
            // Only a full round moves the full-sync stamp that setActive checks.
            if (fullThisRound) lastFullSyncTime = SystemClock.elapsedRealtime();
            status = "";

            // Applied is summed and rejected entries appended across rounds. Map entries merge
            // into one object, and later rounds overwrite equal keys.
            totalApplied += r.optInt("applied");
            try { summary.put("applied", totalApplied); } catch (JSONException ignored) {}
            JSONArray rejected = summary.optJSONArray("rejected");
            if (rejected == null) { rejected = new JSONArray(); try { summary.put("rejected", rejected); } catch (JSONException ignored) {} }
            JSONArray newRejected = r.optJSONArray("rejected");
            if (newRejected != null) for (int i = 0; i < newRejected.length(); i++) rejected.put(newRejected.get(i));
            JSONObject mapObj = summary.optJSONObject("map");
            if (mapObj == null) { mapObj = new JSONObject(); try { summary.put("map", mapObj); } catch (JSONException ignored) {} }
            JSONObject pm = r.optJSONObject("map");
            if (pm != null) { java.util.Iterator<String> k = pm.keys(); while (k.hasNext()) { String key = k.next(); mapObj.put(key, pm.get(key)); } }
            // ids remapped by this round's rebuild go into the same map
            JSONObject pr = r.optJSONObject("rebuild");
            if (pr != null && pr.optJSONObject("remap") != null) {
                JSONObject remap = pr.getJSONObject("remap");
                java.util.Iterator<String> k = remap.keys();
                while (k.hasNext()) { String key = k.next(); mapObj.put(key, remap.get(key)); }
            }
            try {
                // changed stays true once any round sets it, while pending and unseen_rejected
                // reflect only the latest round.
                summary.put("changed", summary.optBoolean("changed") || r.optBoolean("changed"));
                summary.put("pending", r.optInt("pending"));
                summary.put("unseen_rejected", r.optJSONArray("rejected") == null ? 0 : r.optJSONArray("rejected").length());
            } catch (JSONException ignored) {}
            totalPending = r.optInt("pending");

            // --- engine offer rides on the sync we just made -------------------
            // fetched at most once per 30 min, only for a different sha with abi 1
            boolean engOfferedObj = changes.optJSONObject("engine") != null;
            JSONObject engObj = changes.optJSONObject("engine");
            if (engOfferedObj && engObj != null) {
                // An empty sha is never offered; otherwise it must differ from the running
                // engineName.
                String serverSha = engObj.optString("sha", "");
                boolean shaRealAndDifferent = !serverSha.isEmpty()
                        && !serverSha.equals(PythonEngine.engineName);
                boolean offerable = shaRealAndDifferent && engObj.optInt("abi") == 1;
                // Last fetch at 1,000,000 and now 2,500,000 gives 1,500,000 < 1,800,000, so it is
                // skipped.
                if (offerable && (SystemClock.elapsedRealtime() - lastEngineFetchTime >= 1800000L
                        || lastEngineFetchTime <= 0)) {
                    // Stamped before the request, so a failed fetch also waits out the full
                    // window.
                    lastEngineFetchTime = SystemClock.elapsedRealtime();
                    try {
                        Request.Builder engBuilder = new Request.Builder();
                        engBuilder.url(SessionManager.buildApiUrl("app/engine?have=" + PythonEngine.engineName));
                        engBuilder.header("Cookie", SessionManager.getCookies());
                        engBuilder.header("Accept", "application/json");
                        Request engReq = engBuilder.build();
                        try (Response engRsp = NetClients.quickClient.newCall(engReq).execute()) {
                            if (engRsp.code() == 200 && engRsp.body() != null) {
                                JSONObject pkg = new JSONObject(engRsp.body().string());
                                // The package is checked again: it must not be marked unchanged,
                                // must have abi 1, and must give a non-empty sha.
                                if (!pkg.optBoolean("unchanged") && pkg.optInt("abi") == 1) {
                                    String psha = pkg.optString("sha");
                                    String basename = pkg.optString("source");
                                    if (psha != null && !psha.isEmpty() && basename != null) {
                                        try {
                                            // A failed install is only logged and does not fail
                                            // the sync round.
                                            PythonEngine.callWithTimeout(new BridgeCallTask(basename, psha), 60000L);
                                        } catch (Exception ee) {
                                            DiagLog.writeLine("engine offer failed: " + ee.getClass().getSimpleName());
                                        }
                                    }
                                }
                            }
                        }
                    } catch (Exception ee) {                       // offline/timeout/bad json: next window
                        DiagLog.writeLine("engine fetch failed " + ee.getClass().getSimpleName());
                    }
                }
            }
            // --- cache the published release info ----------------------------
            JSONObject rel = changes.optJSONObject("release");
            // Cached only once prefs exist; a version_code of 3 or less, including a missing one
            // read as 0, removes the cached entry.
            if (rel != null && UpdateState.prefs != null) {
                if (rel.optInt("version_code") <= 3)
                    UpdateState.prefs.edit().remove("release").apply();
                else
                    UpdateState.prefs.edit().putString("release", rel.toString()).apply();
            }

            // 40 ops sent with 5 still pending runs another, non-full round; 39 ops sent stops
            // here even with a backlog.
            if (opCount >= 40 && totalPending > 0) {        // cap hit AND backlog remains -> go again
                csrfRetried = true;
                continue;
            }
            break;
        }

        try { summary.put("ok", true); } catch (JSONException ignored) {}
        // The logged rejected count covers only the last round, unlike the summary's accumulated
        // list.
        DiagLog.writeLine("sync " + why + " ok rounds=" + attempts + " pending=" + summary.optInt("pending")
                + " rejected=" + (r == null || r.optJSONArray("rejected") == null ? 0
                : r.optJSONArray("rejected").length()));
        return summary;
    }

    // schedule a retry with backoff (up to 60 s)
    public static void scheduleRetry() {
        // While inactive, nothing is posted and retryCount is left unchanged.
        if (!active) return;
        // Post-increment: counts 0, 1, 2, 3 and 4 give 3000, 8000, 15000, 30000 and 60000 ms, and
        // a count of 7 clamps to index 4 for 60000.
        int i = Math.min(retryCount++, RETRY_DELAYS_MS.length - 1);
        long delay = RETRY_DELAYS_MS[i];
        // Removed before posting, so a new failure replaces any pending retry instead of adding a
        // second one.
        handler.removeCallbacks(retryTask);
        handler.postDelayed(retryTask, delay);
    }

    public static final StartupJob delayedTask = new StartupJob(3);
}
