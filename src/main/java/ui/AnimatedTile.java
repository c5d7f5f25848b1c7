/* Settings preview of a palette: its six face colours as tiles on the body colour. */
package ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

/**
 * The palette and body colour are fixed at construction; onDraw reads palette entries 0 to 5, so
 * the array needs six or more.
 */
public final class AnimatedTile extends View {
    private final int[] palette;
    private final int bodyColor;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public AnimatedTile(final Context context, final int[] palette, final int bodyColor) {
        super(context);
        this.palette = palette;
        this.bodyColor = bodyColor;
        // 48 dp in pixels, e.g. density 2 gives 96 px; the width is half again as wide, 144 px, to
        // suit three columns by two rows.
        final int side = (int) (48 * context.getResources().getDisplayMetrics().density);
        setMinimumWidth(side * 3 / 2);
        setMinimumHeight(side);
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        final float w = getWidth(), h = getHeight(), gap = h / 16f;
        // OR-ing 0xff000000 forces full alpha, so a colour stored without an alpha byte still
        // draws opaque.
        paint.setColor(bodyColor | 0xff000000);
        canvas.drawRoundRect(0, 0, w, h, gap * 2, gap * 2, paint);
        // Three columns by two rows, one tile per face colour.
        final float cw = (w - gap * 4) / 3f, ch = (h - gap * 3) / 2f;
        for (int i = 0; i < 6; i++) {
            // i % 3 picks the column and i / 3 the row: i = 4 gives column 1, row 1.
            final float x = gap + (i % 3) * (cw + gap), y = gap + (i / 3) * (ch + gap);
            paint.setColor(palette[i] | 0xff000000);
            canvas.drawRoundRect(x, y, x + cw, y + ch, gap, gap, paint);
        }
    }
}
