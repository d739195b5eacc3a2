/*
 * Routes each ValueAnimator frame to an owner by kind. Kinds 0–2 redraw a LabelProgressDrawable,
 * optionally first copying the animated float into its progress or opacity. Any other kind drives
 * the pull-to-sync gesture on a WebViewController. Every case except 0 expects getAnimatedValue()
 * to be a Float.
 */
package app.backup;

import android.animation.ValueAnimator;

/** Callbacks for ValueAnimator.addUpdateListener(), chosen by kind. */
public final class AnimationUpdateListener implements ValueAnimator.AnimatorUpdateListener {
    public final int kind;
    public final Object owner;

    public AnimationUpdateListener(int kind, Object owner) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final void onAnimationUpdate(ValueAnimator animator) {
        switch (kind) {
            case 0:
                ((LabelProgressDrawable) owner).invalidateSelf();
                return;
            case 1:
                LabelProgressDrawable drawable = (LabelProgressDrawable) owner;
                drawable.progress = (float) animator.getAnimatedValue();
                drawable.invalidateSelf();
                return;
            case 2:
                LabelProgressDrawable fade = (LabelProgressDrawable) owner;
                fade.opacity = (float) animator.getAnimatedValue();
                fade.invalidateSelf();
                return;
            default:
                WebViewController controller = (WebViewController) owner;
                float value = (float) animator.getAnimatedValue();
                // One value both moves the current web view down and feeds the bar, so the page
                // and the bar track the same offset.
                controller.pullOffset = value;
                if (controller.currentView != null) controller.currentView.setTranslationY(value);
                // The bar is full at 64 dp below the top inset.
                SyncProgressView bar = controller.progressView;
                // Example: at density 2 and a safeTop of 48 px, maxPx is 64·2+48 = 176, so the bar
                // fills once the pull reaches 176 px.
                float maxPx = 64f * controller.density + controller.activity.safeTop;
                boolean syncing = controller.animating;
                bar.progress = value;
                bar.maxProgress = maxPx;
                // inProgress follows controller.animating, which switches the bar's label and its
                // glow strength.
                bar.inProgress = syncing;
                bar.invalidate();
        }
    }
}
