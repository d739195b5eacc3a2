package app.backup;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

public final class AnimEndAction extends AnimatorListenerAdapter {

    /**
     * Never reset, so once this listener has seen a cancel it never runs the action.
     */
    public boolean cancelled;
    public final ActionRunnable action;

    public AnimEndAction(ActionRunnable action) {
        this.action = action;
    }

    @Override
    public final void onAnimationCancel(Animator animation) {
        // Animators call onAnimationEnd after onAnimationCancel, so this flag suppresses that end
        // call.
        cancelled = true;
    }

    @Override
    public final void onAnimationEnd(Animator animation) {
        // also called after a cancel; the action only runs on a real end
        if (!cancelled) {
            action.run();
        }
    }
}
