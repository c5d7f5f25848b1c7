/*
 * Turns a button or menu click into an action on the game. The action number picks a branch, every
 * branch but the default treats the held object as a MainActivity, and most begin with haptic
 * pattern 3. Undo, redo and hint take the controller's lock, drain pending moves, edit the move
 * stacks or the hint state, enqueue an animated move, then call markDirty(4) and flushDirtyFlags;
 * the render request comes after the lock is released. Scramble and solve ask for confirmation
 * only in some states, and reset always does, with DialogClickListener handling the positive
 * button.
 */
package app.listeners;

import android.app.AlertDialog;
import android.os.Build;
import android.os.Handler;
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

	public MenuClickListener(KeyEvent.Callback _activity, int _action)
	{
		action = _action;
		activity = _activity;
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
			final MainActivity new_activity1 = (MainActivity)(activity);
			new_activity1.haptics.perform(3);
			// Action 0 starts a game in the opposite mode from the current one, while action 9
			// passes isSolving() unchanged.
			new_activity1.startGame(!new_activity1.game.isSolving());
		}
		break;

		case 1:
		{
			final MainActivity undo_activity = (MainActivity)(activity);
			undo_activity.haptics.perform(3);
			CubeController cube_controller = undo_activity.game;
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
						int seg = intList.items[--intList.size];
						cube_controller.backMoves.add(seg);
						// Animation length by speedMode: 0 gives 420 ms, 2 gives 170 ms, 3 gives
						// 0, and any other value gives 270 ms. The result is scaled by 1,000,000
						// to nanoseconds, so 270 becomes 270,000,000.
						float moveTime = cube_controller.speedMode == 0 ? 420.0f : cube_controller.speedMode == 2 ? 170.0f : cube_controller.speedMode != 3 ? 270.0f : 0.0f;
						// Undo enqueues kind 2 with the popped move as stored; redo enqueues kind
						// 1 with the turn amount rewritten.
						cube_controller.queueMove(2, seg, (long) (moveTime * 1000000.0f));
						cube_controller.markDirty(4);
						cube_controller.flushDirtyFlags();
					}
				}
			}
			// Rendering is requested after the lock is released, even when the click was refused.
			undo_activity.cubeView.requestRender();
		}
		break;

		case 17:
		{
			final MainActivity undo_activity = (MainActivity)(activity);
			undo_activity.haptics.perform(3);
			CubeController cube_controller = undo_activity.game;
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
						IntList IntList = cube_controller.backMoves;
						int move = IntList.items[--IntList.size];
						cube_controller.frontMoves.add(move);
						// markerIndex drops to -1 once it points past the shortened backMoves: a
						// marker of 3 with 2 entries left becomes -1, while a marker of 2 stays.
						if (cube_controller.markerIndex > cube_controller.backMoves.size)
							cube_controller.markerIndex = -1;
						// Same face and layer, reversed turn amount
						int seg = 0x0fff & move | (0x03 & (4 - (0x03 & move >>> 12))) << 12;
						float moveTime = cube_controller.speedMode == 0 ? 420.0f : cube_controller.speedMode == 2 ? 170.0f : cube_controller.speedMode != 3 ? 270.0f : 0.0f;
						cube_controller.queueMove(1, seg, (long) (moveTime * 1000000.0f));
						cube_controller.markDirty(4);
						cube_controller.flushDirtyFlags();
					}
				}
			}
			undo_activity.cubeView.requestRender();
		}
		break;

		case 2:
		{
			final MainActivity scramble_activity = (MainActivity)(activity);
			scramble_activity.haptics.perform(3);
			final PuzzleState snapshot = scramble_activity.puzzleState;
			scramble_activity.game.fillStatus(snapshot);
			// Confirmation is asked only in phase 3 with at least one move made; otherwise
			// scrambling starts at once. The negative button has no listener and simply dismisses
			// the dialog.
			if (snapshot.phase == 3 && snapshot.moveCount > 0)
			{
				new AlertDialog.Builder(scramble_activity,
										scramble_activity.pickThemeResource(R.style.Theme_SelbeRix_Dialog,
																			R.style.Theme_SelbeRix_Dialog_Black,
																			R.style.Theme_SelbeRix_Dialog_Light))
						.setTitle(R.string.confirm_scramble_title)
						.setMessage(R.string.confirm_scramble_message)
						.setPositiveButton(R.string.confirm_scramble_ok, new DialogClickListener(scramble_activity, 1))
						.setNegativeButton(R.string.cancel, null)
						.show();
			}
			else
				scramble_activity.newGame();
		}
		break;

		case 3:
		{
			final MainActivity undo_activity = (MainActivity)(activity);
			undo_activity.haptics.perform(3);
			CubeController cube_controller = undo_activity.game;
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
								int cnt = cube_controller.stateVersion;
								int vtx = cube_controller.cubeSize;
								// The task records the stateVersion and cube size at submission,
								// and model.state is handed to submitSolve.
								FaceTurnTask task = new FaceTurnTask(cube_controller, cnt, vtx, 0);
								CubeSolver.submitSolve(vtx, cube_controller.model.colors, 250L, task);
							}
							cube_controller.markDirty(4);
							cube_controller.flushDirtyFlags();
						}
					}
				}
			}
			undo_activity.cubeView.requestRender();
		}
		break;

		case 4:
		{
			final MainActivity solve_activity = (MainActivity)(activity);
			solve_activity.haptics.perform(3);
			final PuzzleState snapshot = solve_activity.puzzleState;
			solve_activity.game.fillStatus(snapshot);
			// Same rule as scramble, but the dialog hands off with DialogClickListener mode 0
			// instead of 1.
			if (snapshot.phase == 3 && snapshot.moveCount > 0)
			{
				new AlertDialog.Builder(solve_activity,
										solve_activity.pickThemeResource(R.style.Theme_SelbeRix_Dialog,
																		 R.style.Theme_SelbeRix_Dialog_Black,
																		 R.style.Theme_SelbeRix_Dialog_Light))
						.setTitle(R.string.confirm_solve_title)
						.setMessage(R.string.confirm_solve_message)
						.setPositiveButton(R.string.confirm_solve_ok, new DialogClickListener(solve_activity, 0))
						.setNegativeButton(R.string.cancel, null)
						.show();
			}
			else
				solve_activity.solveCube();
		}
		break;

		case 5:
		((MainActivity)(activity)).haptics.perform(3);
		((MainActivity)(activity)).hideSolvedPanel(false);
		break;

		case 6:
		{
			final MainActivity undo_activity = (MainActivity)(activity);
			undo_activity.haptics.perform(3);
			undo_activity.hideSolvedPanel(false);
			// Unlike action 5, closing the panel here is followed by a scramble and a redraw.
			undo_activity.game.scramble();
			undo_activity.cubeView.requestRender();
		}
		break;

		case 7:
		((MainActivity)(activity)).haptics.perform(3);
		((MainActivity)(activity)).closePanel();
		break;

		case 8:
		((MainActivity)(activity)).closePanel();
		break;

		case 9:
		{
			final MainActivity new_activity2 = (MainActivity)(activity);
			new_activity2.haptics.perform(3);
			new_activity2.startGame(new_activity2.game.isSolving());
		}
		break;

		case 10:
		{
			final MainActivity new_activity = (MainActivity)(activity);
			new_activity.haptics.perform(3);
			// ScreenBuilder receives the builder method's name and signature plus a panel index: 0
			// for stats, 1 for settings, 2 for help and 3 for about.
			new_activity.openPanel(new_activity.getString(R.string.stats),
								   new ScreenBuilder(new_activity, "buildStats", "buildStats(Landroid/widget/LinearLayout;)V", false, 0));
		}
		break;

		case 11:
		{
			final MainActivity new_activity = (MainActivity)(activity);
			new_activity.haptics.perform(3);
			new_activity.openPanel(new_activity.getString(R.string.settings),
					new ScreenBuilder(new_activity, "buildSettings", "buildSettings(Landroid/widget/LinearLayout;)V", false, 1));
		}
		break;

		case 12:
		{
			final MainActivity new_activity = (MainActivity)(activity);
			new_activity.haptics.perform(3);
			new_activity.openPanel(new_activity.getString(R.string.help),
					new ScreenBuilder(new_activity, "buildHelp", "buildHelp(Landroid/widget/LinearLayout;)V", false, 2));
		}
		break;

		case 13:
		{
			final MainActivity new_activity = (MainActivity)(activity);
			new_activity.haptics.perform(3);
			new_activity.openPanel(new_activity.getString(R.string.about),
					new ScreenBuilder(new_activity, "buildAbout", "buildAbout(Landroid/widget/LinearLayout;)V", false, 3));
		}
		break;

		case 14:
		{
			final MainActivity new_activity = (MainActivity)(activity);
			new_activity.haptics.perform(3);
			new_activity.showMenu(true);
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
			activity.haptics.perform(Build.VERSION.SDK_INT < 34 ? 6
								: locked ? 21
										: 22);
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
			final MainActivity new_activity = (MainActivity)(activity);
			new AlertDialog.Builder(new_activity,
									new_activity.pickThemeResource(R.style.Theme_SelbeRix_Dialog,
																   R.style.Theme_SelbeRix_Dialog_Black,
																   R.style.Theme_SelbeRix_Dialog_Light))
					.setTitle(R.string.confirm_reset_title)
					.setMessage(R.string.confirm_reset_message)
					.setPositiveButton(R.string.confirm_reset_ok, new DialogClickListener(new_activity, 2))
					.setNegativeButton(R.string.cancel, null)
					.show();
		}
		break;

		case 15:
		{
			final MainActivity new_activity = (MainActivity)(activity);
			new_activity.haptics.perform(3);
			final CubeController cube_controller = new_activity.game;
			synchronized(cube_controller.lock)
			{
				// startSnap receives the current time while the lock is held, and the render
				// request follows after release.
				cube_controller.startSnap(System.nanoTime());
			}
			new_activity.cubeView.requestRender();
		}
		break;
		}
	}
}
