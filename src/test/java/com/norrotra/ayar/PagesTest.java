/*
 * Tests PageServer, which answers the WebView's requests for the start page, the app's own files
 * under /__ayar_app/, the licensed page and font files, and returns null for whatever the network
 * should serve. ask() calls interceptRequest directly with an origin-relative path, while
 * servesGateOfflineAndAppFiles goes through the client MainActivity installs. The licensed page
 * comes from one of several places. With nothing kept and no live page, it is the app's own copy.
 * If the site has lost the session, it is a redirect to /login. Otherwise it is a live page that
 * carries the app markers, and once such a page has been kept, the page.html in appDir, refreshed
 * on PageServer.executor.
 */
package com.norrotra.ayar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;

import app.backup.DiagLog;
import app.backup.PageServer;
import app.backup.SessionManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.function.Function;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import site.AppRunner;

/** PageServer under Robolectric: the pages, the app's files, the licensed page's sources, fonts on disk. */
@RunWith(AppRunner.class)
public class PagesTest {
    /**
     * The boot script tag that injectBootScripts puts into a page; tests compare positions in the
     * page against it.
     */
    static final String BOOT = "<script src=\"/__ayar_app/boot.js\"></script>";

    /**
     * A null answer means PageServer leaves the request to the network.
     */
    static WebResourceResponse ask(String path) {
        return PageServer.interceptRequest(TestSupport.get(SessionManager.ORIGIN + path));
    }

    /** The sync a server answer starts ends (its answer refuses the licence); the grant is renewed. */
    static void relicense() throws Exception {
        TestSupport.netSettled();
        TestSupport.license(21);
    }

    @Test
    public void servesGateOfflineAndAppFiles() throws Exception {
        // As the WebView asks the client MainActivity gives it.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebViewClient client = shadowOf(activity.webView).getWebViewClient();
        Function<String, WebResourceResponse> page =
                path -> client.shouldInterceptRequest(activity.webView, TestSupport.get(SessionManager.ORIGIN + path));
        // Not signed in, so the start page is the licence gate, which calls AyarApp.licenseInfo()
        // and sets gateShown.
        WebResourceResponse gate = page.apply("/?app=1");
        assertEquals("text/html", gate.getMimeType());
        assertTrue(TestSupport.read(gate).contains("AyarApp.licenseInfo()"));
        assertTrue(PageServer.gateShown);
        WebResourceResponse offline = page.apply("/__ayar_app/offline.html");
        assertEquals("utf-8", offline.getEncoding());
        assertTrue(TestSupport.read(offline).contains("retry()"));
        WebResourceResponse boot = page.apply("/__ayar_app/boot.js");
        assertEquals("text/javascript", boot.getMimeType());
        // boot.js is served with no-store, so the WebView does not cache it.
        assertEquals("no-store", boot.getResponseHeaders().get("Cache-Control"));
        WebResourceResponse font = page.apply("/__ayar_app/vazirmatn.ttf");
        assertEquals("font/ttf", font.getMimeType());
        // A font is binary, so it is served with no text encoding.
        assertNull(font.getEncoding());
        assertEquals(404, page.apply("/__ayar_app/missing.js").getStatusCode());
    }

    @Test
    public void refusesWorkersAndNamesOutsideTheShell() {
        // Service workers fail to register, from the page and from a worker.
        assertEquals(404, ask("/service-worker.js").getStatusCode());
        assertEquals(404, PageServer.interceptWorkerRequest(
                TestSupport.get(SessionManager.ORIGIN + "/app/service-worker.js")).getStatusCode());
        // Only plain names in app/ are served: no other folder, no capitals, no other types.
        assertEquals(404, ask("/__ayar_app/../page/gold.html").getStatusCode());
        assertEquals(404, ask("/__ayar_app/Boot.js").getStatusCode());
        assertEquals(404, ask("/__ayar_app/engine.json").getStatusCode());
        // The ledger API, other pages and other sites go to the network.
        assertNull(ask("/api/gold/app/hello"));
        assertNull(ask("/login"));
        assertNull(PageServer.interceptRequest(TestSupport.get("https://other.example/")));
    }

