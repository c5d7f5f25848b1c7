/*
 * Runnable that, when run, writes the captured save state through the activity's preferences
 * store. The mode 0 branch and every other mode perform the identical save.
 */
package app.listeners;

import app.selberix.MainActivity;
import app.selberix.store.CubeStorage;
import app.selberix.store.SaveState;

public final class SaveRunnable implements Runnable
{
	public final int mode;
	public final MainActivity activity;
	public final SaveState target;

	public SaveRunnable(MainActivity activity, SaveState target, int mode)
	{
		this.mode = mode;
		this.activity = activity;
		this.target = target;
	}

	public final void run()
	{
		switch(mode)
		{
			case 0:
			{
				CubeStorage saves = activity.saves;
				// The store is read from the activity at run time, not at construction; a null
				// store throws UninitializedPropertyAccessException with the field name.
				if (saves == null) {
					kotlin.jvm.internal.Intrinsics.throwUninitializedPropertyAccessException("saves");
					throw null;
				}

				saves.saveCube(this.target);
				break;
			}

			default:
			{
				CubeStorage saves = activity.saves;
				if (saves == null) {
					kotlin.jvm.internal.Intrinsics.throwUninitializedPropertyAccessException("saves");
					throw null;
				}

				saves.saveCube(this.target);
			}
		}

	}
}
