package app.backup;

import android.content.Context;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONObject;

/**
 * Serves the web UI to the WebView: the app page (live page, kept page or
 * the copy bundled with the app), the files under /__ayar_app shipped in the
 * APK, and a disk cache for fonts and images.
 */
public abstract class PageServer {

    /**
     * One thread, so queued refresh jobs run one after another in the order they were queued.
     */
    public static final ExecutorService executor =
            Executors.newSingleThreadExecutor(new NamedThreadFactory(2));

    public static Context context;
    /** Versions 1 to 86 get the inset shorthand rewritten. */
    public static int appVersion;

    public static File appDir;
    /**
     * Set by refreshPage before it queues a refresh. While it is true, refreshPage queues nothing.
     */
    public static volatile boolean refreshing;
    /** True when the last app page served was the gate page. */
    public static volatile boolean gateShown;

    public static volatile ActivityHolder sharedState;

    public static final HashMap<String, String> mimeTypes = new HashMap<>();

    static
    {
        mimeTypes.put("js", "text/javascript");
        mimeTypes.put("css", "text/css");
        mimeTypes.put("html", "text/html");
        mimeTypes.put("json", "application/json");
        mimeTypes.put("webmanifest", "application/manifest+json");
        mimeTypes.put("ico", "image/x-icon");
        mimeTypes.put("svg", "image/svg+xml");
        mimeTypes.put("jpg", "image/jpeg");
        mimeTypes.put("png", "image/png");
        mimeTypes.put("webp", "image/webp");
        mimeTypes.put("woff", "font/woff");
        mimeTypes.put("woff2", "font/woff2");
        mimeTypes.put("ttf", "font/ttf");
    }

    /**
     * The lookbehind needs {, ;, whitespace or a quote right before "inset", so names like
     * "margin-inset" never match. Group 1 is the value up to ;, }, a quote or !, and group 2 is an
     * optional !important. The closing character is only looked at, not consumed, so it stays in
     * the output.
     */
    public static final Pattern insetPattern =
            Pattern.compile("(?<=[{;\\s\"'])inset\\s*:\\s*([^;}\"'!]+?)\\s*(!important)?\\s*(?=[;}\"'])");

    /**
     * Fetches the live app page. Returns "login:" when the site redirects or
     * refuses, the page when the answer is a 200 text/html page carrying the
     * app's markers (the page is then kept), and null otherwise or offline.
     */
    public static String fetchPage(final int timeoutMs) {
        if (!NetworkMonitor.recheckOnline()) return null;
        Request req = new Request.Builder()
                .url(SessionManager.ORIGIN + "/?app=1")
                .header("Cookie", SessionManager.getCookies())
                .header("Accept", "text/html")
                .build();
        try {
            OkHttpClient client = NetClients.quickClient.newBuilder()
                    .callTimeout(timeoutMs, TimeUnit.MILLISECONDS).build();
            try (Response resp = client.newCall(req).execute()) {
                ResponseBody body = resp.body();
                // Any HTTP answer, an error status too, counts as the host being reachable.
                NetworkMonitor.markServerUp();
                // These three codes are checked before the body is read, and all of them map to
                // "login:".
                if (resp.code() == 302 || resp.code() == 303 || resp.code() == 401)
                    return "login:";
                if (resp.code() == 200 && body != null) {
                    String type = resp.headers().get("Content-Type");
                    if (type == null) type = "";
                    String html = body.string();
                    // The page is kept only when both markers and the HTML type are present, so an
                    // error page or another page never replaces page.html.
                    if (type.contains("text/html")
                            && html.contains("id=\"app\"") && html.contains("/api/gold/")) {
                        savePage(html);
                        return html;
                    }
                }
            }
        } catch (Exception e) {
            // Only the exception class is logged, not its message.
            DiagLog.writeLine("page fetch failed " + e.getClass().getSimpleName());
        }
        return null;
    }

