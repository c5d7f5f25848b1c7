/*
 * Shows a time as one line of centred text, drawn from a reused char buffer. setMillis and
 * setSeconds reformat into that buffer and invalidate only when their cache key changes. onDraw
 * then draws the stored character count. The measured width fits a fixed template with tabular
 * digits, so it stays the same as the digits change.
 */
package app.selberix.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import app.util.IntMath;

/**
 * Solve timer that draws its formatted time as centred text straight to the canvas from a
 * reused char buffer, re-formatting only when the displayed value changes.
 */
public final class TimerView extends View {
    public final Paint paint;
    public final char[] textBuffer = new char[16];
    /**
     * Count of chars in textBuffer to draw, as returned by the last format call.
     */
    public int textOffset;
    /**
     * Starts at -1, which no non-negative input maps to, so the constructor's setMillis(0) always
     * formats.
     */
    public long lastValue;

    public static final int NO_SHADOW_STATE = 0;

    public TimerView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(0xFFFFFFFF);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        paint.setTextSize(TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_SP, 30f, getResources().getDisplayMetrics()));
        // Tabular figures give every digit the same advance, so the template width fits any time.
        paint.setFontFeatureSettings("tnum");
        lastValue = -1L;
        setShadow(true);
        setMillis(0L);
    }

    public void setSeconds(final int seconds) {
        // Seconds keys are −1000 and below, while millis keys are 0 and up, so switching modes
        // forces a reformat. For example, 5 s gives −1005.
        final long key = -((long) seconds) - 1000L;
        if (key == lastValue) return;
        lastValue = key;
        textOffset = IntMath.formatSeconds(seconds, textBuffer);
        invalidate();
    }

    public void setMillis(final long millis) {
        // Keyed by hundredths: 12345 and 12349 ms both give 1234, so the second call changes
        // nothing.
        final long key = millis / 10;
        if (key == lastValue) return;
        lastValue = key;
        textOffset = IntMath.formatMillis(millis, textBuffer);
        invalidate();
    }

    public void setColor(final int color) {
        if (paint.getColor() == color) return;
        paint.setColor(color);
        invalidate();
    }

    /** Turns the text shadow on or off. */
    public void setShadow(final boolean on) {
        // A translucent black shadow, 2 px down with a 6 px blur radius.
        if (on) paint.setShadowLayer(6f, 0f, 2f, 0x66000000);
        else paint.clearShadowLayer();
        invalidate();
    }

    @Override
    public void onMeasure(final int widthSpec, final int heightSpec) {
        final float width = paint.measureText("00:00.00") + getPaddingLeft() + getPaddingRight();
        final Paint.FontMetrics fm = paint.getFontMetrics();
        final float height = (fm.descent - fm.ascent) + getPaddingTop() + getPaddingBottom();
        final int pad = 2;
        // The 2 px of slack is added after the float sizes are truncated to int.
        setMeasuredDimension(resolveSize((int) width + pad, widthSpec),
                resolveSize((int) height + pad, heightSpec));
    }

    @Override
    public void onDraw(final Canvas canvas) {
        final Paint paint = this.paint;
        final Paint.FontMetrics fm = paint.getFontMetrics();
        // Ascent is negative, so this centres the text box vertically. For example, height 100,
        // ascent −28 and descent 7 give (100 − 7 + 28) / 2 = 60.5.
        final float baseline = (getHeight() - fm.descent - fm.ascent) * 0.5f;
        canvas.drawText(textBuffer, 0, textOffset, getWidth() * 0.5f, baseline, paint);
    }
}
