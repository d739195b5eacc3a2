package app.backup;

import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;

import com.norrotra.ayar.MainActivity;

/**
 * Draws a thin progress track just below the safe top inset, with a rounded label pill under it.
 * Fading is done through opacity, not through drawable alpha.
 */
public final class LabelProgressDrawable extends Drawable {
    public boolean indeterminate;
    public boolean visible;
    public final WebViewController controller;
    /**
     * Flag 1 is Paint.ANTI_ALIAS_FLAG.
     */
    public final Paint trackPaint = new Paint(1);
    public final Paint barPaint = new Paint(1);
    public final Paint pillPaint = new Paint(1);
    public final Paint textPaint = new Paint(1);
    public final RectF trackRect = new RectF();
    public String label = "";
    public float opacity = 1.0f;
    public float progress = 0.0f;
    // 0 = in progress, 1 = success, 2 = error
    public int state;
    public boolean lightTheme;
    public long animationStart;
    public ValueAnimator animator;
    public ValueAnimator fadeAnimator;
    /** True while the pill is shown; false once its fade-out has started. */
    public boolean animating;

    /**
     * Ignored; the opacity field scales every alpha in draw instead.
     */
    @Override
    public final void setAlpha(int i) {
    }

    @Override
    public final void setColorFilter(ColorFilter colorFilter) {
    }

    public LabelProgressDrawable(WebViewController webViewController, MainActivity mainActivity) {
        this.controller = webViewController;
        this.textPaint.setTypeface(FontUtils.getTypeface(mainActivity, true));
        this.textPaint.setTextSize(12.5f * webViewController.density);
        this.textPaint.setTextAlign(Paint.Align.CENTER);
    }

    public final void startAnimation() {
        // A running animator is not replaced, so repeated calls do not stack animators.
        if (this.animator == null || !this.animator.isRunning()) {
            this.animator = ValueAnimator.ofFloat(0.0f, 1.0f);
            this.animator.setDuration(1000);
            // -1 is ValueAnimator.INFINITE; the animator repeats until cancelled.
            this.animator.setRepeatCount(-1);
            this.animator.addUpdateListener(new AnimationUpdateListener(0, this));
            this.animator.start();
        }
    }

    @Override
    public final void draw(Canvas canvas) {
        if (this.visible) {
            float boundsWidth = (float) getBounds().width();
            // The track sits 5dp below safeTop, is 4dp tall and is inset 22dp on each side. At
            // density 2 and width 1080 it spans x 44 to 1036 and is 8px tall.
            float top = this.controller.activity.safeTop + (5.0f * this.controller.density);
            float f = 4.0f * this.controller.density;
            float f2 = 22.0f * this.controller.density;
            float f3 = boundsWidth - f2;
            this.trackRect.set(f2, top, f3, top + f);
            float width = this.trackRect.width();
            // Maps opacity 0..1 to alpha 0..255, e.g. 0.5 gives 128.
            int round = Math.round(this.opacity * 255.0f);
            // Gradient end (i) and start (i2) colors for the current state
            int i = -4921089;
            int i2 = -13140481;
            if (this.state == 1) {
                i2 = -14498466;
                i = -7934036;
            } else if (this.state == 2) {
                i2 = -680437;
                i = -208051;
            }
            this.trackPaint.setShader(null);
            this.trackPaint.setColor(this.lightTheme ? 571151664 : 872415231);
            // This alpha replaces the one in the color constant and is scaled by opacity.
            this.trackPaint.setAlpha(Math.round((this.lightTheme ? 34.0f : 51.0f) * this.opacity));
            canvas.drawRoundRect(this.trackRect, f / 2.0f, f / 2.0f, this.trackPaint);
            if (this.indeterminate) {
                // A highlight segment sweeps across the track every 900 ms
                float phase = (float) (0.5d - (Math.cos((SystemClock.uptimeMillis() - this.animationStart) % 900L / 900.0f * 3.141592653589793d) / 2.0d));
                float sweep = 0.36f * width;
                // The segment start moves from left − sweep (fully off the left) at phase 0 to
                // right (fully off the right) at phase 1.
                float f4 = ((width + sweep) * phase) + (this.trackRect.left - sweep);
                float f5 = sweep + f4;
                // Clipped to the track. Nothing is drawn while the segment is wholly outside.
                float max = Math.max(this.trackRect.left, f4);
                float min = Math.min(this.trackRect.right, f5);
                if (min > max) {
                    // Same color with the alpha byte cleared, so the highlight fades to
                    // transparent at both ends around its opaque white middle.
                    int i3 = i & 16777215;
                    this.barPaint.setShader(new LinearGradient(f4, 0.0f, f5, 0.0f, new int[]{i3, i, -1, i, i3}, new float[]{0.0f, 0.3f, 0.5f, 0.7f, 1.0f}, Shader.TileMode.CLAMP));
                    this.barPaint.setAlpha(round);
                    canvas.drawRoundRect(new RectF(max, this.trackRect.top, min, this.trackRect.bottom), f / 2.0f, f / 2.0f, this.barPaint);
                }
            } else if (this.state != 0) {
                this.barPaint.setShader(new LinearGradient(this.trackRect.left, 0.0f, this.trackRect.right, 0.0f, i2, i, Shader.TileMode.CLAMP));
                this.barPaint.setAlpha(round);
                // Bar width is progress × track width, e.g. 0.25 × 992 gives 248px.
                canvas.drawRoundRect(new RectF(this.trackRect.left, this.trackRect.top, (width * this.progress) + this.trackRect.left, this.trackRect.bottom), f / 2.0f, f / 2.0f, this.barPaint);
            }
            // The label pill shows only when a bar or sweep is shown.
            if (this.state != 0 || this.indeterminate) {
                float textWidth = this.textPaint.measureText(this.label);
                float pillTop = (top + f) + (6.0f * this.controller.density);
                float pillHeight = 24.0f * this.controller.density;
                float centerX = boundsWidth / 2.0f;
                float halfText = textWidth / 2.0f;
                float padding = 12.0f * this.controller.density;
                // The pill is centered horizontally and is as wide as the text plus 12dp on each
                // side.
                RectF rectF = new RectF((centerX - halfText) - padding, pillTop, (halfText + centerX) + padding, pillTop + pillHeight);
                this.pillPaint.setColor(this.lightTheme ? -218103809 : -434759130);
                this.pillPaint.setAlpha(Math.round((this.lightTheme ? 242.0f : 230.0f) * this.opacity));
                canvas.drawRoundRect(rectF, pillHeight / 2.0f, pillHeight / 2.0f, this.pillPaint);
                int textColor;
                if (this.state == 1) {
                    textColor = this.lightTheme ? -15368131 : -7934036;
                } else if (this.state == 2) {
                    textColor = this.lightTheme ? -4959479 : -208051;
                } else {
                    textColor = this.lightTheme ? -14856488 : -4926721;
                }
                this.textPaint.setColor(textColor);
                this.textPaint.setAlpha(round);
                // Offsetting by −(ascent+descent)/2 centers the glyphs vertically on the pill.
                canvas.drawText(this.label, centerX, rectF.centerY() - ((this.textPaint.ascent() + this.textPaint.descent()) / 2.0f), this.textPaint);
            }
        }
    }

    @Override
    public final int getOpacity() {
        // -3 is PixelFormat.TRANSLUCENT.
        return -3;
    }
}