    @Test
    public void licensedPageComesFromOwnCopyLiveSiteOrDisk() throws Exception {
        TestSupport.signIn(21);
        TestSupport.license(21);
        // This is where a live page is kept once seen; it must not exist until a live page with
        // the markers arrives.
        File kept = new File(PageServer.appDir, "page.html");
        // Offline with nothing kept: the app's own copy, its /apps/gold/ paths rewritten.
        String own = TestSupport.read(ask("/?app=1"));
        assertFalse(PageServer.gateShown);
        assertTrue(own.contains("id=\"app\"") && own.contains("url(/fonts/Vazirmatn.ttf)"));
        assertFalse(own.contains("/apps/gold/"));
        // The boot script comes before any meta tag, and the shell's app.css link is present.
        assertTrue(own.indexOf(BOOT) < own.indexOf("<meta") && own.contains("/__ayar_app/app.css\">"));
        assertFalse(kept.exists());
        // Online, but the site no longer knows the session: to its sign-in.
        AppRunner.SITE.sessions.values().removeIf(session -> session[0].equals("21"));
        TestSupport.online();
        TestSupport.netSettled();
        String login = TestSupport.read(ask("/?app=1"));
        // The answer is a script that replaces the location with the site's login URL, its slashes
        // escaped as in a JSON string.
        assertTrue(login.contains("location.replace(") && login.endsWith("\\/login\")</script>"));
        TestSupport.signIn(21);
        relicense();
        File dir = Files.createTempDirectory("site").toFile(), page = new File(dir, "page/gold.html");
        page.getParentFile().mkdirs();
        File was = AppRunner.SITE.assets;
        AppRunner.SITE.assets = dir;
        try {
            // A live page without the markers is not kept: the own copy answers.
            Files.writeString(page.toPath(), "<html><head></head><body>maintenance</body></html>");
            assertTrue(TestSupport.read(ask("/?app=1")).contains("url(/fonts/Vazirmatn.ttf)"));
            // The no-op submit waits for the background refresh that the own-copy answer queued,
            // so the check sees its outcome.
            PageServer.executor.submit(() -> null).get(); // nor by the refresh the own copy queues
            assertFalse(kept.exists());
            // A live page with them is kept and served.
            Files.writeString(page.toPath(), "<html><head><title>live</title></head><div id=\"app\" data-api=\"/api/gold/\"></div></html>");
            String live = TestSupport.read(ask("/?app=1"));
            // The boot script is placed right after <head>.
            assertTrue(live.startsWith("<html><head>" + BOOT + "<title>live</title>"));
            assertTrue(Files.readString(kept.toPath()).contains("<title>live</title>"));
            // A kept page is served from disk and refreshed in the background: changed, so kept anew.
            Files.writeString(kept.toPath(), "<head></head>kept");
            CountDownLatch hold = new CountDownLatch(1); // the refresh waits until the page is read
            // Queued ahead of the refresh that the next ask starts, this task holds the executor
            // so page.html is not rewritten before the kept text is read.
            PageServer.executor.execute(() -> { try { hold.await(); } catch (InterruptedException e) { } });
            assertTrue(TestSupport.read(ask("/?app=1")).endsWith("</head>kept"));
            hold.countDown();
            PageServer.executor.submit(() -> null).get();
            // Once released, the refresh found the site's page different from the kept one,
            // rewrote page.html and logged the change.
            assertTrue(Files.readString(kept.toPath()).contains("<title>live</title>"));
            assertTrue(Files.readString(DiagLog.logFile.toPath()).contains("page changed on the server"));
        } finally {
            AppRunner.SITE.assets = was;
        }
    }

    @Test
    public void rewritesInsetForOldWebViews() throws Exception {
        // The cases are one value, three values with !important, a longer property ending in
        // -inset, a calc() value, and an inline style attribute.
        String css = "<HEAD><style>.a{inset:0}.b{inset: 1px 2px 3px !important;}.c{margin-inset:4px}"
                + ".d{inset:calc(1px + 2px) 0}</style></HEAD><p style=\"inset:1px 2px\">";
        // With appVersion 86, inset is expanded. One value 0 gives 0 on all four sides. Three
        // values 1px 2px 3px give top 1px, right 2px, bottom 3px and left 2px, with left repeating
        // right. Two values 1px 2px give 1px for top and bottom and 2px for right and left.
        PageServer.appVersion = 86;
        String old = TestSupport.read(PageServer.injectBootScripts(css));
        assertTrue(old.contains(".a{top:0;right:0;bottom:0;left:0}"));
        assertTrue(old.contains(".b{top:1px!important;right:2px!important;bottom:3px!important;left:2px!important;}"));
        // margin-inset is a different property and a calc() value is not split, so both stay as
        // written.
        assertTrue(old.contains("margin-inset:4px") && old.contains("inset:calc(1px + 2px) 0"));
        assertTrue(old.contains("style=\"top:1px;right:2px;bottom:1px;left:2px\""));
        // The head is found whatever its case.
        assertTrue(old.startsWith("<HEAD>" + BOOT) && old.contains("defer></script></HEAD>"));
        // With 87, inset is left as written.
        PageServer.appVersion = 87;
        String recent = TestSupport.read(PageServer.injectBootScripts(css));
        assertTrue(recent.contains(".a{inset:0}"));
        // No head: boot.js first, the shell's css and script last.
        String bare = TestSupport.read(PageServer.injectBootScripts("<p>x</p>"));
        assertTrue(bare.startsWith(BOOT + "<p>x</p><link"));
    }

    @Test
    public void fontsAreFetchedOnceAndKeptOnDisk() throws Exception {
        TestSupport.online();
        String url = SessionManager.ORIGIN + "/fonts/Vazirmatn.ttf";
        byte[] font = Files.readAllBytes(new File("src/main/assets/fonts/Vazirmatn.ttf").toPath());
        // Online, a font under /fonts/ is fetched from the site and written to appDir/assets under
        // the sha256 hex of its URL.
        WebResourceResponse fetched = PageServer.interceptRequest(TestSupport.get(url, false));
        assertEquals("font/ttf", fetched.getMimeType());
        assertTrue(TestSupport.read(fetched).length() > 0);
        File cached = new File(new File(PageServer.appDir, "assets"),
                PageServer.sha256Hex(url.getBytes(StandardCharsets.UTF_8)));
        // The kept bytes equal the font file in src/main/assets.
        assertTrue(java.util.Arrays.equals(font, Files.readAllBytes(cached.toPath())));
        // The next ask is answered from disk.
        Files.writeString(cached.toPath(), "from disk");
        assertEquals("from disk", TestSupport.read(PageServer.interceptRequest(TestSupport.get(url, false))));
        // A failed fetch keeps nothing; a .jpg outside /fonts/ is left to the WebView.
        assertNull(PageServer.interceptRequest(TestSupport.get(SessionManager.ORIGIN + "/fonts/none.ttf", false)));
        // Only the first font's file is in the cache folder.
        assertEquals(1, cached.getParentFile().list().length);
        assertNull(PageServer.interceptRequest(TestSupport.get(SessionManager.ORIGIN + "/img/a.jpg", false)));
    }
}
