/*
 * Turns a button or menu click into an action on the game. The action number picks a branch, every
 * branch but the default treats the held object as a MainActivity, and most begin with the
 * KEYBOARD_TAP haptic. Undo, redo and hint take the controller's lock, drain pending moves, edit
 * the move stacks or the hint state, enqueue an animated move, then call markDirty(4) and
 * flushDirtyFlags; the render request comes after the lock is released. Scramble and solve ask for
 * confirmation only in some states, and reset always does, with DialogClickListener handling the
 * positive button.
 */
package app.listeners;

import android.app.AlertDialog;
import android.os.Build;
import android.os.Handler;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Switch;

import app.cube.CubeController;
import app.cube.FaceTurnTask;
import app.cube.PuzzleState;
import app.cube2.IntList;
import app.selberix.MainActivity;
import solver.CubeSolver;

import io.github.zk_haunt.selberix.R;

/// Dispatches the clicks of the game's buttons and menu items by action number.
public final class MenuClickListener implements View.OnClickListener
{
	/**
	 * Typed as KeyEvent.Callback, which both Activity and View implement, so one listener class
	 * can hold a MainActivity or a Switch; the cast in onClick must match the action.
	 */
	public final KeyEvent.Callback activity;
	public final int action;

	public MenuClickListener(KeyEvent.Callback activity, int action)
	{
		this.action = action;
		this.activity = activity;
	}

