/*
 * Holds a cube as corner and edge permutations with twist and flip arrays, composes it with other
 * states, and turns edge or corner subsets into integer ranks; setFromIndex turns an edge rank
 * back into placements. Compositions and ranks write into per-instance temp and scratch arrays, so
 * concurrent calls on one instance would overwrite each other's work.
 */
package solver;

import app.cube.CubeMath;
import app.listeners.ValueConverter;

public final class CubeState {
   /**
    * 0! to 6!, which caps the size argument of the edge rank methods at 6.
    */
   public static final int[] factorials = {1, 1, 2, 6, 24, 120, 720};
   public static final int[][] cornerCycles = {{8, 9, 20}, {6, 18, 38}, {0, 36, 47}, {2, 45, 11}, {29, 26, 15}, {27, 44, 24},
         {33, 53, 42}, {35, 17, 51}};
   public static final int[][] edgePairs = {{5, 10}, {7, 19}, {3, 37}, {1, 46}, {32, 16}, {28, 25}, {30, 43}, {34, 52},
         {23, 12}, {21, 41}, {50, 39}, {48, 14}};
   public static final int[][] cornerFaces = {{0, 1, 2}, {0, 2, 4}, {0, 4, 5}, {0, 5, 1}, {3, 2, 1}, {3, 4, 2}, {3, 5, 4},
         {3, 1, 5}};
   public static final int[][] edgeFaces = {{0, 1}, {0, 2}, {0, 4}, {0, 5}, {3, 1}, {3, 2}, {3, 4}, {3, 5}, {2, 1}, {2, 4},
         {5, 4}, {5, 1}};
   public static final int[] cornerSet = {33, 53, 42};
   // Supplies the CubeState[] of the basic moves
   public static final kotlin.Lazy tables;
   public final int[] cornerPerm;
   public final int[] cornerOrient;
   public final int[] edgePerm;
   public final int[] edgeOrient;
   /**
    * Both temps have 12 slots because multiplyCorners uses the first 8 of each and multiplyEdges
    * all 12.
    */
   public final int[] tmpEdgePerm;
   public final int[] tmpCornerOrient;
   public final int[] scratch;

   static {
      ValueConverter converter = new ValueConverter(3);
      tables = kotlin.LazyKt.lazy(converter);
   }

   public CubeState() {
      int[] corners = new int[8];
      for (int i = 0; i < 8; i++) {
         corners[i] = i;
      }
      cornerPerm = corners;
      cornerOrient = new int[8];
      int[] edges = new int[12];
      for (int i = 0; i < 12; i++) {
         edges[i] = i;
      }
      edgePerm = edges;
      edgeOrient = new int[12];
      tmpEdgePerm = new int[12];
      tmpCornerOrient = new int[12];
      scratch = new int[12];
   }

   public final void reset() {
      for (int i = 0; i < 8; ++i) {
         this.cornerPerm[i] = i;
         this.cornerOrient[i] = 0;
      }

      for (int i = 0; i < 12; ++i) {
         this.edgePerm[i] = i;
         this.edgeOrient[i] = 0;
      }
   }

   /**
    * Composes this with other: slot i takes this state's corner at other.cornerPerm[i], and twists
    * add mod 3, e.g. 2 + 2 gives 1. Temps are needed because later slots still read entries of
    * this that earlier slots would have overwritten.
    */
   public final void multiplyCorners(final CubeState other) {
      for (int i = 0; i < 8; ++i) {
         int from = other.cornerPerm[i];
         this.tmpEdgePerm[i] = this.cornerPerm[from];
         this.tmpCornerOrient[i] = (this.cornerOrient[from] + other.cornerOrient[i]) % 3;
      }

      for (int i = 0; i < 8; ++i) {
         this.cornerPerm[i] = this.tmpEdgePerm[i];
         this.cornerOrient[i] = this.tmpCornerOrient[i];
      }
   }

   /**
    * Counts pairs j < i with cornerPerm[j] > cornerPerm[i]; returns 0 for the identity and 1 after
    * one swap of two corners.
    */
   public final int cornerParity() {
      int inv = 0;

      for (int i = 7; i > 0; --i) {
         for (int j = i - 1; -1 < j; --j) {
            if (this.cornerPerm[j] > this.cornerPerm[i]) {
               ++inv;
            }
         }
      }

      return inv & 1;
   }

