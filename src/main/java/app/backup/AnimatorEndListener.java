/*
 * Ends a LabelProgressDrawable's animation cycle: when an animation finishes while the owner's
 * animating flag is false, it hides the drawable, cancels and drops its animator, and redraws.
 */
package app.backup;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

/** Callbacks for addListener(AnimatorListenerAdapter). */
public final class AnimatorEndListener extends AnimatorListenerAdapter {
    public final LabelProgressDrawable owner;

    public AnimatorEndListener(LabelProgressDrawable owner) {
        this.owner = owner;
    }

    @Override
    public final void onAnimationEnd(Animator animation) {
        // While animating is still true, the end event is ignored and nothing changes.
        if (!owner.animating) {
            owner.visible = false;
            if (owner.animator != null) {
                owner.animator.cancel();
                owner.animator = null;
            }
            owner.invalidateSelf();
        }
    }
}
