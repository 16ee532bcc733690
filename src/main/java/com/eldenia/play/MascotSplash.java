/*
 * Paints a full-screen animated cover: a radial gradient, a pulsing ring, nine orbiting sparkles,
 * a bobbing mascot bitmap, a title, a tagline in the saved language and a sliding loading bar. All
 * motion comes from the seconds elapsed since construction. Each frame schedules the next through
 * postInvalidateOnAnimation until stop is called. When system animations are disabled, t stays 0
 * and a single still frame is drawn without rescheduling.
 */
package com.eldenia.play;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.view.View;

import java.io.IOException;
import java.io.InputStream;

/**
 * Lightweight native cold-start cover, shown while the app loads behind it.
 */
final class MascotSplash extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    /**
     * The time base for all animation, so motion starts from zero when the view is created.
     */
    private final long began = SystemClock.uptimeMillis();
    /**
     * Read once, so changing the animation setting later does not affect this view.
     */
    private final boolean motion = ValueAnimator.areAnimatorsEnabled();
    private Bitmap mascot;
    private boolean running = true;

    MascotSplash(Context context) {
        super(context);
        setContentDescription("Toro Win is loading");
        // Clickable so touches land here instead of reaching views behind the cover.
        setClickable(true);
        // A missing asset leaves mascot null and the bitmap is skipped. A null result from
        // decodeStream is handled by the same check in onDraw.
        try (InputStream stream = context.getAssets().open("startup-mascot.png")) {
            mascot = BitmapFactory.decodeStream(stream);
        } catch (IOException ignored) {
            mascot = null;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float w = getWidth();
        float h = getHeight();
        float density = getResources().getDisplayMetrics().density;
        float t = motion ? (SystemClock.uptimeMillis() - began) / 1000f : 0f;

        // Rebuilt every frame from the current size. The centre is 43% down and the radius is 75%
        // of the height.
        paint.setShader(new RadialGradient(w * .5f, h * .43f, h * .75f,
                new int[] { 0xFFFF8148, 0xFFF32643, 0xFFA5102E },
                new float[] { 0f, .50f, 1f }, Shader.TileMode.CLAMP));
        canvas.drawRect(0, 0, w, h, paint);
        paint.setShader(null);

        float cx = w * .5f;
        float cy = h * .48f;
        // At 1080x2340 this is min(410.4, 585) = 410.4px.
        float stage = Math.min(w * .38f, h * .25f);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(density);
        paint.setColor(0x66FFE1A0);
        // The radius pulses by ±2.5% around stage.
        canvas.drawCircle(cx, cy, stage * (1f + .025f * (float) Math.sin(t * 2)), paint);
        paint.setStyle(Paint.Style.FILL);

        for (int i = 0; i < 9; i++) {
            // Steps of 0.698 rad (about 40°) place the nine sparkles evenly around the circle, and
            // the whole ring drifts 0.13 rad per second.
            float a = i * .698f + t * .13f;
            float r = stage + 22 * density;
            float x = cx + r * (float) Math.cos(a);
            float y = cy + r * (float) Math.sin(a);
            // Alpha varies between 110 and 210 per sparkle.
            paint.setColor(Color.argb(110 + (int) (100 * Math.abs(Math.sin(i + t * 2))),
                    255, 237, 167));
            canvas.save();
            canvas.translate(x, y);
            canvas.rotate(i * 40 + t * 12);
            canvas.drawRect(-2 * density, -5 * density, 2 * density, 5 * density, paint);
            canvas.restore();
        }

        if (mascot != null) {
            float available = h * .68f;
            // Limits height to 68% of the screen or 1.48 times the width; the width keeps the
            // bitmap's aspect ratio.
            float boxHeight = Math.min(available, w * 1.48f);
            float boxWidth = boxHeight * mascot.getWidth() / mascot.getHeight();
            float offset = motion ? (float) Math.sin(t * 2.25) * 5 * density : 0;
            canvas.save();
            // Rocks ±1.2° around a pivot low on the mascot (77% down).
            canvas.rotate(motion ? (float) Math.sin(t * 1.8) * 1.2f : 0f, cx, h * .77f);
            // Restores full opacity, since the earlier setColor calls left the paint alpha at the
            // tagline-bar value.
            paint.setAlpha(255);
            canvas.drawBitmap(mascot, null, new RectF(cx - boxWidth / 2, h * .13f + offset,
                    cx + boxWidth / 2, h * .13f + boxHeight + offset), paint);
            canvas.restore();
        }

        paint.setTypeface(Typeface.create("sans-serif-black", Typeface.BOLD));
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setColor(0xFFFFEDB7);
        paint.setTextSize(Math.min(w * .12f, 44 * density));
        canvas.drawText("TORO WIN", cx, h * .87f, paint);
        paint.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        paint.setTextSize(10 * density);
        paint.setColor(0xFFFFFFFF);
        // Read on every frame, so a language change shows on the next frame.
        String language = getContext().getSharedPreferences("toro_connection",
                Context.MODE_PRIVATE).getString("language", "en");
        canvas.drawText("hi".equals(language) ? "आइए खेलें और आनंद लें" : "LET THE FUN BEGIN", cx, h * .91f, paint);

        float barWidth = Math.min(w * .40f, 180 * density);
        float barLeft = cx - barWidth / 2;
        float barTop = h * .945f;
        paint.setColor(0x55FFF0BC);
        canvas.drawRoundRect(barLeft, barTop, barLeft + barWidth, barTop + 3 * density,
                2 * density, 2 * density, paint);
        // fill runs from 0 to 1. The highlight is 35% of the bar and its left edge moves from 0%
        // to 65%, so at fill 1 it ends exactly at the bar's right end.
        float fill = motion ? (float) ((Math.sin(t * 2.5) + 1) / 2) : .5f;
        paint.setColor(0xFFFFEDB7);
        canvas.drawRoundRect(barLeft + fill * barWidth * .65f, barTop,
                barLeft + fill * barWidth * .65f + barWidth * .35f, barTop + 3 * density,
                2 * density, 2 * density, paint);

        // Reschedules only while running and while motion is enabled.
        if (running && motion) postInvalidateOnAnimation();
    }

    void stop() {
        // Clearing running ends the redraw loop after the next frame; the cancel stops any
        // property animation running on this view.
        running = false;
        animate().cancel();
    }
}
