/*
 * Runs one CubeSolver.INSTANCE.solve call with its stored arguments and hands the result to the
 * callback on the same thread.
 */
package solver;

import kotlin.jvm.functions.Function1;

public final class SearchTask implements Runnable {
   public final int depth;
   public final byte[] state;
   public final long limit;
   public final Function1 callback;

   public SearchTask(final int depth, final byte[] state, final long limit, final Function1 callback) {
      this.depth = depth;
      this.state = state;
      this.limit = limit;
      this.callback = callback;
   }

   @Override
   public final void run() {
      int[] result = null;

      // Any Throwable is swallowed, so invoke is still called, receiving null when solving fails.
      try {
         result = CubeSolver.INSTANCE.solve(this.depth, this.state, this.limit);
      } catch (Throwable ignored) {
      }

      this.callback.invoke(result);
   }
}