    /**
     * For versions 1 to 86, rewrites the inset shorthand into top/right/
     * bottom/left. Then puts boot.js right after the opening of <head> and
     * app.css and app.js right before </head>. Inserted as text, the page is
     * never parsed and rebuilt.
     */
    public static WebResourceResponse injectBootScripts(String html) {
        // An appVersion of 0 or below skips the rewrite, as does 87 or above.
        if (appVersion > 0 && appVersion < 87) {
            Matcher matcher = insetPattern.matcher(html);
            // The StringBuffer form of appendReplacement is the one available on every Android API
            // level.
            StringBuffer patched = new StringBuffer(html.length() + 4096);
            while (matcher.find()) {
                String[] values = matcher.group(1).trim().split("\\s+");
                String suffix = matcher.group(2) == null ? "" : "!important";
                // A value with parentheses, or with more than four tokens, is copied back
                // unchanged.
                if (matcher.group(1).contains("(") || values.length > 4) {
                    // Preserve calc(A+B) and other multi-token CSS expressions.
                    matcher.appendReplacement(patched, Matcher.quoteReplacement(matcher.group(0)));
                    continue;
                }
                final String top, right, bottom, left;
                // This follows the CSS shorthand order. "inset:0 8px" gives
                // top:0;right:8px;bottom:0;left:8px, and "1px 2px 3px" gives top 1px, right and
                // left 2px, bottom 3px.
                if (values.length == 1) {
                    top = right = bottom = left = values[0];
                } else if (values.length == 2) {
                    top = bottom = values[0];
                    right = left = values[1];
                } else if (values.length == 3) {
                    top = values[0];
                    right = left = values[1];
                    bottom = values[2];
                } else {
                    top = values[0];
                    right = values[1];
                    bottom = values[2];
                    left = values[3];
                }
                // The suffix is repeated on every side. "inset:0!important" gives
                // "top:0!important;right:0!important;bottom:0!important;left:0!important".
                matcher.appendReplacement(patched, Matcher.quoteReplacement(
                        "top:" + top + suffix + ";right:" + right + suffix
                        + ";bottom:" + bottom + suffix + ";left:" + left + suffix));
            }
            matcher.appendTail(patched);
            html = patched.toString();
        }
        String bootTag = "<script src=\"/__ayar_app/boot.js\"></script>";
        // The tag is found without regard to case. The index found in the lowered copy is then
        // used on the page itself.
        int head = html.toLowerCase(Locale.ROOT).indexOf("<head");
        if (head >= 0) {
            // The first '>' after "<head" ends the tag, and boot.js goes right after it so it runs
            // before the rest of the head.
            int close = html.indexOf('>', head);
            if (close > 0) html = html.substring(0, close + 1) + bootTag + html.substring(close + 1);
        } else {
            // With no head, boot.js is put at the very start of the page.
            html = bootTag + html;
        }
        String finalTag = "<link rel=\"stylesheet\" href=\"/__ayar_app/app.css\">"
                + "<script src=\"/__ayar_app/app.js\" defer></script>";
        // lastIndexOf places the CSS and app.js after everything else in the head. With no
        // </head>, they are appended at the end.
        int close = html.toLowerCase(Locale.ROOT).lastIndexOf("</head>");
        html = close >= 0 ? html.substring(0, close) + finalTag + html.substring(close) : html + finalTag;
        // The page is encoded as UTF-8, which matches the utf-8 charset streamResponse gives to
        // text types.
        byte[] patched = html.getBytes(StandardCharsets.UTF_8);
        return streamResponse("text/html", new ByteArrayInputStream(patched));
    }

    /**
     * Request handler for web workers: only the service worker script, the
     * /__ayar_app files and the app page itself are answered here.
     */
    public static WebResourceResponse interceptWorkerRequest(WebResourceRequest request) {
        // Returning null lets the WebView load the request itself.
        if (!SessionManager.isSameOrigin(request.getUrl().toString())
                || !"GET".equalsIgnoreCase(request.getMethod()))
            return null;
        String path = request.getUrl().getPath();
        if (path == null) path = "/";
        // A service worker script is answered with 404, so registering one fails.
        if (path.endsWith("/service-worker.js")) return notFoundResponse();
        // substring(12) drops the 12 characters of "/__ayar_app/".
        if (path.startsWith("/__ayar_app/")) return assetResponse(path.substring(12));
        if (!(path.equals("/") || path.equals(""))) return null;
        DiagLog.writeLine("app page asked for by a web worker");
        return pageResponse();
    }

