package app.backup;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Base64;
import android.webkit.CookieManager;

import com.norrotra.ayar.App;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Licence checks against the server, the signed licence bound to this device
 * and host, the per-account backup key and the device id.
 */
public abstract class LicenseManager {
    public static SharedPreferences prefs;
    public static Context appContext;

    /** Licence token held in this process's memory. */
    public static volatile String licenseToken = "";
    public static volatile JSONObject licenseClaims;
    /** When the server last denied the licence, elapsed-realtime; 0 when not denied. */
    public static volatile long deniedAt;
    /** One licence check at a time. */
    public static final Object lock = new Object();
    /** Set when a sign-in asked for a check; the next check reports "signin" as its reason. */
    public static volatile boolean signInRequested;
    public static final MediaType jsonMediaType = MediaType.get("application/json; charset=utf-8");

    /** The host the licence must be issued for, lower-case and without "www.". */
    public static String audienceHost() {
        String host = Uri.parse(SessionManager.ORIGIN).getHost();
        host = (host == null ? "" : host.toLowerCase(Locale.ROOT));
        return host.startsWith("www.") ? host.substring(4) : host;
    }

    /** The backup key last stored for the account, whether or not the licence is valid right now. */
    public static String getBackupKey(int uid) {
        // Before prefs are set there is no key, so "" is returned.
        if (prefs == null) {
            return "";
        }
        // Keys are stored per account as "bk:<uid>". A missing key gives "".
        return prefs.getString("bk:" + uid, "");
    }

    /**
     * Asks the server whether the licence holds. Returns "why", "state" (ok, denied, login,
     * offline or error) and, after a server answer, "reason". Never throws: I/O failures map to
     * offline and everything else to error.
     */
    public static JSONObject checkLicense(String why) {
        synchronized (lock) {
            // A pending sign-in request is consumed under the lock, so only one check reports
            // "signin".
            boolean signIn = signInRequested;
            if (signIn) {
                signInRequested = false;
                why = "signin";
            }
            JSONObject out = new JSONObject();
            try {
                out.put("why", why);
                // Stops before any network call when the app signature is not valid.
                if (!App.signatureValid) {
                    return out.put("state", "error");
                }
                // A stored session is put back into the jar first so that hasSession can see it.
                SessionManager.restoreSessionCookies();
                if (!SessionManager.hasSession()) {
                    return out.put("state", "login");
                }
                if (!NetworkMonitor.recheckOnline()) {
                    return out.put("state", "offline");
                }
                int attempt = 0;
                // At most two requests are sent. The second is sent only after a 403 on the first.
                while (attempt < 2) {
                    JSONObject body = new JSONObject();
                    body.put("v", 1);
                    body.put("probe", true);
                    body.put("pull", false);
                    body.put("why", why);
                    body.put("hw", deviceInfo());
                    String csrf = SessionManager.fetchCsrfToken();
                    Request.Builder builder = new Request.Builder();
                    builder.url(SessionManager.buildApiUrl("app/sync"));
                    builder.header("Cookie", SessionManager.getCookies());
                    builder.header("X-CSRF-Token", csrf);
                    builder.header("Accept", "application/json");
                    builder.get();
                    builder.method("POST", RequestBody.create(body.toString(), jsonMediaType));
                    Request req = builder.build();
                    // Timed with elapsedRealtime so clock changes during the
                    // call cannot skew the round trip.
                    long sent = SystemClock.elapsedRealtime();
                    int code;
                    String raw;
                    // 30 s timeout. The body is read inside the try-with-resources, before the
                    // response is closed.
                    try (Response resp = NetClients.clientWithTimeout(30000).newCall(req).execute()) {
                        code = resp.code();
                        ResponseBody respBody = resp.body();
                        raw = respBody == null ? "" : respBody.string();
                        // Cookies are copied into the jar only from a 200 reply.
                        if (code == 200) {
                            SessionManager.syncCookiesFromResponse(resp);
                        }
                    }
                    long rtt = SystemClock.elapsedRealtime() - sent;
                    // A 403 on the second attempt falls through and is reported as error.
                    if (code == 403 && attempt == 0) {
                        // Clear a stale CSRF cookie and retry once.
                        CookieManager.getInstance().setCookie(SessionManager.ORIGIN,
                                "gold_csrf=; Max-Age=0; Path=/");
                        attempt++;
                        continue;
                    }
                    // The server answered, whatever it said.
                    NetworkMonitor.markServerUp();
                    if (code == 401) {
                        // A 401 queues SessionCallable(1) on the engine and reports login.
                        PythonEngine.submit(new SessionCallable(1));
                        return out.put("state", "login");
                    }
                    if (code != 200) {
                        DiagLog.writeLine("license check answered " + code);
                        return out.put("state", "error");
                    }
                    // A body that is not JSON throws JSONException, which is caught below and
                    // reported as error.
                    JSONObject data = new JSONObject(raw);
                    // Rebase our clock on the server time before acting on the answer.
                    NetUtils.restoreState(data.optLong("server_time"), rtt);
                    JSONObject lic = data.optJSONObject("app");
                    if (lic == null) {
                        DiagLog.writeLine("license check: server has no answer");
                        return out.put("state", "error");
                    }
                    // The answer is stored before the state is computed, so isLicensedNow sees the
                    // new claims.
                    applyLicenseAnswer(lic);
                    // "ok" needs both the server's ok and the cached claims passing local checks.
                    // A server ok whose token was refused or does not match gives error. A server
                    // refusal gives denied.
                    out.put("state",
                            (lic.optBoolean("ok") && isLicensedNow()) ? "ok"
                            : lic.optBoolean("ok") ? "error" : "denied");
                    out.put("reason", lic.optString("reason", ""));
                    return out;
                }
                return out.put("state", "error");
            } catch (IOException e) {
                NetClients.logFailure("license", e);
                NetworkMonitor.markServerDown();
                try {
                    return out.put("state", "offline");
                } catch (JSONException ignored) {
                }
            } catch (Exception e) {
                DiagLog.writeLine("license check failed "
                        + e.getClass().getSimpleName());
                try {
                    return out.put("state", "error");
                } catch (JSONException ignored) {
                }
            }
            // Reached only when putting the state itself failed.
            return out;
        }
    }