   public final void multiplyEdges(final CubeState other) {
      for (int i = 0; i < 12; ++i) {
         int from = other.edgePerm[i];
         this.tmpEdgePerm[i] = this.edgePerm[from];
         // + binds tighter than &, so flips add mod 2.
         this.tmpCornerOrient[i] = this.edgeOrient[from] + other.edgeOrient[i] & 1;
      }

      for (int i = 0; i < 12; ++i) {
         this.edgePerm[i] = this.tmpEdgePerm[i];
         this.edgeOrient[i] = this.tmpCornerOrient[i];
      }
   }

   // Ranks the positions and order of the edges lower..lower+size-1
   public final int edgeCombinationRank(final int lower, final int size) {
      int upper = lower + size - 1;
      int found = 0;
      int combIndex = 0;

      for (int pos = 0; pos < 12; ++pos) {
         int edge = this.edgePerm[pos];
         if (lower <= edge && edge <= upper) {
            int slot = found++;
            // Adding binomial(pos, found) for each position holding an edge of the range ranks
            // which positions they occupy; scratch collects those edges in position order.
            combIndex += CubeMath.binomial(pos, found);
            this.scratch[slot] = edge;
         }
      }

      int permIndex = 0;

      // Every edge lower..upper must appear in edgePerm, or this while loop has no target to
      // reach. Each rotation count becomes a mixed-radix digit: for size 3, permIndex = 2·r2 + r1.
      // On a solved cube every count is 0.
      for (int m = size - 1; m > 0; --m) {
         int rotations = 0;
         while (this.scratch[m] != lower + m) {
            CubeMath.rotateLeft(this.scratch, m);
            ++rotations;
         }

         permIndex = (m + 1) * permIndex + rotations;
      }

      return factorials[size] * combIndex + permIndex;
   }

   public final int sliceRank() {
      int combIndex = 0;
      int found = 0;

      // Scans from position 11 down, counting positions from that end, and fills scratch from slot
      // 3 downward so it still ends in position order. Exactly four edges numbered 8 or more are
      // expected; a fifth would write below slot 0.
      for (int pos = 11; -1 < pos; --pos) {
         if (this.edgePerm[pos] >= 8) {
            int slot = found++;
            combIndex += CubeMath.binomial(11 - pos, found);
            this.scratch[3 - slot] = this.edgePerm[pos];
         }
      }

      int perm = 0;

      for (int m = 3; m > 0; --m) {
         int rotations = 0;
         while (this.scratch[m] != m + 8) {
            CubeMath.rotateLeft(this.scratch, m);
            ++rotations;
         }

         perm = (m + 1) * perm + rotations;
      }

      // 24 is 4! for the four edges, as 720 is 6! for the six corners below.
      return combIndex * 24 + perm;
   }

   /**
    * Same scheme over the six corners numbered 0..5; orientations play no part.
    */
   public final int cornerRank() {
      int combIndex = 0;
      int found = 0;

      for (int pos = 0; pos < 8; ++pos) {
         int corner = this.cornerPerm[pos];
         if (corner <= 5) {
            int slot = found++;
            combIndex += CubeMath.binomial(pos, found);
            this.scratch[slot] = corner;
         }
      }

      int perm = 0;

      for (int m = 5; m > 0; --m) {
         int rotations = 0;
         while (this.scratch[m] != m) {
            CubeMath.rotateLeft(this.scratch, m);
            ++rotations;
         }

         perm = (m + 1) * perm + rotations;
      }

      return combIndex * 720 + perm;
   }

   // Places the edges lower..lower+size-1 as given by index; all other slots get 15
   public final void setFromIndex(int index, final int lower, final int size) {
      for (int i = 0; i < size; ++i) {
         this.scratch[i] = lower + i;
      }

      int fact = factorials[size];
      int permIndex = index % fact;
      int combIndex = index / fact;

      for (int m = 0; m < 12; ++m) {
         this.edgePerm[m] = 15;
      }

      // Digits come out least significant first with radix 2, 3, ..., matching the (m + 1) factors
      // of edgeCombinationRank read back from m = 1 upward.
      for (int i = 1; i < size; ++i) {
         int radix = i + 1;
         int rotations = permIndex % radix;
         permIndex /= radix;

         while (rotations > 0) {
            --rotations;
            CubeMath.rotateRight(this.scratch, i);
         }
      }

      int next = size - 1;

      // Greedy unranking: from the top position down, a slot takes the next-highest remaining edge
      // when combIndex still covers binomial(pos, next + 1), which is then subtracted.
      // Orientations and corners are left as they were.
      for (int pos = 11; -1 < pos && next >= 0; --pos) {
         int rest = combIndex - CubeMath.binomial(pos, next + 1);
         if (rest >= 0) {
            this.edgePerm[pos] = this.scratch[next];
            --next;
            combIndex = rest;
         }
      }
   }
}
