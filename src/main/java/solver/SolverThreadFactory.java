/*
 * Makes daemon cube-solver threads at priority 3, below normal, so they don't keep the JVM alive.
 */
package solver;

import java.util.concurrent.ThreadFactory;

public final class SolverThreadFactory implements ThreadFactory {
   @Override
   public final Thread newThread(Runnable r) {
      Thread t = new Thread(r, "cube-solver");
      t.setDaemon(true);
      t.setPriority(3);
      return t;
   }
}