    // ── Hardware binding: stable per-device id ───────────────────────────

    /**
     * Stable value to bind the licence to: the hashed ANDROID_ID (or a stored
     * random id when none is usable) together with the package name.
     */
    public static volatile String cachedDeviceId;

    public static String getDeviceId() {
        // Computed once per process, then reused.
        String cached = cachedDeviceId;
        if (cached != null) {
            return cached;
        }
        String raw = null;
        try {
            raw = Settings.Secure.getString(appContext.getContentResolver(),
                    Settings.Secure.ANDROID_ID);
        } catch (RuntimeException ignored) {
        }
        // A missing or empty id, or this one listed value, falls back to a random UUID kept in
        // prefs as "rid". That id survives restarts but not a data wipe. commit() writes it
        // synchronously before it is used.
        if (raw == null || raw.isEmpty() || "9774d56d682e549c".equals(raw)) {
            raw = prefs.getString("rid", "");
            if (raw.isEmpty()) {
                raw = UUID.randomUUID().toString();
                prefs.edit().putString("rid", raw).commit();
            }
        }
        // Namespaced per package, with preview and debug builds sharing the release id.
        String pkg = appContext.getPackageName().replace(".preview", "").replace(".debug", "");
        // Only the first 32 hex characters (128 bits) of the SHA-256 are kept.
        return cachedDeviceId = sha256Hex(("app-device:" + raw + ":" + pkg).getBytes(
                StandardCharsets.UTF_8)).substring(0, 32);
    }

