/*
 * Runs once per display frame through Choreographer to refresh the activity's timer view, showing
 * a countdown while one is in progress and elapsed solve time otherwise. It posts itself again
 * after each frame and stops only when the countdown is over and the game's timer has stopped,
 * clearing the activity's frameScheduled flag. Clearing that flag elsewhere makes the next pending
 * call return without posting again.
 */
package app.listeners;

import android.view.Choreographer;

import app.cube.CubeController;
import app.selberix.MainActivity;
import app.selberix.ui.TimerView;

import kotlin.jvm.internal.Intrinsics;

public final class FrameTicker implements Choreographer.FrameCallback {
    public final MainActivity activity;

    public FrameTicker(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void doFrame(long frameTimeNanos) {
        if (!activity.frameScheduled) return;

        CubeController gameController = activity.game;
        if (gameController == null) {
            Intrinsics.throwUninitializedPropertyAccessException("game");
            throw null;
        }

        long idleRemaining = gameController.getIdleRemaining();
        if (idleRemaining >= 0L) {
            activity.onCountdown(idleRemaining);

            TimerView timerWidget = activity.timerView;
            if (timerWidget == null) {
                Intrinsics.throwUninitializedPropertyAccessException("timerView");
                throw null;
            }

            // Rounds the remaining milliseconds up to whole seconds, e.g. 1001 ms shows 2, 1000 ms
            // shows 1, and 0 shows 0.
            int seconds = (int) ((idleRemaining + 999L) / 1000L);
            timerWidget.setSeconds(seconds);
        } else {
            TimerView clock = activity.timerView;
            if (clock == null) {
                Intrinsics.throwUninitializedPropertyAccessException("timerView");
                throw null;
            }

            CubeController controller = activity.game;
            if (controller == null) {
                Intrinsics.throwUninitializedPropertyAccessException("game");
                throw null;
            }
            clock.setMillis(controller.getElapsedMillis());
        }

        // During a countdown the loop always continues; afterwards it ends once the game's timer
        // is no longer running.
        if (idleRemaining < 0L) {
            CubeController controller = activity.game;
            if (controller == null) {
                Intrinsics.throwUninitializedPropertyAccessException("game");
                throw null;
            }

            boolean running = controller.timerRunning;
            if (!running) {
                activity.frameScheduled = false;
                return;
            }
        }

        // Choreographer.getInstance() is per thread, so the callback is posted again on the thread
        // it runs on, normally the UI thread.
        Choreographer.getInstance().postFrameCallback(this);
    }
}