	public final void onClick(View view)
	{
		switch (action)
		{
		// Action numbers without a case come here; the held object must then be a Switch, and the
		// click flips its checked state.
		default:
		((Switch) activity).toggle();
		break;

		case 0:
		{
			final MainActivity host = (MainActivity)(activity);
			host.haptics.perform(HapticFeedbackConstants.KEYBOARD_TAP);
			// Action 0 starts a game in the opposite mode from the current one, while action 9
			// passes isSolving() unchanged.
			host.startGame(!host.game.isSolving());
		}
		break;

		case 1:
		{
			final MainActivity host = (MainActivity)(activity);
			host.haptics.perform(HapticFeedbackConstants.KEYBOARD_TAP);
			CubeController cube_controller = host.game;
			synchronized(cube_controller.lock)
			{
				boolean undoAccepted = true;
				// && binds tighter than ||, so a queue blocks the undo only when it is both active
				// and of kind 4; phase 1 or a set invalidHint blocks it as well.
				if (cube_controller.playState == 1 || cube_controller.invalidHint || cube_controller.queueActive && cube_controller.queueSource == 4)
					undoAccepted = false;

				if (undoAccepted)
				{
					// Called with the current time before frontMoves is read; redo and both hint
					// paths keep the same order.
					cube_controller.drainMoves(System.nanoTime());
					if (!cube_controller.frontMoves.isEmpty())
					{
						IntList intList = cube_controller.frontMoves;
						// Pops by decrementing size, which leaves the value in items beyond size;
						// pushing it onto backMoves is what lets redo replay it.
						int move = intList.items[--intList.size];
						cube_controller.backMoves.add(move);
						// Animation length by speedMode: 0 gives 420 ms, 2 gives 170 ms, 3 gives
						// 0, and any other value gives 270 ms. The result is scaled by 1,000,000
						// to nanoseconds, so 270 becomes 270,000,000.
						float moveTime = cube_controller.speedMode == 0 ? 420.0f : cube_controller.speedMode == 2 ? 170.0f : cube_controller.speedMode != 3 ? 270.0f : 0.0f;
						// Undo enqueues kind 2 with the popped move as stored; redo enqueues kind
						// 1 with the turn amount rewritten.
						cube_controller.queueMove(2, move, (long) (moveTime * 1000000.0f));
						cube_controller.markDirty(4);
						cube_controller.flushDirtyFlags();
					}
				}
			}
			// Rendering is requested after the lock is released, even when the click was refused.
			host.cubeView.requestRender();
		}
		break;

		case 17:
		{
			final MainActivity host = (MainActivity)(activity);
			host.haptics.perform(HapticFeedbackConstants.KEYBOARD_TAP);
			CubeController cube_controller = host.game;
			synchronized(cube_controller.lock)
			{
				boolean redoAccepted = true;
				if (cube_controller.playState == 1 || cube_controller.invalidHint || cube_controller.queueActive && cube_controller.queueSource == 4)
					redoAccepted = false;

				if (redoAccepted)
				{
					cube_controller.drainMoves(System.nanoTime());
					if (!cube_controller.backMoves.isEmpty())
					{
						IntList intList = cube_controller.backMoves;
						int move = intList.items[--intList.size];
						cube_controller.frontMoves.add(move);
						// markerIndex drops to -1 once it points past the shortened backMoves: a
						// marker of 3 with 2 entries left becomes -1, while a marker of 2 stays.
						if (cube_controller.markerIndex > cube_controller.backMoves.size)
							cube_controller.markerIndex = -1;
						// Same face and layer, reversed turn amount
						int reversed = 0x0fff & move | (0x03 & (4 - (0x03 & move >>> 12))) << 12;
						float moveTime = cube_controller.speedMode == 0 ? 420.0f : cube_controller.speedMode == 2 ? 170.0f : cube_controller.speedMode != 3 ? 270.0f : 0.0f;
						cube_controller.queueMove(1, reversed, (long) (moveTime * 1000000.0f));
						cube_controller.markDirty(4);
						cube_controller.flushDirtyFlags();
					}
				}
			}
			host.cubeView.requestRender();
		}
		break;

		case 2:
		{
			final MainActivity host = (MainActivity)(activity);
			host.haptics.perform(HapticFeedbackConstants.KEYBOARD_TAP);
			final PuzzleState snapshot = host.puzzleState;
			host.game.fillStatus(snapshot);
			// Confirmation is asked only in phase 3 with at least one move made; otherwise
			// scrambling starts at once. The negative button has no listener and simply dismisses
			// the dialog.
			if (snapshot.phase == 3 && snapshot.moveCount > 0)
			{
				new AlertDialog.Builder(host,
										host.pickThemeResource(R.style.Theme_SelbeRix_Dialog,
																			R.style.Theme_SelbeRix_Dialog_Black,
																			R.style.Theme_SelbeRix_Dialog_Light))
						.setTitle(R.string.confirm_scramble_title)
						.setMessage(R.string.confirm_scramble_message)
						.setPositiveButton(R.string.confirm_scramble_ok, new DialogClickListener(host, 1))
						.setNegativeButton(R.string.cancel, null)
						.show();
			}
			else
				host.newGame();
		}
		break;

		case 3:
		{
			final MainActivity host = (MainActivity)(activity);
			host.haptics.perform(HapticFeedbackConstants.KEYBOARD_TAP);
			CubeController cube_controller = host.game;
			synchronized(cube_controller.lock)
			{
				boolean hintAccepted = true;
				// A hint also needs a cube size the solver accepts; the other refusals match undo
				// and redo.
				if ( !CubeSolver.isValidMode(cube_controller.cubeSize) || cube_controller.playState == 1 || cube_controller.invalidHint
						|| (cube_controller.queueActive && cube_controller.queueSource == 4) )
					hintAccepted = false;

				if (hintAccepted)
				{
					long now = System.nanoTime();
					// The hint button toggles: an active hint is cancelled, and otherwise a hint
					// is shown.
					if (cube_controller.hintActive)
					{
						/* Cancel */
						int move = cube_controller.hintMove;
						cube_controller.drainMoves(now);
						if (cube_controller.hintActive)
						{
							cube_controller.hintActive = false;
							if(cube_controller.playState == 2)
								cube_controller.startSolvedTimer();

							float moveTime = cube_controller.speedMode == 0 ? 420.0f : cube_controller.speedMode == 2 ? 170.0f : cube_controller.speedMode != 3 ? 270.0f : 0.0f;
							// Kind 5 carries the saved hint move with the same speed-based
							// duration.
							cube_controller.queueMove(5, move, (long) (moveTime * 1000000.0f));
							cube_controller.markDirty(4);
							cube_controller.flushDirtyFlags();
						}
					}
					else /* Show Hint */
					{
						cube_controller.drainMoves(now);
						cube_controller.hintUnavailable = false;
						// A solved cube gets no search, only a refresh; hintUnavailable is cleared
						// either way.
						if(cube_controller.model.isSolved())
						{
							cube_controller.markDirty(4);
							cube_controller.flushDirtyFlags();
						}
						else
						{
							cube_controller.solved = true;
							boolean usePlan = false;
							// A cached plan is reused only when its stamp equals the current
							// stateVersion and steps remain. With 4 cached moves, a hintIndex of 3
							// shows the last step and a hintIndex of 4 forces a new search.
							if (cube_controller.hintMoves != null && (cube_controller.hintStamp == cube_controller.stateVersion))
							{
								int[] arr = cube_controller.hintMoves;
								if (cube_controller.hintIndex < arr.length)
									usePlan = true;
							}
							if (usePlan)
							{
								/* Start cached plan step */
								cube_controller.hintActive = true;
								int seq = cube_controller.hintMoves[cube_controller.hintIndex];
								cube_controller.hintMove = seq;
								cube_controller.hintStartTime = now;
								cube_controller.markDirty(4);
							}
							else
							{
								/* Start a new plan */
								cube_controller.invalidHint = true;
								int stamp = cube_controller.stateVersion;
								int size = cube_controller.cubeSize;
								// The task records the stateVersion and cube size at submission,
								// and model.state is handed to submitSolve.
								FaceTurnTask task = new FaceTurnTask(cube_controller, stamp, size, 0);
								CubeSolver.submitSolve(size, cube_controller.model.colors, 250L, task);
							}
							cube_controller.markDirty(4);
							cube_controller.flushDirtyFlags();
						}
					}
				}
			}
			host.cubeView.requestRender();
		}
		break;

		case 4:
		{
			final MainActivity host = (MainActivity)(activity);
			host.haptics.perform(HapticFeedbackConstants.KEYBOARD_TAP);
			final PuzzleState snapshot = host.puzzleState;
			host.game.fillStatus(snapshot);
			// Same rule as scramble, but the dialog hands off with DialogClickListener mode 0
			// instead of 1.
			if (snapshot.phase == 3 && snapshot.moveCount > 0)
			{
				new AlertDialog.Builder(host,
										host.pickThemeResource(R.style.Theme_SelbeRix_Dialog,
																		 R.style.Theme_SelbeRix_Dialog_Black,
																		 R.style.Theme_SelbeRix_Dialog_Light))
						.setTitle(R.string.confirm_solve_title)
						.setMessage(R.string.confirm_solve_message)
						.setPositiveButton(R.string.confirm_solve_ok, new DialogClickListener(host, 0))
						.setNegativeButton(R.string.cancel, null)
						.show();
			}
			else
				host.solveCube();
		}
		break;

		case 5:
		((MainActivity)(activity)).haptics.perform(HapticFeedbackConstants.KEYBOARD_TAP);
		((MainActivity)(activity)).hideSolvedPanel(false);
		break;

		case 6:
		{
			final MainActivity host = (MainActivity)(activity);
			host.haptics.perform(HapticFeedbackConstants.KEYBOARD_TAP);
			host.hideSolvedPanel(false);
			// Unlike action 5, closing the panel here is followed by a scramble and a redraw.
			host.game.scramble();
			host.cubeView.requestRender();
		}
		break;

		case 7:
		((MainActivity)(activity)).haptics.perform(HapticFeedbackConstants.KEYBOARD_TAP);
		((MainActivity)(activity)).closePanel();
		break;

		case 8:
		((MainActivity)(activity)).closePanel();
		break;

		case 9:
		{
			final MainActivity host = (MainActivity)(activity);
			host.haptics.perform(HapticFeedbackConstants.KEYBOARD_TAP);
			host.startGame(host.game.isSolving());
		}
		break;

		case 10:
		{
			final MainActivity host = (MainActivity)(activity);
			host.haptics.perform(HapticFeedbackConstants.KEYBOARD_TAP);
			// ScreenBuilder receives the builder method's name and signature plus a panel index: 0
			// for stats, 1 for settings, 2 for help and 3 for about.
			host.openPanel(host.getString(R.string.stats),
								   new ScreenBuilder(host, "buildStats", "buildStats(Landroid/widget/LinearLayout;)V", false, 0));
		}
		break;

		case 11:
		{
			final MainActivity host = (MainActivity)(activity);
			host.haptics.perform(HapticFeedbackConstants.KEYBOARD_TAP);
			host.openPanel(host.getString(R.string.settings),
					new ScreenBuilder(host, "buildSettings", "buildSettings(Landroid/widget/LinearLayout;)V", false, 1));
		}
		break;

		case 12:
		{
			final MainActivity host = (MainActivity)(activity);
			host.haptics.perform(HapticFeedbackConstants.KEYBOARD_TAP);
			host.openPanel(host.getString(R.string.help),
					new ScreenBuilder(host, "buildHelp", "buildHelp(Landroid/widget/LinearLayout;)V", false, 2));
		}
		break;

		case 13:
		{
			final MainActivity host = (MainActivity)(activity);
			host.haptics.perform(HapticFeedbackConstants.KEYBOARD_TAP);
			host.openPanel(host.getString(R.string.about),
					new ScreenBuilder(host, "buildAbout", "buildAbout(Landroid/widget/LinearLayout;)V", false, 3));
		}
		break;

		case 14:
		{
			final MainActivity host = (MainActivity)(activity);
			host.haptics.perform(HapticFeedbackConstants.KEYBOARD_TAP);
			host.showMenu(true);
		}
		break;

		case 16:
		{
			final MainActivity activity = (MainActivity)(this.activity);
			boolean locked;
			CubeController cube_controller = activity.game;
			synchronized(cube_controller.lock)
			{
				// Locking clears flinging; unlocking leaves it as it is.
				cube_controller.rotationLocked = !cube_controller.rotationLocked;
				if (cube_controller.rotationLocked)
					cube_controller.flinging = false;
				cube_controller.markDirty(4);
				cube_controller.flushDirtyFlags();
				// The new state is copied while the lock is held, so the feedback and status below
				// use the value just set.
				locked = cube_controller.rotationLocked;
			}
			// Below API 34 one haptic pattern serves both directions; from 34 on, locking and
			// unlocking get distinct patterns.
			activity.haptics.perform(Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE ? HapticFeedbackConstants.CONTEXT_CLICK
								: locked ? HapticFeedbackConstants.TOGGLE_ON
										: HapticFeedbackConstants.TOGGLE_OFF);
			activity.statusOverride = activity.getString(locked ? R.string.status_locked : R.string.status_unlocked);
			// The override lasts 1600 ms and the clear task runs 50 ms after that; removing the
			// earlier post first leaves at most one clear pending across rapid toggles.
			activity.statusOverrideUntil = System.currentTimeMillis() + 1600;
			Handler handler = activity.handler;
			handler.removeCallbacks(activity.clearStatusTask);
			handler.postDelayed(activity.clearStatusTask, 1650L);
			activity.updateStatus();
		}
		break;

		// Reset always asks for confirmation and gives no haptic feedback on the click.
		case 18:
		{
			final MainActivity host = (MainActivity)(activity);
			new AlertDialog.Builder(host,
									host.pickThemeResource(R.style.Theme_SelbeRix_Dialog,
																   R.style.Theme_SelbeRix_Dialog_Black,
																   R.style.Theme_SelbeRix_Dialog_Light))
					.setTitle(R.string.confirm_reset_title)
					.setMessage(R.string.confirm_reset_message)
					.setPositiveButton(R.string.confirm_reset_ok, new DialogClickListener(host, 2))
					.setNegativeButton(R.string.cancel, null)
					.show();
		}
		break;

		case 15:
		{
			final MainActivity host = (MainActivity)(activity);
			host.haptics.perform(HapticFeedbackConstants.KEYBOARD_TAP);
			final CubeController cube_controller = host.game;
			synchronized(cube_controller.lock)
			{
				// startSnap receives the current time while the lock is held, and the render
				// request follows after release.
				cube_controller.startSnap(System.nanoTime());
			}
			host.cubeView.requestRender();
		}
		break;
		}
	}
}