    /** Device details sent to the licence server. */
    public static JSONObject deviceInfo() {
        JSONObject hw = new JSONObject();
        try {
            hw.put("id", getDeviceId());
            String model = Build.MODEL;
            // Strings are capped at 40 characters for model, 30 for maker and 12 for release. A
            // null value becomes "".
            hw.put("model", model == null ? "" : model.length() > 40 ? model.substring(0, 40) : model);
            String maker = Build.MANUFACTURER;
            hw.put("maker", maker == null ? "" : maker.length() > 30 ? maker.substring(0, 30) : maker);
            hw.put("sdk", Build.VERSION.SDK_INT);
            String android = Build.VERSION.RELEASE;
            hw.put("android", android == null ? "" : android.length() > 12 ? android.substring(0, 12) : android);
            hw.put("app", "1.5.0");
            hw.put("code", 3);
            hw.put("flavor", "direct");
            // Backup count and last backup time are 0 while BackupManager's prefs are unset.
            hw.put("backups", BackupManager.prefs != null
                    ? BackupManager.prefs.getInt("count", 0) : 0);
            hw.put("last_backup", BackupManager.prefs != null
                    ? BackupManager.prefs.getLong("last", 0L) : 0L);
        } catch (JSONException ignored) {
        }
        return hw;
    }

    // ── Per-user licence status ───────────────────────────────────────────

    /** Licence status of the account currently signed in. */
    public static JSONObject licenseStatus() {
        JSONObject s = new JSONObject();
        int uid = SessionManager.currentUserId();
        try {
            s.put("uid", uid);
            // signedIn needs both a uid, which may come from prefs, and a session cookie in the
            // jar.
            s.put("signedIn", uid > 0 && SessionManager.hasSession());
            s.put("genuine", App.signatureValid);
            s.put("valid", isLicensedFor(uid));
            s.put("online", NetworkMonitor.recheckOnline());
            // Lease length as last stated by the server.
            s.put("leaseDays", prefs != null ? prefs.getInt("lease_days", 30) : 30);
            JSONObject claims = licenseClaims;
            // Only claims for this uid count. expired compares the trusted clock with exp alone,
            // without the iat allowance that isLicensedFor applies.
            boolean had = claims != null && claims.optInt("uid") == uid;
            boolean expired = had && NetUtils.trustedCurrentTimeMillis() >= claims.optLong("exp");
            s.put("expired", expired);
            s.put("hadLicense", had);
            // The server's stated reason for a denial, passed on as it came.
            String deniedRaw = prefs != null ? prefs.getString("denied", "") : "";
            if (!deniedRaw.isEmpty()) {
                JSONObject d = new JSONObject(deniedRaw);
                // A denial recorded for another account is not reported. A malformed stored denial
                // throws, and filling stops there.
                if (d.optInt("uid") == uid) {
                    s.put("denied", d);
                }
            }
        } catch (JSONException ignored) {
        }
        return s;
    }

