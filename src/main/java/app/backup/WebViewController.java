package app.backup;

import android.animation.ValueAnimator;
import android.os.Handler;
import android.os.SystemClock;
import android.view.ViewConfiguration;
import android.view.ViewOutlineProvider;
import android.webkit.WebView;

import com.norrotra.ayar.MainActivity;

/** Panel state for the activity's WebViews: touch tracking, outline styling and delayed page swaps. */
public final class WebViewController {
    public WebView mainView;
    public float startX;
    public float startY;
    public float deltaY;
    public long downTime;
    public boolean dragging;
    public boolean swiping;
    public boolean locked;
    public float velocity;
    public ValueAnimator animator;
    public long lastTransitionTime;
    public MainThreadTask pendingRunnable;
    public volatile boolean ready;
    public volatile long lastFrameTime;
    public boolean panelOpen;
    // ── Panel state ──────────────────────────────────────────────────────

    /** The WebView currently shown. */
    public WebView currentView;
    public boolean animating;
    public int activePointer;
    public final MainActivity activity;
    public final float density;
    public final int touchSlop;
    public final SyncProgressView store;
    public final LabelProgressDrawable gestureHandler;

    public WebViewController(MainActivity activity) {
        this.activity = activity;
        density = activity.getResources().getDisplayMetrics().density;
        touchSlop = ViewConfiguration.get(activity).getScaledTouchSlop();
        store = new SyncProgressView(activity);
        gestureHandler = new LabelProgressDrawable(this, activity);
    }

    /**
     * Rounds the view's outline and gives it a shadow, or restores the flat
     * look with no offset.
     */
    public final void applyRoundedOutline(final WebView view, final boolean rounded) {
        if (rounded) {
            // Radius 22 dp and elevation 10 dp, scaled to pixels by density. At density 2.0 that
            // is 44 px and 20 px.
            view.setOutlineProvider(new RoundedOutlineProvider(22f * density));
            view.setClipToOutline(true);
            view.setElevation(10f * density);
        } else {
            // The flat state also drops any vertical offset left over from a drag, so the view
            // returns to its laid-out position.
            view.setTranslationY(0f);
            view.setClipToOutline(false);
            view.setOutlineProvider(ViewOutlineProvider.BACKGROUND);
            view.setElevation(0f);
        }
    }

    /**
     * Queues a page swap, but only while the panel is open. A newer call cancels any swap still
     * waiting, so only the latest request runs.
     */
    public final void scheduleShow(final String kind, final boolean fromRight) {
        final Handler handler = activity.mainHandler;
        if (!panelOpen) {
            return;
        }
        if (pendingRunnable != null) {
            handler.removeCallbacks(pendingRunnable);
            pendingRunnable = null;
        }
        // Keep at least 600 ms between transitions.
        long quiet = 600L - (SystemClock.uptimeMillis() - lastTransitionTime);
        if (quiet < 0) {
            quiet = 0;
        }
        // The outgoing view is the one shown when the swap is scheduled, not when it runs.
        final WebView outgoing = currentView;
        handler.postDelayed(new ShowPanelTask(this, kind, fromRight, outgoing), quiet);
    }
}
