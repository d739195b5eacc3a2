package app.backup;

import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Base64;
import android.webkit.CookieManager;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * The native side of the site session: the cookies shared with the WebView,
 * CSRF tokens for API calls and the stored gold_session token and uid.
 */
public abstract class SessionManager {
    /** The site's one origin; the setting ayar.site points it elsewhere (the stand-in site in runs and tests). */
    public static final String ORIGIN = System.getProperty("ayar.site", "https://portal.example");
    public static SharedPreferences prefs;

    /** Tokens that must not be stored again during this process's lifetime. */
    public static final Set<String> rejectedTokens = Collections.synchronizedSet(new HashSet<>());

    public static String buildApiUrl(String path) {
        // The path is appended under /api/gold/ as given, with no escaping.
        return SessionManager.ORIGIN + "/api/gold/" + path;
    }

    /** Cookies for the site as the WebView currently sees them. */
    public static String getCookies() {
        String raw;
        try {
            raw = CookieManager.getInstance().getCookie(SessionManager.ORIGIN);
        } catch (RuntimeException e) {
            return "";
        }
        return raw == null ? "" : raw;
    }

    /** One cookie value out of a WebView cookie string, "" when absent. */
    public static String findCookie(String cookieHeader, String name) {
        // Names match exactly, including case. The first match wins, and the value is returned
        // as-is, including any further '='.
        for (String part : cookieHeader.split(";")) {
            String p = part.trim();
            int eq = p.indexOf('=');
            if (eq > 0 && p.substring(0, eq).equals(name)) {
                return p.substring(eq + 1);
            }
        }
        return "";
    }

    /**
     * CSRF token for mutating /api/gold calls. Reads gold_csrf from the
     * WebView jar, falling back to /api/gold/auth/csrf, whose Set-Cookie lands
     * in the jar and whose body carries the token.
     */
    public static String fetchCsrfToken() throws IOException {
        // A gold_csrf cookie already in the jar is used without a network call.
        String cached = findCookie(getCookies(), "gold_csrf");
        if (!cached.isEmpty()) {
            return cached;
        }
        Request.Builder builder = new Request.Builder();
        builder.url(buildApiUrl("auth/csrf"));
        builder.header("Cookie", getCookies());
        builder.header("Accept", "application/json");
        builder.get();
        Request req = builder.build();
        // 15 s timeout. Set-Cookie headers are copied before the status is checked, so even a
        // non-200 reply can update the jar.
        try (Response resp = NetClients.clientWithTimeout(15000).newCall(req).execute()) {
            ResponseBody body = resp.body();
            syncCookiesFromResponse(resp);
            if (resp.code() == 200 && body != null) {
                try {
                    String t = new JSONObject(body.string()).optString("csrfToken", "");
                    if (!t.isEmpty()) {
                        return t;
                    }
                } catch (JSONException ignored) {
                }
            }
        }
        // Falls back to whatever gold_csrf the reply set, or "" when it set none.
        return findCookie(getCookies(), "gold_csrf");
    }