    /**
     * Returns lower-case hex, 64 characters for any input, or "" when SHA-256 is unavailable.
     */
    public static String sha256Hex(byte[] data) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            StringBuilder sb = new StringBuilder();
            for (byte b : md.digest(data)) {
                // %02x prints the byte as two unsigned digits, so -1 becomes "ff".
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            return "";
        }
    }

    // ── Licence caching ──────────────────────────────────────────────────

    /** Records whatever the server decided, allows and denials alike. */
    public static synchronized void applyLicenseAnswer(JSONObject data) {
        if (prefs == null) {
            return;
        }
        SharedPreferences.Editor e = prefs.edit();
        if (data.optBoolean("ok")) {
            String token = data.optString("license", "");
            JSONObject claims = verifyLicenseToken(token);
            // Only a token signed for this device and this host is cached.
            if (claims == null || !getDeviceId().equals(claims.optString("dev"))
                    || !audienceHost().equals(claims.optString("aud"))) {
                DiagLog.writeLine("license answer refused");
                return;
            }
            licenseToken = token;
            licenseClaims = claims;
            // An allowed licence clears any stored denial.
            e.putString("token", token).remove("denied");
            // The backup key and its id, only when the server sent one; an
            // answer without it keeps the stored key.
            String bk = data.optString("backup_key", "");
            if (!bk.isEmpty()) {
                e.putString("bk:" + claims.optInt("uid"), bk)
                 .putString("bkid:" + claims.optInt("uid"),
                         data.optString("backup_kid", ""));
            }
            // 0 means not denied.
            deniedAt = 0;
        } else {
            // Records whether a licence was held, so a withdrawal is logged only when one was.
            boolean held = licenseClaims != null;
            licenseToken = "";
            licenseClaims = null;
            e.remove("token");
            // Remembered with the server's stated cause, not as a boolean.
            JSONObject d = new JSONObject();
            try {
                d.put("reason", data.optString("reason", ""));
                d.put("message", data.optString("message", ""));
                d.put("limit", data.optInt("limit", 0));
                d.put("plan", data.optJSONObject("plan"));
                d.put("uid", SessionManager.currentUserId());
                // Wall-clock milliseconds, unlike deniedAt, which uses elapsedRealtime.
                d.put("at", System.currentTimeMillis());
            } catch (JSONException ignored) {
            }
            e.putString("denied", d.toString());
            deniedAt = SystemClock.elapsedRealtime();
            if (held) {
                DiagLog.writeLine("license withdrawn: " + data.optString("reason"));
            }
        }
        // Keeps the stored lease length (default 30) when the answer does not state one.
        e.putInt("lease_days", data.optInt("lease_days", prefs.getInt("lease_days", 30)));
        e.commit();
    }

    /** Is the cached licence valid for the current account? */
    public static boolean isLicensedNow() {
        int uid = SessionManager.currentUserId();
        return isLicensedFor(uid);
    }

    /** A token belonging to another account is no answer about this one. */
    public static boolean isLicensedFor(int uid) {
        // An invalid signature or a uid of 0 or below is never licensed.
        if (!App.signatureValid || uid <= 0) {
            return false;
        }
        JSONObject claims = licenseClaims;
        if (claims == null) {
            return false;
        }
        if (claims.optInt("uid") != uid || !getDeviceId().equals(claims.optString("dev"))) {
            return false;
        }
        // Pinned to the host in use.
        if (!audienceHost().equals(claims.optString("aud"))) {
            return false;
        }
        long now = NetUtils.trustedCurrentTimeMillis();
        // Valid from just after 10 minutes (600000 ms) before iat up to, but not including, exp.
        // With iat at 12:00:00 the licence is accepted after 11:50:00.
        return now < claims.optLong("exp") && now > claims.optLong("iat") - 10 * 60 * 1000L;
    }

    /**
     * Verifies {@code <b64(payload)>.<b64(signature)>} against the pinned EC
     * public key. Returns the version 1 claims, or null.
     */
    public static JSONObject verifyLicenseToken(String token) {
        if (token == null || token.isEmpty()) {
            return null;
        }
        int dot = token.indexOf('.');
        // Rejects a token with no dot (-1) or an empty payload (0).
        if (dot <= 0) {
            return null;
        }
        try {
            // Both parts are URL-safe base64 without padding. The signature covers the decoded
            // payload bytes, not the base64 text.
            byte[] payload = Base64.decode(token.substring(0, dot),
                    Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
            byte[] sig = Base64.decode(token.substring(dot + 1),
                    Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
            KeyFactory kf = KeyFactory.getInstance("EC");
            // The pinned key is an X.509 SubjectPublicKeyInfo, decoded from standard base64.
            PublicKey pub = kf.generatePublic(new X509EncodedKeySpec(
                    Base64.decode("MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAE/kV3SOrmDhKVS2rAE+hiFSGR7yZShpkQishzzpdOaYWL/CUDXr21+fj86l64AhXT7dD9cazUbLw0zMAVoKPHIw==",
                            Base64.DEFAULT)));
            Signature v = Signature.getInstance("SHA256withECDSA");
            v.initVerify(pub);
            v.update(payload);
            if (!v.verify(sig)) {
                return null;
            }
            JSONObject claims = new JSONObject(new String(payload, StandardCharsets.UTF_8));
            // Only version 1 claims are returned. Any decode, key or JSON failure gives null.
            return claims.optInt("v") != 1 ? null : claims;
        } catch (Exception ignored) {
            return null;
        }
    }
}
