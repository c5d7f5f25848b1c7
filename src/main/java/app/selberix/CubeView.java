/*
 * Routes touch input on the GL surface into the cube controller. Each event is handled under the
 * controller's lock: it becomes either a controller call or a touchMode change, then
 * flushDirtyFlags runs. A render is requested after the lock is released. The renderer field must
 * be set before touches are consumed.
 */
package app.selberix;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.view.MotionEvent;

import app.cube.CubeController;

/**
 * GL surface view that forwards touch input to its {@link CubeController} and requests a render
 * after every handled event.
 */
public final class CubeView extends GLSurfaceView {
    // Touch modes stored on the controller.
    public static final int IDLE_MODE = 0;
    private static final int FREE_MOVE_MODE = 2;
    private static final int ZOOM_MODE = 5;
    private static final int ZOOM_RELEASE_MODE = 6;

    /**
     * Assigned from outside after construction; onTouchEvent copies it to a local once per event.
     */
    public CubeController renderer;

    // View construction

    public CubeView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    // View interaction

    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        final CubeController c = renderer;
        // Returning false leaves the event unconsumed, so Android sends the rest of that gesture
        // elsewhere.
        if (c == null) return false;
        synchronized (c.lock) {
            final long eventNs = System.nanoTime();
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    c.onTouchDown(event.getX(), event.getY(), eventNs);
                    break;
                case MotionEvent.ACTION_POINTER_DOWN:
                    // A second finger ends a free move, so the cube snaps to a face before the
                    // pinch starts.
                    if (c.touchMode == FREE_MOVE_MODE) c.snapToFace(eventNs, true);
                    if (event.getPointerCount() >= 2) {
                        c.touchMode = ZOOM_MODE;
                        final float x0 = event.getX(0), y0 = event.getY(0);
                        final float x1 = event.getX(1), y1 = event.getY(1);
                        // The pinch baseline comes from pointers 0 and 1. For example, (0,0) and
                        // (30,40) give centre (15,20), span 50 and angle atan2(40,30) ≈ 0.927 rad.
                        c.pinchCenterX = (x0 + x1) * 0.5f;
                        c.pinchCenterY = (y0 + y1) * 0.5f;
                        final double dx = x1 - x0, dy = y1 - y0;
                        c.pinchSpan = (float) Math.hypot(dx, dy);
                        c.pinchAngle = (float) Math.atan2(dy, dx);
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    c.onTouchEvent(event, eventNs);
                    break;
                case MotionEvent.ACTION_UP:
                    c.onTouchUp(event.getX(), event.getY(), eventNs);
                    break;
                case MotionEvent.ACTION_POINTER_UP:
                    // Lifting one finger of a pinch only marks the zoom as releasing; it does not
                    // go idle.
                    if (c.touchMode == ZOOM_MODE) c.touchMode = ZOOM_RELEASE_MODE;
                    break;
                case MotionEvent.ACTION_CANCEL:
                    if (c.touchMode == FREE_MOVE_MODE) c.snapToFace(eventNs, true);
                    c.touchMode = IDLE_MODE;
                    break;
                default:
                    break;
            }
            c.flushDirtyFlags();
        }
        // Runs for every action, including the ones the switch ignores.
        requestRender();
        return true;
    }
}
