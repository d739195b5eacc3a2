/*
 * Sends a one-off greeting to the server's app/hello endpoint, with the device details as short
 * query parameters. It waits 4 s first and gives up if the network check reports offline.
 * Preferences change only on a 200. Other statuses and all exceptions leave them as they were, and
 * failures are logged by exception class name only.
 */
package app.backup;

import android.content.SharedPreferences;
import android.net.Uri;

import org.json.JSONObject;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/** Greets the server with the device's details; on an
 *  HTTP 200 the time and the code are stored. */
public final class HelloTask implements Runnable {
    public final SharedPreferences prefs;
    public final long launchTime;

    public HelloTask(SharedPreferences prefs, long launchTime) {
        this.prefs = prefs;
        this.launchTime = launchTime;
    }

    @Override
    public final void run() {
        try {
            // Thread.sleep blocks whichever thread runs this task, and an interruption lands in
            // the catch below, where it is only logged.
            Thread.sleep(4000);
            if (!NetworkMonitor.recheckOnline()) return;
            JSONObject info = LicenseManager.deviceInfo();
            Uri.Builder url = Uri.parse(SessionManager.buildApiUrl("app/hello")).buildUpon()
                .appendQueryParameter("d", info.optString("id"))
                .appendQueryParameter("m", info.optString("model"))
                .appendQueryParameter("k", info.optString("maker"))
                .appendQueryParameter("s", String.valueOf(info.optInt("sdk")))
                .appendQueryParameter("r", info.optString("android"))
                .appendQueryParameter("v", info.optString("app"))
                .appendQueryParameter("c", String.valueOf(info.optInt("code")))
                .appendQueryParameter("f", info.optString("flavor"));
            Request req = new Request.Builder().url(url.build().toString()).header("Accept", "application/json").build();
            // A copy of the shared poll client with a 20 s limit on the whole call, on top of its
            // connect and read timeouts.
            OkHttpClient greetClient = NetClients.clientWithTimeout(20000);

            // try-with-resources closes the response and frees its connection whatever the status
            // is.
            try (Response resp = greetClient.newCall(req).execute()) {
                if (resp.code() == 200) {
                    prefs.edit().putLong("at", launchTime).putInt("code", 3).apply();
                }
            }
        } catch (Exception e) {
            DiagLog.writeLine("hello failed " + e.getClass().getSimpleName());
        }
    }
}
