/*
 * Draws a thin rounded progress track just below the top safe area, with an optional centered pill
 * label under it. The public fields are changed from outside and read on every draw: state picks
 * the colors, progress sets the filled width, and opacity scales every alpha. In indeterminate
 * mode a highlight sweeps across the track, positioned from the uptime since animationStart.
 * startAnimation keeps a repeating ValueAnimator running whose listener receives this drawable.
 */
package app.backup;

import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;

import com.norrotra.ayar.MainActivity;

public final class LabelProgressDrawable extends Drawable {
    public boolean indeterminate;
    public boolean visible;
    public final WebViewController controller;
    public final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint pillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final RectF trackRect = new RectF();
    public String label = "";
    /**
     * Scales all drawn alpha values. For example, 0.5 gives a bar alpha of round(127.5) = 128.
     */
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
     * Framework alpha and color filters are ignored; the opacity field is used instead.
     */
    @Override
    public final void setAlpha(int alpha) {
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
        // A new animator is created only when none is running, so repeated calls do not stack
        // listeners.
        if (this.animator == null || !this.animator.isRunning()) {
            this.animator = ValueAnimator.ofFloat(0.0f, 1.0f);
            this.animator.setDuration(1000);
            // The animator repeats until cancelled.
            this.animator.setRepeatCount(ValueAnimator.INFINITE);
            this.animator.addUpdateListener(new AnimationUpdateListener(0, this));
            this.animator.start();
        }
    }

    @Override
    public final void draw(Canvas canvas) {
        if (this.visible) {
            float boundsWidth = getBounds().width();
            // The track sits 5dp below the activity's safe top inset and is 4dp high, inset 22dp
            // from each side.
            float top = this.controller.activity.safeTop + (5.0f * this.controller.density);
            float trackHeight = 4.0f * this.controller.density;
            float inset = 22.0f * this.controller.density;
            float right = boundsWidth - inset;
            this.trackRect.set(inset, top, right, top + trackHeight);
            float width = this.trackRect.width();
            int alpha = Math.round(this.opacity * 255.0f);
            // Gradient end and start colors for the current state
            int endColor = -4921089;
            // The default colors are used for state 0 and for any state other than 1 or 2.
            int startColor = -13140481;
            if (this.state == 1) {
                startColor = -14498466;
                endColor = -7934036;
            } else if (this.state == 2) {
                startColor = -680437;
                endColor = -208051;
            }
            this.trackPaint.setShader(null);
            this.trackPaint.setColor(this.lightTheme ? 571151664 : 872415231);
            // setAlpha replaces the alpha part of the color just set. For example, at opacity 1
            // the dark-theme track gets alpha 51.
            this.trackPaint.setAlpha(Math.round((this.lightTheme ? 34.0f : 51.0f) * this.opacity));
            canvas.drawRoundRect(this.trackRect, trackHeight / 2.0f, trackHeight / 2.0f, this.trackPaint);
            if (this.indeterminate) {
                // A highlight segment sweeps across the track every 900 ms
                float phase = (float) (0.5d - (Math.cos((SystemClock.uptimeMillis() - this.animationStart) % 900L / 900.0f * Math.PI) / 2.0d));
                float sweep = 0.36f * width;
                // At phase 0 the segment ends exactly at the left edge, and at phase 1 it starts
                // exactly at the right edge. This makes it enter and leave the track fully.
                float segmentStart = ((width + sweep) * phase) + (this.trackRect.left - sweep);
                float segmentEnd = sweep + segmentStart;
                // The segment is clipped to the track and drawn only when the clipped range is
                // non-empty.
                float max = Math.max(this.trackRect.left, segmentStart);
                float min = Math.min(this.trackRect.right, segmentEnd);
                if (min > max) {
                    // Masking with 0xFFFFFF keeps the RGB and zeroes the alpha. The gradient fades
                    // from transparent to the end color, then white (-1) in the middle, then back.
                    int clearEnd = endColor & 16777215;
                    this.barPaint.setShader(new LinearGradient(segmentStart, 0.0f, segmentEnd, 0.0f, new int[]{clearEnd, endColor, -1, endColor, clearEnd}, new float[]{0.0f, 0.3f, 0.5f, 0.7f, 1.0f}, Shader.TileMode.CLAMP));
                    this.barPaint.setAlpha(alpha);
                    canvas.drawRoundRect(new RectF(max, this.trackRect.top, min, this.trackRect.bottom), trackHeight / 2.0f, trackHeight / 2.0f, this.barPaint);
                }
            } else if (this.state != 0) {
                this.barPaint.setShader(new LinearGradient(this.trackRect.left, 0.0f, this.trackRect.right, 0.0f, startColor, endColor, Shader.TileMode.CLAMP));
                this.barPaint.setAlpha(alpha);
                canvas.drawRoundRect(new RectF(this.trackRect.left, this.trackRect.top, (width * this.progress) + this.trackRect.left, this.trackRect.bottom), trackHeight / 2.0f, trackHeight / 2.0f, this.barPaint);
            }
            // The pill shows only when a result state is set or in indeterminate mode. A plain
            // in-progress state shows just the track.
            if (this.state != 0 || this.indeterminate) {
                float textWidth = this.textPaint.measureText(this.label);
                float pillTop = (top + trackHeight) + (6.0f * this.controller.density);
                float pillHeight = 24.0f * this.controller.density;
                float centerX = boundsWidth / 2.0f;
                float halfText = textWidth / 2.0f;
                float padding = 12.0f * this.controller.density;
                // The pill is the measured text width plus 12dp padding on each side, centered
                // horizontally, and 24dp high with fully rounded ends.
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
                this.textPaint.setAlpha(alpha);
                // Subtracting the average of ascent and descent from the pill's center puts the
                // text's visual middle on that center.
                canvas.drawText(this.label, centerX, rectF.centerY() - ((this.textPaint.ascent() + this.textPaint.descent()) / 2.0f), this.textPaint);
            }
        }
    }

    @Override
    public final int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
