/*
 * Drives pull-to-refresh by dispatching MotionEvents to the activity's WebView. The page arms it
 * through the bridge's pullArm. A drag past touchSlop plus fullLength() starts one sync and bumps
 * pullId, and the WebView follows the finger through translationY. A RestoreTask or the page's
 * pullDone ends the pull: the page slides back, the progress view is hidden and the pill's state
 * is set. An answer carrying an older pullId is dropped. start() sets up what each test needs: the
 * page trusted, the ledger up, the opening sync drained and one second of main-looper time run.
 */
package com.norrotra.ayar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import app.backup.RestoreTask;
import app.backup.ShowPanelTask;
import app.backup.SyncManager;
import app.backup.WebAppBridge;
import app.backup.WebViewController;

import java.time.Duration;
import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import site.AppRunner;

/** Pull-to-refresh driven with MotionEvents on the activity's WebView, armed by the page's bridge. */
@RunWith(AppRunner.class)
public class PullRefreshTest {
    /**
     * Set by start(); the last test builds only the activity and pr.
     */
    MainActivity activity;
    WebViewController pr;
    WebAppBridge bridge;

    /** The start page loading (so the bridge trusts it), the ledger up and the open sync done. */
    private void start() throws Exception {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        String url = shadowOf(activity.webView).getLastLoadedUrl();
        shadowOf(activity.webView).getWebViewClient().onPageStarted(activity.webView, url, null);
        pr = activity.pullRefresh;
        bridge = (WebAppBridge) shadowOf(activity.webView).getJavascriptInterface("AyarApp");
        TestSupport.ledgerReady();
        SyncManager.executor.submit(() -> null).get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** A drag down by slop + by pixels, then a release; whether the WebView took the drag. */
    private boolean pull(float by) {
        long t = SystemClock.uptimeMillis();
        // Moving slop + 1 px past the down point gets beyond touchSlop, so the next move by "by"
        // is the measured drag, which the WebView follows one to one.
        float y = 100f + pr.touchSlop + 1f;
        touch(t, MotionEvent.ACTION_DOWN, 100f);
        touch(t, MotionEvent.ACTION_MOVE, y);
        // Only this second move's result tells whether the WebView took the drag.
        boolean took = touch(t, MotionEvent.ACTION_MOVE, y + by);
        if (took) assertEquals(by, activity.webView.getTranslationY(), 0.01f);
        touch(t, MotionEvent.ACTION_UP, y + by);
        return took;
    }

    private boolean touch(long down, int action, float y) {
        // Every event shares the down time t and stays at x 100.
        MotionEvent e = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, 100f, y, 0);
        return activity.webView.dispatchTouchEvent(e);
    }

    /** The pulled page is back in place and the bar hidden. */
    private void assertSlidBack() {
        assertEquals(0f, activity.webView.getTranslationY(), 0f);
        assertEquals(View.GONE, pr.progressView.getVisibility());
    }

    @Test
    public void fullPullStartsOneSyncAndItsAnswerEndsIt() throws Exception {
        start();
        bridge.pullArm(true);
        int pull = pr.pullId;
        // fullLength() + 5 px is past the threshold, so the pull starts a sync, pullId rises by
        // one and locked holds the page.
        assertTrue(pull(pr.fullLength() + 5f));
        assertEquals(pull + 1, pr.pullId);
        assertTrue(pr.locked);
        // While the pulled page is held a second pull starts nothing.
        assertFalse(pull(pr.fullLength() + 5f));
        assertEquals(pull + 1, pr.pullId);
        // Lets the sync finish, then gives the main looper two seconds for its answer and the
        // slide back.
        SyncManager.executor.submit(() -> null).get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Offline here: the sync answers ok false, reason offline.
        assertFalse(pr.locked);
        assertSlidBack();
        assertEquals(2, pr.pill.state);
        assertTrue(pr.pill.label.endsWith(ShowPanelTask.reasonText("offline")));
    }

    @Test
    public void shortOrUnarmedPullStartsNone() throws Exception {
        start();
        int pull = pr.pullId;
        // Not yet armed, so the WebView does not take the same full pull.
        assertFalse(pull(pr.fullLength() + 5f));
        bridge.pullArm(true);
        // Armed but 5 px short: the WebView follows the drag, yet on release no sync starts,
        // pullId is unchanged and no sync callback is pending.
        assertTrue(pull(pr.fullLength() - 5f));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(pull, pr.pullId);
        assertTrue(SyncManager.pendingCallbacks.isEmpty());
        assertFalse(pr.locked);
        assertSlidBack();
    }

    @Test
    public void olderAnswerIsDroppedAndPullDoneEndsThePull() throws Exception {
        start();
        // The gate blocks SyncManager.executor, so the pull's own sync cannot answer inside the
        // try block.
        CountDownLatch gate = new CountDownLatch(1);
        SyncManager.executor.execute(() -> { try { gate.await(); } catch (InterruptedException ignored) {} });
        try {
            bridge.pullArm(true);
            assertTrue(pull(pr.fullLength() + 5f));
            // An answer tagged with the previous pullId is ignored, so the page stays locked and
            // the pill stays hidden.
            new RestoreTask(pr, pr.pullId - 1, new JSONObject().put("ok", true), 2).run();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            assertTrue(pr.locked);
            assertFalse(pr.pill.visible);
            // The page's pullDone ends the current pull without waiting for the sync.
            bridge.pullDone("{\"ok\":true}");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            assertSlidBack();
            assertEquals(1, pr.pill.state);
        } finally {
            gate.countDown();
        }
        // The sync's own answer, late, leaves the ended pull as it is.
        SyncManager.executor.submit(() -> null).get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(1, pr.pill.state);
    }

    @Test
    public void aNewerSwapCancelsTheOneStillWaiting() throws Exception {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        pr = activity.pullRefresh;
        // Marks the panel open with a transition just now, so both scheduleShow calls wait, and
        // the second replaces the first.
        pr.panelOpen = true;
        pr.lastTransitionTime = SystemClock.uptimeMillis();
        pr.scheduleShow("slow", false);
        pr.scheduleShow("offline", false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        // Only the answer ran: the "slow" sweep never started.
        assertEquals(2, pr.pill.state);
        // An animationStart of 0 shows that no sweep animation was started.
        assertEquals(0L, pr.pill.animationStart);
    }
}
