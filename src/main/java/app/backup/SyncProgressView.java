/*
 * Draws the pull-to-sync indicator from fields its caller sets: progress (the pull distance in
 * pixels), maxProgress (where the bar is full) and inProgress. Each draw paints a background band
 * down past the pull, then a rounded track, a gradient fill with a stepped glow, and a label. The
 * label's text depends on inProgress, and it fades in as the pull grows. The view starts hidden
 * and non-clickable.
 */
package app.backup;

import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.View;

import com.norrotra.ayar.MainActivity;

/** The pull-down sync bar: a progress capsule with a glow
 *  and a label above it. */
public final class SyncProgressView extends View {
    public final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint glowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint backgroundPaint = new Paint();
    public final RectF barRect = new RectF();
    public final float density;
    public float progress;
    public float maxProgress;
    public boolean inProgress;
    /** Dark theme. */
    public boolean darkTheme;
    public int barColor = 0xff000000;

    public SyncProgressView(MainActivity activity) {
        super(activity);
        density = activity.getResources().getDisplayMetrics().density;
        textPaint.setTypeface(FontUtils.getTypeface(activity, true));
        textPaint.setTextSize(13.5f * density);
        textPaint.setTextAlign(Paint.Align.CENTER);
        setVisibility(GONE);
        setClickable(false);
    }

    @Override
    public final void onDraw(Canvas canvas) {
        // At 0.5 px or less, the whole draw, background band included, is skipped.
        if (progress <= 0.5f) return;

        int width = getWidth();
        backgroundPaint.setColor(barColor);
        // The band reaches 30 dp past the pull, so it covers the bar and label that sit above the
        // pull line.
        canvas.drawRect(0, 0, width, progress + 30f * density, backgroundPaint);

        float height = 7f * density;
        float sideInset = 26f * density;
        // The bar centre trails the pull by 20 dp; e.g. at density 2 and progress 200 it sits at y
        // 160, spanning 153 to 167.
        float top = progress - 20f * density;
        float radius = height / 2f;
        barRect.set(sideInset, top - radius, width - sideInset, top + radius);

        // track is the pull fraction clamped to 0..1; max(1, maxProgress) keeps a zero or unset
        // maxProgress from dividing by zero.
        float track = Math.min(1f, progress / Math.max(1f, maxProgress));
        int baseColor = darkTheme ? 0x1a0b1530 : 0x24ffffff;
        trackPaint.setColor(baseColor);
        // setAlpha overrides the colour's own alpha, so the track's alpha runs from 0 up to 26
        // (dark) or 36 (light) as the pull grows.
        trackPaint.setAlpha(Math.round((darkTheme ? 26f : 36f) * track));
        canvas.drawRoundRect(barRect, radius, radius, trackPaint);

        // fill is the x where the filled part ends, using the same clamped fraction as track.
        float fill = barRect.left
            + (Math.min(1f, progress / Math.max(1f, maxProgress))) * barRect.width();
        // The fill is drawn only once it is longer than the bar's height, so it never appears as a
        // capsule shorter than it is tall.
        if (fill > barRect.left + height) {
            RectF filledRect = new RectF(barRect.left, barRect.top, fill, barRect.bottom);
            LinearGradient gradient = new LinearGradient(
                barRect.left, 0, Math.max(barRect.left + 1, fill), 0,
                0xff377dff, 0xffb4e8ff, Shader.TileMode.CLAMP);
            barPaint.setShader(gradient);
            barPaint.setAlpha(255);

            float intensity = inProgress ? 1f : 0.5f;
            glowPaint.setColor(0xff377dff);
            // Three glow rings run from widest to narrowest, and alpha rises as they narrow; e.g.
            // the light theme while syncing gives 26, 52, 78 for steps 3, 2, 1, halved when not
            // syncing.
            for (int step = 3; step >= 1; step--) {
                float width2 = 2.6f * step * density;
                glowPaint.setAlpha(Math.round((darkTheme ? 16f : 26f) * intensity * (4 - step)));
                RectF blurRect = new RectF(filledRect.left - width2, filledRect.top - width2,
                    filledRect.right + width2, filledRect.bottom + width2);
                canvas.drawRoundRect(blurRect, blurRect.height() / 2f, blurRect.height() / 2f, glowPaint);
            }
            canvas.drawRoundRect(filledRect, radius, radius, barPaint);
        }

        String text = inProgress
            ? "\u0631\u0647\u0627 \u06a9\u0646 \u062a\u0627 \u0647\u0645\u06af\u0627\u0645 \u0634\u0648\u062f"
            : "\u0628\u06a9\u0634 \u0628\u0631\u0627\u06cc \u0647\u0645\u06af\u0627\u0645\u200c\u0633\u0627\u0632\u06cc";
        int foreground = darkTheme ? 0xff1b2233 : 0xffe8eeff;
        textPaint.setColor(foreground);
        // The label fades in between 35% and 85% of the pull; e.g. track 0.6 gives (0.6−0.35)/0.5
        // = 0.5, so alpha is 128.
        float textAlpha = Math.max(0f, Math.min(1f, (track - 0.35f) / 0.5f));
        textPaint.setAlpha(Math.round(255f * textAlpha));
        // The baseline sits 15 dp above the bar centre, and CENTER alignment centres the text on
        // the view's midpoint.
        canvas.drawText(text, width / 2f, top - 15f * density, textPaint);
    }
}
