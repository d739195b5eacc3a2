/*
 * Keeps the release the site offers and downloads it. The release JSON is read from prefs under
 * "release". download fetches its "url" with the session cookies through NetClients.quickClient
 * into cache/update, then compares the file's sha256 with the release's value and deletes the file
 * on a mismatch. statusJson tells the page whether a release newer than build 3 is offered and
 * whether downloading is set.
 */
package app.backup;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/** The release the site offers (kept under "release" in the "update" preferences) and its
 *  download into cache/update. */
public abstract class UpdateState {
    public static Context context;
    public static SharedPreferences prefs;
    public static volatile boolean downloading;

    /** Fetches the release's file as app-<version_code>.apk and checks its sha256. */
    public static File download(JSONObject release) throws Exception {
        File dir = new File(context.getCacheDir(), "update");
        dir.mkdirs();
        // The name comes from version_code, so downloading the same release again overwrites the
        // earlier file.
        File apk = new File(dir, "app-" + release.optInt("version_code") + ".apk");
        Request request = new Request.Builder().url(release.optString("url"))
                .header("Cookie", SessionManager.getCookies()).build();
        try (Response response = NetClients.quickClient.newCall(request).execute()) {
            // Any status other than exactly 200 throws before the output file is opened.
            if (response.code() != 200 || response.body() == null) throw new IOException("http " + response.code());
            try (InputStream in = response.body().byteStream(); FileOutputStream out = new FileOutputStream(apk)) {
                byte[] buf = new byte[8192];
                for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
            }
        }
        // equalsIgnoreCase accepts the release's hex in either case. On a mismatch the file is
        // deleted, so no unverified APK is left behind.
        if (!PythonEngine.sha256Hex(apk).equalsIgnoreCase(release.optString("sha256"))) {
            apk.delete();
            throw new IOException("sha256 mismatch");
        }
        return apk;
    }

    /** What is offered (a release above this build's code 3) and whether it is downloading. */
    public static JSONObject statusJson() {
        JSONObject o = new JSONObject();
        try {
            JSONObject rel = new JSONObject(prefs == null ? "{}" : prefs.getString("release", "{}"));
            // Example: version_code 4 is offered. 3, or a missing code that reads as 0, is not.
            boolean offered = rel.optInt("version_code") > 3;
            o.put("available", offered);
            if (offered) {
                o.put("version_code", rel.optInt("version_code"));
                o.put("version_name", rel.optString("version_name"));
            }
            o.put("downloading", downloading);
        } catch (JSONException ignored) { }
        return o;
    }

    /**
     * Returns the same object statusJson builds.
     */
    public static JSONObject asJson() { return statusJson(); }
}
