/*
 * Animates a confetti burst inside onDraw. Each frame advances every particle by a clamped time
 * step under gravity and damping, then draws it as a rotated, fluttering rectangle. The view
 * reposts itself until the burst duration passes, then clears running and hides. The public
 * particle arrays and timestamps are only read here, so they must be filled before running is set
 * and the view is shown.
 */
package app.selberix.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import app.util.IntMath;

import java.util.Random;

/**
 * Overlay that animates a burst of tumbling confetti ribbons and hides itself once the burst
 * has faded out.
 */
public final class ConfettiView extends View {
    private static final int PARTICLES = 140;
    // Particle lifetime, and the slice of it over which the burst fades out.
    private static final float DURATION_SEC = 3.2f;
    /**
     * The fade begins 3.2 − 0.8 = 2.4 s into the burst.
     */
    private static final float FADE_SEC = 0.8f;

    // Particle state: position, velocity, tumble angle, spin rate, ribbon half-length, flutter
    // phase, colour. Kept as flat parallel arrays (no per-frame allocation).
    public final float[] posX = new float[PARTICLES];
    public final float[] posY = new float[PARTICLES];
    public final float[] velX = new float[PARTICLES];
    public final float[] velY = new float[PARTICLES];
    public final float[] angle = new float[PARTICLES];
    public final float[] spin = new float[PARTICLES];
    public final float[] halfSize = new float[PARTICLES];
    public final float[] phase = new float[PARTICLES];
    public final int[] colors = new int[PARTICLES];

    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Random random = new Random();
    public final float density;

    public boolean running;
    /**
     * startNanos drives elapsed time and the fade; lastFrameNanos drives each frame's step. Both
     * use System.nanoTime units.
     */
    public long startNanos;
    public long lastFrameNanos;

    public ConfettiView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        density = getResources().getDisplayMetrics().density;
        // Hidden and out of the clickable/hit-test path until a burst runs.
        setVisibility(GONE);
        setClickable(false);
    }

    @Override
    public void onDraw(final Canvas canvas) {
        if (!running) return;
        // Motion is integrated only while frames draw, so a 200 ms stall still advances the
        // ribbons by just 0.05 s.
        final long frameNanos = System.nanoTime();
        // deltaTime is capped so one long frame cannot fling every ribbon off-screen in a
        // single integration step.
        final float deltaTime = IntMath.clampFloat((frameNanos - lastFrameNanos) / 1e9f, 0f, 0.05f);
        lastFrameNanos = frameNanos;
        final float elapsedSec = (frameNanos - startNanos) / 1e9f;
        // Scaled by density so the fall looks alike across screens; at density 2 this is 3000
        // px/s².
        final float gravity = 1500f * density;
        // Linear fade over the last FADE_SEC of the burst's life, the whole thing going
        // transparent together.
        final float overallAlpha = elapsedSec > DURATION_SEC - FADE_SEC
                ? IntMath.clampFloat((DURATION_SEC - elapsedSec) / FADE_SEC, 0f, 1f) : 1f;

        for (int i = 0; i < PARTICLES; i++) {
            velY[i] += gravity * deltaTime;
            // Damping slows the ribbons down over time.
            velX[i] *= 1f - 1.2f * deltaTime;
            // At a 16 ms step the factors are about 0.981 sideways and 0.986 vertically, so drift
            // dies faster than the fall.
            velY[i] *= 1f - 0.9f * deltaTime;
            posX[i] += velX[i] * deltaTime;
            posY[i] += velY[i] * deltaTime;
            // Canvas.rotate takes degrees, so angle is in degrees and spin is in degrees per
            // second.
            angle[i] += spin[i] * deltaTime;

            // A tumbling ribbon: a flat 2D rect whose apparent thickness pulses with the tumble.
            // abs() keeps it from inverting into a mirror flip at the pulse's trough.
            final float h = halfSize[i];
            final float flutter = Math.abs((float) Math.sin(elapsedSec * 6f + phase[i]));
            paint.setColor(colors[i]);
            // At 2.8 s the fade factor is (3.2 − 2.8) / 0.8 = 0.5, giving alpha 127. It is set
            // after setColor because setColor replaces the alpha with the colour's own.
            paint.setAlpha((int) (255 * overallAlpha));
            canvas.save();
            canvas.translate(posX[i], posY[i]);
            canvas.rotate(angle[i]);
            // Full width is 2h; height runs from 0 at the flutter trough to 1.1h at its peak.
            canvas.drawRect(-h, -h * 0.55f * flutter, h, h * 0.55f * flutter, paint);
            canvas.restore();
        }

        // The first frame past DURATION_SEC still draws, at alpha 0, before the view hides.
        if (elapsedSec < DURATION_SEC) {
            postInvalidateOnAnimation();
        } else {
            running = false;
            setVisibility(GONE);
        }
    }
}
