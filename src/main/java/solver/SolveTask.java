/*
 * Runnable that passes its depth to CubeSolver.INSTANCE.ensureTables on whichever thread runs it.
 */
package solver;

public final class SolveTask implements Runnable {
   public final int depth;

   public SolveTask(final int depth) {
      this.depth = depth;
   }

   @Override
   public final void run() {
      CubeSolver.INSTANCE.ensureTables(this.depth);
   }
}
