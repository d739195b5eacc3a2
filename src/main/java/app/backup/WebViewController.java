package app.backup;

import android.animation.ValueAnimator;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewOutlineProvider;
import android.webkit.WebView;

import com.norrotra.ayar.MainActivity;

/** Panel state for the activity's WebViews: touch tracking, outline styling and delayed page swaps. */
public final class WebViewController implements View.OnTouchListener {
    public WebView mainView;
    public float startX;
    public float startY;
    public float deltaY;
    public long downTime;
    public boolean dragging;
    public boolean swiping;
    public boolean locked;
    public float pullOffset;
    public ValueAnimator animator;
    public long lastTransitionTime;
    public Runnable pendingRunnable;
    public volatile boolean ready;
    public volatile long lastFrameTime;
    public boolean panelOpen;
    // ── Panel state ──────────────────────────────────────────────────────

    /** The WebView currently shown. */
    public WebView currentView;
    public boolean animating;
    public int pullId;
    public final MainActivity activity;
    public final float density;
    public final int touchSlop;
    public final SyncProgressView progressView;
    public final LabelProgressDrawable pill;

    public WebViewController(MainActivity activity) {
        this.activity = activity;
        density = activity.getResources().getDisplayMetrics().density;
        touchSlop = ViewConfiguration.get(activity).getScaledTouchSlop();
        progressView = new SyncProgressView(activity);
        pill = new LabelProgressDrawable(this, activity);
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
    public final void scheduleShow(final String kind, final boolean ok) {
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
        pendingRunnable = new ShowPanelTask(this, kind, ok, outgoing);
        handler.postDelayed(pendingRunnable, quiet);
    }

    /** The wait before a pull shows "slow": pollClient's 12 s connect timeout. */
    public static final long SLOW_MS = 12000L;

    /** The pull length at which the bar is full: 64 dp below the safe top. */
    public final float fullLength() {
        return 64f * density + activity.safeTop;
    }

    /**
     * The pull gesture on the activity's WebView. It starts only on a page that armed it
     * (pullArm) and while no pulled page is held; the page keeps every other touch.
     */
    @Override
    public final boolean onTouch(View v, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startX = event.getX();
                startY = event.getY();
                downTime = event.getEventTime();
                deltaY = 0f;
                dragging = false;
                swiping = false;
                return false;
            case MotionEvent.ACTION_MOVE:
                if (!dragging) {
                    float dx = event.getX() - startX;
                    float dy = event.getY() - startY;
                    // A sideways move past the slop leaves the rest of the gesture to the page.
                    if (swiping || (Math.abs(dx) > touchSlop && Math.abs(dx) > dy)) {
                        swiping = true;
                        return false;
                    }
                    if (dy <= touchSlop || !ready || locked) return false;
                    dragging = true;
                    startY = event.getY();
                    if (animator != null) animator.cancel();
                    currentView = (WebView) v;
                    applyRoundedOutline(currentView, true);
                    progressView.darkTheme = activity.darkTheme;
                    if (activity.root.getBackground() instanceof ColorDrawable) {
                        progressView.barColor = ((ColorDrawable) activity.root.getBackground()).getColor();
                    }
                    progressView.setVisibility(View.VISIBLE);
                }
                deltaY = Math.max(0f, event.getY() - startY);
                // Same steps as AnimationUpdateListener's pull kind, driven by the finger.
                pullOffset = deltaY;
                currentView.setTranslationY(deltaY);
                progressView.progress = deltaY;
                progressView.maxProgress = fullLength();
                progressView.inProgress = animating;
                progressView.invalidate();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (!dragging) return false;
                dragging = false;
                if (event.getActionMasked() == MotionEvent.ACTION_UP && deltaY >= fullLength()) {
                    startSync();
                } else {
                    // Short of full length: the page springs back and nothing starts.
                    springTo(0f, currentView);
                }
                return true;
            default:
                return dragging;
        }
    }

    /** Holds the pulled page at full length and starts a sync answered for this pull. */
    public final void startSync() {
        locked = true;
        panelOpen = true;
        animating = true;
        pullId++;
        lastTransitionTime = SystemClock.uptimeMillis();
        springTo(fullLength(), null);
        SyncManager.requestSync("pull", true, new SyncWaiter(this, pullId));
        pendingRunnable = new MainThreadTask(this, pullId, 2);
        activity.mainHandler.postDelayed(pendingRunnable, SLOW_MS);
    }

    /**
     * Animates the pull from where it is to {@code to}; with a view, that view is laid flat at the
     * end.
     */
    public final void springTo(float to, WebView flatten) {
        if (animator != null) animator.cancel();
        animator = ValueAnimator.ofFloat(pullOffset, to);
        animator.addUpdateListener(new AnimationUpdateListener(3, this));
        if (flatten != null) animator.addListener(new AnimEndAction(new ActionRunnable(this, flatten, 1)));
        animator.start();
    }
}