    /**
     * The app page: the gate page when not licensed, else the kept page, the
     * live page, the copy bundled with the app, and last the offline page.
     */
    public static WebResourceResponse pageResponse() {
        // An unlicensed app gets the gate page with no network access and no kept page.
        if (!LicenseManager.isLicensedNow()) {
            gateShown = true;
            try {
                return streamResponse("text/html", context.getAssets().open("app/gate.html"));
            } catch (Exception e) { return notFoundResponse(); }
        }
        gateShown = false;
        File keep = new File(appDir, "page.html");
        if (keep.exists()) {
            // The refresh is only queued here, and this response is the copy already on disk.
            refreshPage(); // keep this kept page fresh in the background
            try {
                return injectBootScripts(new String(PythonEngine.readAll(
                        new FileInputStream(keep)), StandardCharsets.UTF_8));
            } catch (Exception e) {
                // An unreadable kept page falls through to a live fetch.
                DiagLog.writeLine("kept page unreadable " + e);
            }
        }
        // This waits for the network for up to 15 seconds.
        String page = fetchPage(15000);
        if (page != null && page.startsWith("login:"))
        {
            // JSONObject.quote turns the URL into a JavaScript string literal.
            String html = "<!doctype html><meta charset=utf-8>"
                    + "<script>location.replace(" + JSONObject.quote(SessionManager.ORIGIN + "/login") + ")</script>";
            return streamResponse("text/html",
                    new ByteArrayInputStream(html.getBytes(StandardCharsets.UTF_8)));
        }
        if (page != null) return injectBootScripts(page);
        // No live page and no kept page: fall back to the copy bundled with the app.
        String own = null;
        try (InputStream stream = context.getAssets().open("page/gold.html")) {
            String text = new String(PythonEngine.readAll(stream), StandardCharsets.UTF_8);
            // The bundled copy is used only when it carries the same markers fetchPage requires.
            if (text.contains("id=\"app\"") && text.contains("/api/gold/"))
            {
                own = text.replace("/apps/gold/", "/");
            }
        } catch (Exception e) { } // nothing usable in the package, offline it is
        if (own != null) {
            DiagLog.writeLine("page from the app's own copy");
            refreshPage(); // refresh in the background
            return injectBootScripts(own);
        }
        // This is the last resort, and it gives 404 if the offline page is also missing.
        try {
            return streamResponse("text/html", context.getAssets().open("app/offline.html"));
        } catch (Exception e) { return notFoundResponse(); }
    }

    /** Starts the single background page refresh, when online and ready. */
    public static void refreshPage() {
        // When offline or not ready, nothing is queued and refreshing stays false.
        if (refreshing || !NetworkMonitor.recheckOnline() || !LicenseManager.isLicensedNow()) return;
        refreshing = true;
        executor.execute(new StartupJob(1));
    }

    public static void savePage(String html) {
        try {
            // The page is written to page.tmp and then renamed, so page.html is never seen half
            // written.
            File keep = new File(appDir, "page.html"), tmp = new File(appDir, "page.tmp");
            try (FileOutputStream out = new FileOutputStream(tmp)) {
                out.write(html.getBytes(StandardCharsets.UTF_8));
            }
            tmp.renameTo(keep);
        }
        catch (Exception e) {
            DiagLog.writeLine("page keep failed " + e);
        }
    }

    /** Files under /__ayar_app, served from the APK's assets. */
    public static WebResourceResponse assetResponse(String name) {
        // The font lives in fonts/ under a capitalised name, outside app/, so it is served by name
        // here.
        if ("vazirmatn.ttf".equals(name)) {
            try {
                return streamResponse("font/ttf",
                        context.getAssets().open("fonts/Vazirmatn.ttf"));
            } catch (Exception e) { return notFoundResponse(); }
        }
        // Whitelist, not "anything under assets": only plain file names in
        // app/ are served, so page/ and other folders stay out of reach.
        if (!name.matches("[a-z0-9-]+\\.(js|css|html|webp)"))
            return notFoundResponse();
        try {
            // The names let through above all end in js, css, html or webp, and each of these has
            // a type in mimeTypes.
            return streamResponse(mimeTypeOf(name),
                    context.getAssets().open("app/" + name));
        } catch (Exception e) { return notFoundResponse(); }
    }

    /**
     * Empty body with status 404.
     */
    public static WebResourceResponse notFoundResponse() {
        WebResourceResponse r = new WebResourceResponse("text/plain", "utf-8",
                new ByteArrayInputStream(new byte[0]));
        r.setStatusCodeAndReasonPhrase(404, "Not Found");
        return r;
    }

