package com.norrotra.ayar;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;

import app.backup.DiagLog;
import app.backup.SessionManager;
import app.backup.WebAppBridge;

import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import site.AppRunner;

/** The start: App and MainActivity from the manifest, the start page asked for as the WebView asks
 *  its client. Run alone (README) it prints what came back. */
@RunWith(AppRunner.class)
public class StartTest {
    @Test
    public void startsAndAnswersTheStartPage() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        String url = shadowOf(activity.webView).getLastLoadedUrl();
        WebViewClient client = shadowOf(activity.webView).getWebViewClient();
        // As the WebView goes: the load starts, the page is asked for, the load finishes.
        client.onPageStarted(activity.webView, url, null);
        WebResourceResponse page = client.shouldInterceptRequest(activity.webView, TestSupport.get(url));
        String html = TestSupport.read(page);
        client.onPageFinished(activity.webView, url);
        String info = new WebAppBridge(activity).info();
        List<String> log = Files.readAllLines(DiagLog.logFile.toPath());

        System.out.println("start url: " + url + "  (site stand-in at " + SessionManager.ORIGIN + ")");
        System.out.println("answered: " + page.getMimeType() + ", first lines:");
        html.lines().limit(8).forEach(line -> System.out.println("  " + line));
        System.out.println("bridge info(): " + info);
        System.out.println("diag.log tail:");
        log.subList(Math.max(0, log.size() - 8), log.size()).forEach(line -> System.out.println("  " + line));

        assertTrue(url.equals(SessionManager.ORIGIN + "/?app=1"));
        // The licence stays in force: the start page is the gate.
        assertTrue(html.contains("AyarApp.licenseInfo()"));
        assertTrue(log.get(0).contains("app 1.5.0 (3, direct)"));
        assertTrue(info.contains("\"code\":3"));
    }
}
