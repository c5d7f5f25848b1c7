/*
 * Robolectric tests that drive MainActivity end to end. They click its buttons, send made-up touch
 * events to the cube view and then check the controller, the PuzzleState snapshot, sound and
 * haptic shadows, the save file and preferences. Each test gets a fresh activity from launch. The
 * helpers keep a fixed order: settle drains queued moves and flushes dirty flags under the
 * controller lock before idling the looper, so the posted UI work sees the finished moves. drag
 * first sizes the camera to 1000 by 1000, so its touch points fall in a known viewport.
 */
package app.selberix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Insets;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import app.cube.CubeController;
import app.cube.RenderState;
import app.math.Quaternion;
import app.selberix.store.ThemeData;
import io.github.zk_haunt.selberix.R;
import solver.CubeSolver;

@RunWith(RobolectricTestRunner.class)
public class JobsTest {
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void launch() {
        // Frames come only as the clock moves, so the running timer's frame loop lets the looper idle.
        ShadowChoreographer.setPaused(true);
        // setup runs create, start, resume and visible, so the menu is laid out before each test
        // starts.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    /** Finishes queued moves as the frame loop would, then runs the posted UI work. */
    private void settle() {
        // game.lock is the same lock fillStatus holds, so draining and flushing here cannot
        // interleave with a status copy.
        synchronized (activity.game.lock) {
            activity.game.drainMoves(System.nanoTime());
            activity.game.flushDirtyFlags();
        }
        idle();
    }

    /** Runs the posted work and one frame, whose layout pass lifts the traversal barrier. */
    private void idle() {
        ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
    }

    private void awaitSolver() throws Exception {
        // An empty task is submitted behind any solver job and its future is awaited, so this
        // returns once earlier jobs are done if the executor runs tasks in order; the 60 second
        // limit turns a hang into a TimeoutException instead of a stuck build.
        CubeSolver.executor.submit(() -> { }).get(60, TimeUnit.SECONDS);
        idle();
    }

    private void click(int id) {
        // Every click idles afterwards, so the next assertion sees the work the listener posted.
        activity.findViewById(id).performClick();
        idle();
    }

    private void confirm() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Fails the test when no dialog was shown, which is how tests check that an action asks
        // before acting.
        assertNotNull(dialog);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Sends a touch event with one pointer per x, y pair, as the view gets it. */
    private void touch(int action, float... xy) {
        // Coordinates come in x, y pairs, so an odd trailing value is ignored.
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            // Pointer ids equal the pair index, so the second pair is pointer 1, matching the
            // index shifted into the POINTER_DOWN and POINTER_UP actions below.
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        long t = SystemClock.uptimeMillis();
        // Down time equals event time and the event goes straight to onTouchEvent, not through
        // dispatch; the trailing arguments set no meta or button state, precision 1 and zero
        // device, edge flags, source and flags.
        activity.cubeView.onTouchEvent(MotionEvent.obtain(t, t, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    /** Sizes the camera as the renderer's onSurfaceChanged does. */
    private void sizeSurface() {
        CubeController game = activity.game;
        synchronized (game.lock) {
            game.camera.width = 1000;
            game.camera.height = 1000;
            game.camera.updateProjection();
        }
    }

    /** A drag from the middle of the front face to toX. */
    private void drag(int toX) {
        sizeSurface();
        // 500, 520 sits just below the centre of the 1000 by 1000 surface that sizeSurface set.
        touch(MotionEvent.ACTION_DOWN, 500, 520);
        for (int i = 1; i <= 10; i++) {
            // Ten equal integer steps: toX 900 gives x = 540, 580, up to 900, so the finger moves
            // gradually as a real drag would.
            touch(MotionEvent.ACTION_MOVE, 500 + (toX - 500) * i / 10, 520);
        }
        touch(MotionEvent.ACTION_UP, toX, 520);
        // settle finishes the turn the drag queued, so callers can assert moveCount right after
        // drag returns.
        settle();
    }

    private View withText(View view, String text) {
        // Depth-first search that returns the first TextView whose text equals the string exactly,
        // or null when none does.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = withText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Clicks the panel row, chip or cell that shows the text. */
    private void clickText(String text) {
        // The walk up reaches the nearest ancestor with a click listener, since rows and chips
        // take the click, not their label; a missing text leaves view null and the loop throws.
        View view = withText(activity.panelContent, text);
        while (!view.hasOnClickListeners()) view = (View) view.getParent();
        view.performClick();
        idle();
    }

    @Test
    public void sizeChipSelectsSizeAndIsRestored() {
        // Child 3 gives size 5; child 0 is the 2x2 used below, so index plus two is the size.
        activity.sizeStrip.getChildAt(3).performClick();
        assertEquals(5, activity.sizeN);
        assertEquals(5, activity.game.cubeSize);
        assertTrue(activity.sizeLabel.getText().toString().contains("5"));
        // A new activity is built after destroy, so the size must come back through stored state,
        // not the old instance.
        controller.pause().stop().destroy();
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(5, again.game.cubeSize);
    }

    @Test
    public void playScramblesAndDragTurnsLayer() {
        click(R.id.btn_play);
        settle();
        assertTrue(activity.gameActive);
        assertEquals(2, activity.game.playState);
        assertFalse(activity.game.model.isSolved());
        drag(900);
        assertEquals(1, activity.puzzleState.moveCount);
        // The first player turn moves playState from 2 to 3 and starts the timer.
        assertEquals(3, activity.game.playState);
        assertTrue(activity.game.timerRunning);
        assertEquals(View.VISIBLE, activity.btnUndo.getVisibility());
        // The shadows record what the code asked of the platform: the played sound resource and
        // the last haptic constant.
        assertTrue(Shadows.shadowOf(activity.sound.pool).wasResourcePlayed(R.raw.move));
        assertEquals(1, Shadows.shadowOf(activity.cubeView).lastHapticFeedbackPerformed());
    }

    @Test
    public void freePlayLeavesCubeSolvedUntilMoved() {
        // btn_new gives a solved cube; unlike btn_play, a turn here leaves the timer stopped.
        click(R.id.btn_new);
        settle();
        assertTrue(activity.gameActive);
        assertTrue(activity.game.model.isSolved());
        drag(900);
        assertEquals(1, activity.puzzleState.moveCount);
        assertFalse(activity.game.timerRunning);
    }

    @Test
    public void undoAndRedoReplayTheMove() {
        click(R.id.btn_new);
        drag(900);
        // A clone keeps the turned stickers to compare with after redo.
        byte[] turned = activity.game.model.colors.clone();
        click(R.id.btn_undo);
        settle();
        assertTrue(activity.game.model.isSolved());
        assertEquals(0, activity.puzzleState.moveCount);
        assertTrue(activity.puzzleState.canRedo);
        click(R.id.btn_redo);
        settle();
        assertEquals(1, activity.puzzleState.moveCount);
        assertTrue(Arrays.equals(turned, activity.game.model.colors));
    }

    @Test
    public void scrambleAsksFirstInTimedGameWithMoves() {
        click(R.id.btn_play);
        settle();
        drag(900);
        // After a player move in a timed game, scramble asks first; confirming resets moveCount to
        // 0 and playState to 2.
        click(R.id.btn_scramble);
        confirm();
        settle();
        assertEquals(0, activity.puzzleState.moveCount);
        assertEquals(2, activity.game.playState);
    }

    @Test
    public void hintShowsSolverMoveOn3x3() throws Exception {
        click(R.id.btn_play);
        settle();
        click(R.id.btn_hint);
        // The hint is computed on the solver executor, so the test waits for it before checking.
        awaitSolver();
        assertTrue(activity.game.hintActive);
        assertTrue(activity.puzzleState.hintMove >= 0);
        assertTrue(activity.statusView.getText().toString().startsWith("Hint"));
        // A hinted game no longer counts as an unassisted solve.
        assertTrue(activity.game.solved);
        // A second hint click turns the hint off.
        click(R.id.btn_hint);
        settle();
        assertFalse(activity.game.hintActive);
    }

    @Test
    public void autoSolveOn2x2RecordsAssistedSolve() throws Exception {
        // Child 0 selects the 2x2 cube.
        activity.sizeStrip.getChildAt(0).performClick();
        click(R.id.btn_play);
        settle();
        click(R.id.btn_solve);
        awaitSolver();
        settle();
        // The extra second of looper time lets the delayed work of playback run before the solved
        // card is checked.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(activity.game.model.isSolved());
        assertTrue(activity.solvedShown);
        assertEquals(View.VISIBLE, activity.solvedLayer.getVisibility());
        assertEquals(activity.getString(R.string.solved_assisted), activity.solvedBadge.getText().toString());
        // solved_new hides the card and starts another scrambled game.
        click(R.id.solved_new);
        settle();
        assertFalse(activity.solvedShown);
        assertFalse(activity.game.model.isSolved());
    }

    @Test
    public void autoSolveOnLargeCubeRewindsScramble() {
        // Child 2 is a larger size; there solve asks first and then brings the cube back to solved
        // by rewinding.
        activity.sizeStrip.getChildAt(2).performClick();
        click(R.id.btn_play);
        settle();
        drag(900);
        click(R.id.btn_solve);
        confirm();
        settle();
        assertTrue(activity.game.model.isSolved());
    }

    @Test
    public void fingerSolveOfTimedGameShowsCardAndRecordsStats() {
        click(R.id.btn_play);
        settle();
        synchronized (activity.game.lock) {
            // The scrambled cube is reset to solved: one drag breaks it and the reverse drag solves it.
            activity.game.model.fillColors();
        }
        // Dragging right and then left turns the same layer and back, a two-move solve, which is
        // why fewest_3 reads 2.
        drag(900);
        drag(100);
        idle();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(activity.game.model.isSolved());
        assertTrue(activity.solvedShown);
        assertEquals(View.VISIBLE, activity.solvedLayer.getVisibility());
        // The first recorded solve is also a best, so the badge reads new best.
        assertEquals(activity.getString(R.string.solved_new_best), activity.solvedBadge.getText().toString());
        // Stats live in SharedPreferences with keys per size, the _3 suffix for the 3x3.
        SharedPreferences prefs = (SharedPreferences) activity.stats.storage;
        assertEquals(1, prefs.getInt("solves_3", 0));
        assertEquals(2, prefs.getInt("fewest_3", 0));
        // A short solve shows zero minutes in the m:ss.hh shape that IntMath.formatMillis writes.
        assertTrue(activity.solvedTime.getText().toString().matches("0:\\d\\d\\.\\d\\d"));
        click(R.id.solved_close);
        assertFalse(activity.solvedShown);
        activity.onBackPressed();
        click(R.id.btn_stats);
        // The stats panel must list the same time text the card showed.
        assertNotNull(withText(activity.panelContent, activity.solvedTime.getText().toString()));
    }

    @Test
    public void lockTogglesAndBackReturnsToMenu() {
        click(R.id.btn_new);
        click(R.id.btn_lock);
        assertTrue(activity.game.rotationLocked);
        assertEquals(activity.getString(R.string.status_locked), activity.statusView.getText().toString());
        click(R.id.btn_view);
        click(R.id.btn_back);
        // Both the back button of the game layer and the back key leave gameActive false.
        assertFalse(activity.gameActive);
        click(R.id.btn_play);
        activity.onBackPressed();
        assertFalse(activity.gameActive);
    }

    @Test
    public void inspectionCountsDownAfterScramble() {
        ((SharedPreferences) activity.settings.storage).edit().putBoolean("inspection", true).commit();
        // applyTheme is called so the activity picks up the setting that was written straight into
        // the settings store.
        activity.applyTheme();
        click(R.id.btn_play);
        settle();
        assertTrue(activity.puzzleState.inspecting);
        long remaining = activity.game.getIdleRemaining();
        // getIdleRemaining is in milliseconds and, per this check, starts at no more than 15000.
        assertTrue(remaining > 0 && remaining <= 15000);
    }

    @Test
    public void panelsOpenWithTheirContent() {
        click(R.id.btn_stats);
        assertTrue(activity.panelOpen);
        assertEquals(activity.getString(R.string.stats), activity.panelTitle.getText().toString());
        assertTrue(activity.panelContent.getChildCount() > 0);
        click(R.id.panel_close);
        assertFalse(activity.panelOpen);
        click(R.id.btn_help);
        assertTrue(activity.panelContent.getChildCount() > 0);
        // Back closes the help panel before about opens.
        activity.onBackPressed();
        click(R.id.btn_about);
        assertTrue(activity.panelContent.getChildCount() > 0);
    }

    @Test
    public void pauseWritesSaveThatStartReadsBack() {
        click(R.id.btn_play);
        settle();
        drag(900);
        byte[] colors = activity.game.model.colors.clone();
        controller.pause().stop().destroy();
        // The save file name carries the cube size, cube_3.sav for the 3x3.
        assertTrue(new File(activity.getFilesDir(), "cube_3.sav").isFile());
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(Arrays.equals(colors, again.game.model.colors));
        assertEquals(1, again.puzzleState.moveCount);
        // With a save present, the play button reads continue.
        assertEquals(again.getString(R.string.continue_game), again.btnPlay.getText().toString());
    }

    @Test
    public void viewRotatesFlingsPinchesAndResets() {
        click(R.id.btn_new);
        CubeController game = activity.game;
        Quaternion home = new Quaternion();
        home.set(game.viewRotation);
        sizeSurface();
        // A horizontal swipe in 40 px steps from near the corner rotates the view and leaves a
        // fling running after release.
        touch(MotionEvent.ACTION_DOWN, 20, 20);
        for (int x = 60; x <= 260; x += 40) touch(MotionEvent.ACTION_MOVE, x, 20);
        touch(MotionEvent.ACTION_UP, 260, 20);
        assertTrue(game.flinging);
        assertTrue(Math.abs(home.w - game.viewRotation.w) > 1e-3f);
        touch(MotionEvent.ACTION_DOWN, 100, 900);
        // The pointer index 1 is shifted into the action bits, so this is the second finger going
        // down.
        touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 900, 300, 900);
        touch(MotionEvent.ACTION_MOVE, 50, 900, 350, 900);
        // The fingers spread from 200 px apart to 300 px apart, giving a scale of 300 / 200 = 1.5.
        assertEquals(1.5f, game.camera.scale, 0.01f);
        touch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 50, 900, 350, 900);
        touch(MotionEvent.ACTION_UP, 50, 900);
        click(R.id.btn_view);
        assertTrue(game.snapActive);
        synchronized (game.lock) {
            // One update a second later finishes the snap, bringing back the home rotation and
            // scale 1.
            game.updateAnimation(System.nanoTime() + 1_000_000_000L, new RenderState());
        }
        assertEquals(home.w, game.viewRotation.w, 1e-3f);
        assertEquals(1f, game.camera.scale, 1e-3f);
        touch(MotionEvent.ACTION_DOWN, 20, 20);
        touch(MotionEvent.ACTION_UP, 20, 20);
        touch(MotionEvent.ACTION_DOWN, 22, 20);
        touch(MotionEvent.ACTION_UP, 22, 20);
        // Two quick taps 2 px apart are expected to leave a snap active.
        assertTrue(game.snapActive);
    }

    @Test
    public void settingsChoicesAreAppliedAndKept() {
        click(R.id.btn_settings);
        clickText(activity.getString(R.string.settings_sound));
        clickText(activity.getString(R.string.speed_fast));
        // Each setting is found by its shown text: the sound toggle, the fast speed chip and
        // background index 2.
        clickText(ThemeData.backgroundNames[2]);
        assertFalse(activity.sound.enabled);
        assertEquals(2, activity.game.speedMode);
        // Background index 2 shows up as themeMode 3.
        assertEquals(3, activity.themeMode);
        activity.onBackPressed();
        click(R.id.btn_new);
        drag(900);
        assertEquals(1, activity.puzzleState.moveCount);
        // With sound off, a turn plays no move sound.
        assertFalse(Shadows.shadowOf(activity.sound.pool).wasResourcePlayed(R.raw.move));
        controller.pause().stop().destroy();
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertFalse(again.sound.enabled);
        assertEquals(3, again.themeMode);
    }

    @Test
    public void resetStatsAsksFirst() {
        SharedPreferences stats = (SharedPreferences) activity.stats.storage;
        // Four solves are seeded so that the reset has something to clear.
        stats.edit().putInt("solves_3", 4).commit();
        click(R.id.btn_settings);
        clickText(activity.getString(R.string.settings_reset_stats));
        confirm();
        assertEquals(0, stats.getInt("solves_3", 0));
    }

    @Test
    public void aboutLinkOpensBrowserOrSaysNone() {
        click(R.id.btn_about);
        assertNotNull(withText(activity.panelContent, "Version 1.0"));
        clickText(activity.getString(R.string.about_x));
        Intent intent = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertTrue(intent.getDataString().startsWith("https://x.com/"));
        // checkActivities(true) makes intents that no activity resolves fail, so the second click
        // takes the no-browser path and shows the toast.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        clickText(activity.getString(R.string.about_x));
        assertEquals(activity.getString(R.string.about_no_browser), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void landscapeAndInsetsReshapeTheLayers() {
        RuntimeEnvironment.setQualifiers("+land");
        // +land adds landscape to the qualifiers, and configurationChange applies it to the
        // running activity.
        controller.configurationChange();
        assertEquals(LinearLayout.VERTICAL, activity.gameBottom.getOrientation());
        assertEquals(View.GONE, activity.menuSubtitle.getVisibility());
        // Top 40 and bottom 60 system bar insets must turn into padding of the game and menu
        // layers.
        activity.root.dispatchApplyWindowInsets(new WindowInsets.Builder()
                .setInsets(WindowInsets.Type.systemBars(), Insets.of(0, 40, 0, 60)).build());
        assertEquals(40, activity.gameLayer.getPaddingTop());
        assertEquals(60, activity.menuLayer.getPaddingBottom());
    }
}
