/*
 * Exercises MainActivity's WebView clients and bridge as the page and the user would: the start
 * page's HTML, a bridge reply, sign-out, the file chooser, back press and JS confirm dialogs.
 * start() builds the activity and reports its first URL as started, so the bridge accepts calls.
 * idle() waits on PythonEngine.executor and then drains the main looper, because a reply the
 * engine finishes reaches the WebView through main-looper tasks.
 */
package com.norrotra.ayar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebViewClient;

import app.backup.FontUtils;
import app.backup.PageServer;
import app.backup.PythonEngine;
import app.backup.SessionManager;
import app.backup.WebAppBridge;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

import site.AppRunner;

/** MainActivity's WebView as the page and the user drive it: start page, replies, sign out,
 *  file input, back press, JS dialogs. */
@RunWith(AppRunner.class)
public class MainActivityTest {
    /** The activity with its page started on the site's origin, so the bridge trusts the page. */
    private static MainActivity start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Reporting the activity's first loaded URL as started is what lets the bridge trust the
        // page.
        String url = shadowOf(activity.webView).getLastLoadedUrl();
        shadowOf(activity.webView).getWebViewClient().onPageStarted(activity.webView, url, null);
        return activity;
    }

    private static void idle() throws Exception {
        // Engine work first, then the main looper; reversing the order could leave a reply
        // undelivered when the test reads it.
        PythonEngine.executor.submit(() -> null).get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void licensedSignedInStartAnswersTheLivePageKeptWithBootJs() throws Exception {
        MainActivity activity = start();
        TestSupport.online();
        // The opening sync and the one the network's callback asks for are done before sign-in.
        TestSupport.netSettled();
        TestSupport.signIn(5);
        TestSupport.license(5);
        WebViewClient client = shadowOf(activity.webView).getWebViewClient();
        // Requests the current URL as the WebView would, through the client's
        // shouldInterceptRequest. Signed in and licensed, it gets the app page rather than the
        // gate.
        String html = TestSupport.read(client.shouldInterceptRequest(activity.webView, TestSupport.get(activity.currentUrl)));
        assertFalse(PageServer.gateShown);
        assertTrue(html.contains("<script src=\"/__ayar_app/boot.js\"></script>"));
        assertTrue(html.contains("id=\"app\""));
        assertTrue(new File(PageServer.appDir, "page.html").exists()); // live, so kept
    }

    @Test
    public void statusReplyReachesThePage() throws Exception {
        MainActivity activity = start();
        WebAppBridge bridge = (WebAppBridge) shadowOf(activity.webView).getJavascriptInterface("AyarApp");
        bridge.status("r1");
        idle();
        String js = shadowOf(activity.webView).getLastEvaluatedJavascript();
        // The reply is a JS call carrying the request id and a {status, body} object; the status
        // body must include engineOk.
        assertTrue(js, js.startsWith("window.__ayarReply(\"r1\",{\"status\":200,\"body\":{"));
        assertTrue(js, js.contains("\"engineOk\":"));
    }

    @Test
    public void signOutAsksWithThePendingCountThenLogsOut() throws Exception {
        // Signed in before start(), so the activity comes up on uid 7's account.
        TestSupport.signIn(7);
        MainActivity activity = start();
        TestSupport.license(7);
        TestSupport.ledgerReady();
        WebAppBridge bridge = (WebAppBridge) shadowOf(activity.webView).getJavascriptInterface("AyarApp");
        // One write leaves one op pending, which the sign-out prompt must count.
        bridge.api("w1", "POST", "entries", "{\"kind\":\"buy\",\"weight\":1,\"price\":1}", "", "");
        idle();
        bridge.signOut();
        idle();
        AlertDialog ask = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // The message starts with the pending count in Persian digits followed by a space; here
        // the count is 1.
        assertTrue(shadowOf(ask).getMessage().toString().startsWith(FontUtils.toPersianDigits("1") + " "));
        // Confirming clears the session and closes the book. It also drops uid 7's local data and
        // then loads the site's /login.
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(SessionManager.hasSession());
        assertEquals(0, SessionManager.currentUserId());
        assertEquals(0, PythonEngine.openUid);
        assertFalse(PythonEngine.hasBookData(7));
        assertEquals(SessionManager.ORIGIN + "/login", shadowOf(activity.webView).getLastLoadedUrl());
    }

    @Test
    public void fileChooserGetsThePickOrTheCameraPhoto() throws Exception {
        MainActivity activity = start();
        WebChromeClient chrome = shadowOf(activity.webView).getWebChromeClient();
        List<Uri[]> got = new ArrayList<>();
        ShadowActivity shadow = shadowOf(activity);
        Uri a = Uri.parse("content://x/a"), b = Uri.parse("content://x/b");
        // The first chooser gets a result with two clip items, which must reach the callback as
        // one array in their order.
        chrome.onShowFileChooser(activity.webView, got::add, null);
        Intent data = new Intent();
        data.setClipData(new ClipData("f", new String[] {"*/*"}, new ClipData.Item(a)));
        data.getClipData().addItem(new ClipData.Item(b));
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK, data);
        // The second result carries no data, so the answer is the camera output Uri the activity
        // prepared in pendingOutput; that Uri must be under the app's file provider authority.
        chrome.onShowFileChooser(activity.webView, got::add, null);
        Uri photo = activity.fileChooserState.pendingOutput;
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        assertArrayEquals(new Uri[] {a, b}, got.get(0));
        assertTrue(String.valueOf(photo), photo != null && photo.toString().startsWith("content://com.norrotra.ayar.files/"));
        assertArrayEquals(new Uri[] {photo}, got.get(1));
        // After the answer, the activity holds no callback.
        assertEquals(null, activity.fileChooserState.callback);
    }

    @Test
    public void backPressAsksThePageThenHistoryThenTaskToBack() throws Exception {
        MainActivity activity = start();
        ShadowWebView web = shadowOf(activity.webView);
        // A back press first asks the page through __ayarBack. "1" means the page handled it. "0"
        // goes back in WebView history when that is possible, and otherwise moves the task to the
        // back.
        activity.onBackPressed();
        assertTrue(web.getLastEvaluatedJavascript().contains("__ayarBack"));
        web.getLastEvaluatedJavascriptCallback().onReceiveValue("1");
        web.setCanGoBack(true);
        web.getLastEvaluatedJavascriptCallback().onReceiveValue("0");
        // goBack was called once, for the "0" with history; the "1" before it did nothing.
        assertEquals(1, web.getGoBackInvocations());
        assertFalse(shadowOf(activity).isTaskMovedToBack());
        web.setCanGoBack(false);
        web.getLastEvaluatedJavascriptCallback().onReceiveValue("0");
        assertTrue(shadowOf(activity).isTaskMovedToBack());
    }

    @Test
    public void jsConfirmIsAnsweredOnceAndDismissCancels() throws Exception {
        MainActivity activity = start();
        WebChromeClient chrome = shadowOf(activity.webView).getWebChromeClient();
        List<Boolean> answers = new ArrayList<>();
        // ok records the result it is given; closed records nothing and is checked only for
        // cancellation.
        JsResult ok = new JsResult(r -> answers.add(r.getResult())), closed = new JsResult(r -> {});
        chrome.onJsConfirm(activity.webView, activity.currentUrl, "?", ok);
        // The positive button confirms with true.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        chrome.onJsConfirm(activity.webView, activity.currentUrl, "?", closed);
        // Dismissing the second dialog without pressing a button cancels its JsResult.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(true), answers);
        assertFalse(shadowOf(ok).wasCancelled()); // the dismiss after the click does not cancel
        assertTrue(shadowOf(closed).wasCancelled());
    }
}