    /** When a gold token expires (seconds since epoch packed into token[1]); 0 when unparseable. */
    public static long tokenExpiryMillis(String token) {
        try {
            byte[] raw = Base64.decode(token, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
            String[] p = new String(raw, StandardCharsets.UTF_8).split(":", 4);
            // Example: decoded "7:1700000000:a:b" gives 1700000000000. Fewer than four fields
            // gives 0.
            return p.length == 4 ? Long.parseLong(p[1]) * 1000L : 0;
        } catch (RuntimeException e) {
            return 0;
        }
    }

    /** Whether the WebView jar holds a session cookie, expired or not. */
    public static boolean hasSession() {
        return parseUid(findCookie(getCookies(), "gold_session")) > 0;
    }

    /**
     * Stores a session for {@code uid} and mirrors it into the WebView jar,
     * unless the token was rejected, nothing changed, or the token expires
     * within a minute.
     */
    public static synchronized void storeSession(int uid, String token, String csrf) {
        if (prefs == null || rejectedTokens.contains(token)) {
            return;
        }
        // An unchanged uid, token and csrf skips both the write and the cookies.
        if (token.equals(prefs.getString("token", ""))
                && prefs.getInt("uid", 0) == uid
                && csrf.equals(prefs.getString("csrf", ""))) {
            return;
        }
        // Prefs are written before the expiry check, so a short-lived token is stored but not put
        // into the jar.
        prefs.edit().putInt("uid", uid).putString("token", token)
                .putString("csrf", csrf).commit();
        // Example: an expiry 3600 s ahead gives Max-Age 3600. An unparseable token (expiry 0)
        // gives a negative value and is skipped.
        long maxAge = (tokenExpiryMillis(token) - System.currentTimeMillis()) / 1000;
        if (maxAge <= 60L) {
            return;
        }
        CookieManager cm = CookieManager.getInstance();
        // HttpOnly hides the session from page scripts. The csrf cookie below is set without it.
        cm.setCookie(SessionManager.ORIGIN, "gold_session=" + token + "; Path=/; Max-Age=" + maxAge
                + "; SameSite=Lax; HttpOnly; Secure");
        if (!csrf.isEmpty()) {
            cm.setCookie(SessionManager.ORIGIN, "gold_csrf=" + csrf + "; Path=/; Max-Age=" + maxAge
                    + "; SameSite=Lax; Secure");
        }
        // Persists the jar right away.
        cm.flush();
    }

    /** Whether {@code url} has the site's scheme, host and port. */
    public static boolean isSameOrigin(String url) {
        if (url == null) {
            return false;
        }
        Uri u = Uri.parse(url);
        Uri d = Uri.parse(SessionManager.ORIGIN);
        // getPort is -1 when no port is given, so an explicit ":443" does not match a URL without
        // a port.
        return d.getScheme() != null && d.getScheme().equals(u.getScheme())
                && d.getHost() != null && d.getHost().equalsIgnoreCase(u.getHost())
                && d.getPort() == u.getPort();
    }

    /** Picks up a gold_session the WebView now holds. */
    public static void restoreSessionFromCookies() {
        String jar = getCookies();
        String tok = findCookie(jar, "gold_session");
        int uid = parseUid(tok);
        if (uid > 0) {
            storeSession(uid, tok, findCookie(jar, "gold_csrf"));
        }
    }

    /**
     * Puts the stored session back into the WebView jar when the jar has
     * none and the token is still good for more than a minute.
     */
    public static void restoreSessionCookies() {
        if (prefs == null || hasSession()) {
            return;
        }
        String token = prefs.getString("token", "");
        if (parseUid(token) <= 0) {
            return;
        }
        long maxAge = (tokenExpiryMillis(token) - System.currentTimeMillis()) / 1000;
        if (maxAge <= 60L) {
            return;
        }
        CookieManager cm = CookieManager.getInstance();
        cm.setCookie(SessionManager.ORIGIN, "gold_session=" + token + "; Path=/; Max-Age=" + maxAge
                + "; SameSite=Lax; HttpOnly; Secure");
        String csrf = prefs.getString("csrf", "");
        // A gold_csrf already in the jar is not overwritten.
        if (!csrf.isEmpty() && findCookie(getCookies(), "gold_csrf").isEmpty()) {
            // Without HttpOnly, so the page can read it.
            cm.setCookie(SessionManager.ORIGIN, "gold_csrf=" + csrf + "; Path=/; Max-Age=" + maxAge
                    + "; SameSite=Lax; Secure");
        }
        cm.flush();
        DiagLog.writeLine("session restored uid=" + parseUid(token));
    }

    /**
     * Copies every Set-Cookie of a native response into the WebView jar and
     * picks up whatever session the server minted.
     */
    public static void syncCookiesFromResponse(Response resp) {
        List<String> setCookies = resp.headers().values("Set-Cookie");
        if (setCookies.isEmpty()) {
            return;
        }
        CookieManager cm = CookieManager.getInstance();
        for (String sc : setCookies) {
            cm.setCookie(SessionManager.ORIGIN, sc);
        }
        cm.flush();
        // Runs last, so a session set by these cookies gets stored.
        restoreSessionFromCookies();
    }

    // ── Identity ─────────────────────────────────────────────────────────

    /** The uid from the session cookie, else the last stored one (0 when none). */
    public static int currentUserId() {
        String cookies = getCookies();
        String tok = findCookie(cookies, "gold_session");
        int uid = parseUid(tok);
        if (uid > 0) {
            // Reading the uid also stores the cookie session in prefs.
            storeSession(uid, tok, findCookie(cookies, "gold_csrf"));
            return uid;
        }
        return prefs == null ? 0 : prefs.getInt("uid", 0);
    }

    /** Reads the uid, the first of the four ':'-separated fields of the decoded token. */
    public static int parseUid(String token) {
        if (token == null || token.isEmpty()) {
            return 0;
        }
        try {
            String decoded = new String(Base64.decode(token, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP),
                    StandardCharsets.UTF_8);
            // At most four fields are split off, so colons stay inside the last field. The uid
            // must be a decimal int, and any decode or parse failure gives 0.
            String[] parts = decoded.split(":", 4);
            if (parts.length == 4) {
                return Integer.parseInt(parts[0]);
            }
        } catch (RuntimeException ignored) {
        }
        return 0;
    }
}