    /** Keep text responses as UTF-8 bytes. Fonts and images must not use the
     *  charset header that is correct for text. */
    public static WebResourceResponse streamResponse(String mime, InputStream body) {
        // "application/json" and "application/manifest+json" get utf-8, while "font/ttf" and image
        // types get no charset.
        String encoding = mime.startsWith("text/") || mime.contains("json") ? "utf-8" : null;
        WebResourceResponse r = new WebResourceResponse(mime, encoding, body);
        HashMap<String, String> h = new HashMap<>();
        // no-store keeps the WebView's HTTP cache from holding these. nosniff makes the browser
        // keep to the declared type.
        h.put("Cache-Control", "no-store");
        h.put("X-Content-Type-Options", "nosniff");
        r.setResponseHeaders(h);
        return r;
    }

    public static WebResourceResponse interceptRequest(WebResourceRequest request) {
        String url = request.getUrl().toString();
        if (SessionManager.isSameOrigin(url) && "GET".equalsIgnoreCase(request.getMethod())) {
            String path = request.getUrl().getPath();
            if (path == null) path = "/";
            // Any service worker script is answered with 404.
            if (path.endsWith("/service-worker.js")) return notFoundResponse();
            if (path.startsWith("/__ayar_app/")) return assetResponse(path.substring(12));
            // API calls are never intercepted and go to the network through the WebView.
            if (path.startsWith("/api/")) return null;
            // In the main frame only the root path is served here, and other paths load normally.
            if (request.isForMainFrame()) {
                if (path.equals("/") || path.equals("")) return pageResponse();
            } else {
                // Fonts and images only.
                String lower = path.toLowerCase(Locale.ROOT);
                // A .jpg, .woff or .ttf file is handled here only when it sits under /fonts/.
                if (!(lower.startsWith("/fonts/") || lower.endsWith(".webp")
                        || lower.endsWith(".png") || lower.endsWith(".woff2")
                        || lower.endsWith(".ico") || lower.endsWith(".svg")))
                    return null;
                // Cache-first; a successful asset is kept on disk, keyed by
                // the SHA-256 of its URL.
                File f = new File(new File(appDir, "assets"),
                        sha256Hex(url.getBytes(StandardCharsets.UTF_8)));
                // If the cached file cannot be opened, the asset is fetched again.
                if (f.exists()) {
                    try {
                        return streamResponse(mimeTypeOf(path), new FileInputStream(f));
                    } catch (Exception e) { /* fall through to a fetch */ }
                }
                // Nothing cached yet: one quick fetch, when online.
                if (!NetworkMonitor.recheckOnline()) return null;
                Request req = new Request.Builder().url(url).build();
                try {
                    OkHttpClient client = NetClients.quickClient.newBuilder()
                            .callTimeout(20000, TimeUnit.MILLISECONDS).build();
                    try (Response resp = client.newCall(req).execute()) {
                        // A non-200 answer caches nothing.
                        if (resp.code() != 200 || resp.body() == null) return null;
                        // The whole body is read into memory, then written to disk and served from
                        // the same buffer.
                        byte[] bytes = resp.body().bytes();
                        f.getParentFile().mkdirs();
                        // The temp file and rename mean a partly written file is never found as
                        // cached.
                        File tmp = new File(f.getPath() + ".tmp");
                        try (FileOutputStream out = new FileOutputStream(tmp)) {
                            out.write(bytes);
                        }
                        tmp.renameTo(f);
                        return streamResponse(mimeTypeOf(path), new ByteArrayInputStream(bytes));
                    }
                } catch (Exception e) { /* the asset just fails to load */ }
            }
        }
        return null;
    }

    /** MIME type by file extension, application/octet-stream when unknown. */
    public static String mimeTypeOf(String fileName) {
        // The extension is matched without regard to case: "a.WOFF2" gives font/woff2, and a name
        // with no dot gives application/octet-stream.
        int dot = fileName.lastIndexOf('.');
        String ext = dot < 0 ? "" : fileName.substring(dot + 1).toLowerCase(Locale.ROOT);
        String type = mimeTypes.get(ext);
        return type == null ? "application/octet-stream" : type;
    }

    public static String sha256Hex(byte[] data) {
        try {
            MessageDigest d = MessageDigest.getInstance("SHA-256");
            StringBuilder sb = new StringBuilder();
            // Two lowercase hex digits per byte give 64 characters in all.
            for (byte b : d.digest(data)) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Exception e) { return ""; }
    }
}
