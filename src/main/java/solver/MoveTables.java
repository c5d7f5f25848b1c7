/*
 * Builds three lookup tables once, in the constructor, from the first three move states of
 * CubeState.tables. cornerMoves gives, for each of 5040 arrangements of seven corner slots, the
 * encoded result of one, two and three applications of each move; edgeMoves does the same for 729
 * corner-twist codes. pruneTable then stores, for every perm·729 + twist index, its move distance
 * from index 0, found breadth-first.
 */
package solver;

import java.util.Arrays;

public final class MoveTables {
   public static final int[] sliceEdgeIndices = new int[]{0, 1, 2, 3, 4, 5, 7};
   /**
    * 5040 states × 3 moves × 3 powers.
    */
   public final short[] cornerMoves = new short[45360];
   public final short[] edgeMoves = new short[6561];
   /**
    * One byte per combined state, 5040 × 729.
    */
   public final byte[] pruneTable = new byte[3674160];
   public final int[] scratch = new int[7];

   public MoveTables() {
      int[] factorials = CubeState.factorials;
      CubeState[] tables = (CubeState[]) CubeState.tables.getValue();
      CubeState cube = new CubeState();

      for (int s = 0; s < 5040; ++s) {
         for (int move = 0; move < 3; ++move) {
            cube.reset();
            int[] digits = this.scratch;
            int rest = s;

            // Factorial-base digits of s; digits[6] is always 0 since its radix is 1.
            for (int pos = 6; -1 < pos; --pos) {
               int radix = 7 - pos;
               digits[pos] = rest % radix;
               rest /= radix;
            }

            int d = 0;
            int used = 0;

            // Each digit skips that many still-unused values. Example: s = 1 gives digits
            // 0,0,0,0,0,1,0, so slot 5 gets corner 7 and slot 7 gets corner 5, which encodeState
            // ranks back to 1.
            while (d < 7) {
               int slot = digits[d];
               int value = 0;

               while (true) {
                  if ((used & 1 << value) == 0) {
                     if (slot == 0) {
                        used |= 1 << value;
                        break;
                     }

                     --slot;
                  }

                  ++value;
               }

               // Slot 6 keeps corner 6, so the seventh value stands for corner 7
               if (value == 6) {
                  value = 7;
               }

               cube.cornerPerm[sliceEdgeIndices[d]] = value;
               ++d;
            }

            cube.cornerPerm[6] = 6;

            // Each pass applies the move once more, so power 0..2 stores one to three turns.
            for (int power = 0; power < 3; ++power) {
               cube.multiplyCorners(tables[move]);
               this.cornerMoves[move * 3 + s * 9 + power] = (short) this.encodeState(cube);
            }
         }
      }

      for (int s = 0; s < 729; ++s) {
         for (int move = 0; move < 3; ++move) {
            cube.reset();
            int rest = s;
            int sum = 0;
            // orient is cube.cornerOrient itself, so it shows the twists after each
            // multiplyCorners.
            int[] orient = cube.cornerOrient;

            for (int pos = 5; -1 < pos; --pos) {
               orient[pos] = rest % 3;
               sum += orient[pos];
               rest /= 3;
            }

            orient[6] = 0;
            // Slot 7 makes the twists sum to a multiple of 3; e.g. s = 1 sets slot 5 to 1 and slot
            // 7 to 2.
            orient[7] = (3 - sum % 3) % 3;

            for (int power = 0; power < 3; ++power) {
               cube.multiplyCorners(tables[move]);
               int index = move * 3 + s * 9 + power;
               int code = 0;

               for (int i = 0; i < 6; ++i) {
                  code = code * 3 + orient[i];
               }

               this.edgeMoves[index] = (short) code;
            }
         }
      }

      byte[] table = this.pruneTable;
      Arrays.fill(table, 0, table.length, (byte) -1);
      this.pruneTable[0] = 0;
      int depth = 0;
      int filled = 1;

      // Breadth-first fill of the distance of every state from solved
      while (filled < 3674160) {
         int nextDepth = depth + 1;
         byte newByte = (byte) nextDepth;

         // Each level rescans the whole table; the outer loop ends only once all 3674160 entries
         // have a distance.
         for (int s = 0; s < 3674160; ++s) {
            if (this.pruneTable[s] == depth) {
               int permBase = s / 729 * 9;
               int twistBase = s % 729 * 9;

               for (int m = 0; m < 9; ++m) {
                  // Splits s into permutation and twist codes, moves each by its table and
                  // recombines them.
                  int y = this.cornerMoves[permBase + m] * 729 + this.edgeMoves[twistBase + m];
                  if (this.pruneTable[y] == -1) {
                     this.pruneTable[y] = newByte;
                     ++filled;
                  }
               }
            }
         }

         depth = nextDepth;
      }
   }

   /**
    * Reads only the seven listed slots, mapping corner 7 back to 6, and returns their Lehmer rank,
    * the inverse of the constructor's decoding.
    */
   public final int encodeState(final CubeState state) {
      for (int i = 0; i < 7; ++i) {
         int v = state.cornerPerm[sliceEdgeIndices[i]];
         if (v == 7) {
            v = 6;
         }

         this.scratch[i] = v;
      }

      int index = 0;

      for (int i = 0; i < 7; ++i) {
         int smaller = 0;

         for (int j = i + 1; j < 7; ++j) {
            if (this.scratch[j] < this.scratch[i]) {
               ++smaller;
            }
         }

         index = (7 - i) * index + smaller;
      }

      return index;
   }
}
