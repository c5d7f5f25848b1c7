/*
 * Builds the move and pruning tables that the two-phase 3x3x3 search reads. Each move table row
 * has 18 entries, indexed coordinate * 18 + face * 3 + power - 1. A row is filled by setting a
 * scratch CubeState to the coordinate, turning one face three times and ranking the state after
 * each turn. The constructor fills the move tables first, because the breadth-first pruning fills
 * look up cornerPermMove, parityTable and the permutation tables. All tables are final arrays
 * filled once in the constructor.
 */
package solver;

import java.util.Arrays;

import app.cube.CubeMath;

public final class TwoPhaseTables {

    /**
     * Move indices of the ten phase-2 moves: all three powers of faces 0 and 3, and the half turn
     * (face * 3 + 1) of faces 1, 2, 4 and 5.
     */
    public static final int[] slicePositions = {0, 1, 2, 4, 7, 9, 10, 11, 13, 16};
    public static final int[] parityTable;

    static {
        // permutation parity after each of the 18 moves: quarter turns flip it
        int[] pt = new int[36];
        for (int key = 0; key < 36; ++key) {
            int id = key / 18;
            // Key is parity * 18 + move; move % 3 == 1 is a half turn, which keeps parity, while
            // both quarter-turn powers flip it. For example, key 18 (parity 1, move 0) gives 0,
            // and key 19 gives 1.
            boolean parity = (key % 18) % 3 != 1;
            pt[key] = parity ? id ^ 1 : id;
        }
        parityTable = pt;
    }

    public final short[] cornerOrientMove  = new short[2187 * 18];
    public final short[] edgeOrientMove    = new short[2048 * 18];
    public final short[] cornerPermMove    = new short[11880  * 18];
    public final short[] cornerPermMoveB   = new short[20160      * 18];
    public final short[] edgePermMove      = new short[20160      * 18];
    /**
     * Sized 495 * 48, which equals the 1320 rows of 18 filled below.
     */
    public final short[] sliceMoveA    = new short[495 * 48];
    public final short[] sliceMoveB    = new short[495 * 48];
    public final short[] sliceEdgeMove = new short[336 * 336];
    public final byte[]  cornerPruning     = new byte[495 * 2187];
    public final byte[]  edgePruning       = new byte[495 * 2048];
    public final byte[]  sliceDepthPruneA  = new byte[40320 * 24];
    public final byte[]  sliceDepthPruneB  = new byte[40320 * 24];

    public TwoPhaseTables() {
        int[] factorials    = CubeState.factorials;
        // Indexed by face; four applications of one generator restore the state, and the loops
        // below rely on this to return to the encoded state before the next face.
        CubeState[] genMove = (CubeState[]) CubeState.tables.getValue();
        CubeState buffer    = new CubeState();

        // ---- fill the two orientation tables ----

        int temp;

        for (int i = 0; i < 2187; ++i) {
            // Digits are read from corner 6 down, so corner 0 is the most significant base-3
            // digit, the order used to re-encode below and in CubeSolver.
            buffer.reset();

            // set corner orientation
            int sum = 0, copy = i;
            for (int c = 6; c >= 0; --c) {
                temp = copy % 3; copy /= 3;
                buffer.cornerOrient[c] = temp;
                sum += temp;
            }

            // force the twist sum to a multiple of 3
            buffer.cornerOrient[7] = (3 - sum % 3) % 3;
            for (int face = 0; face < 6; ++face) {
                // get all three rotations for this face
                for (int pow = 0; pow < 3; ++pow) {
                    buffer.multiplyCorners(genMove[face]);
                    int code = 0;
                    for (int c = 0; c < 7; ++c) code = code * 3 + buffer.cornerOrient[c];
                    // face * 3 + pow is the move index, so each entry lands at i * 18 + move.
                    cornerOrientMove[face * 3 + i * 18 + pow] = (short) code;
                }
                // fourth turn restores the state
                buffer.multiplyCorners(genMove[face]);
            }
        }

        for (int i = 0; i < 2048; ++i) {
            buffer.reset();

            // set edge orientation
            int sum = 0, copy = i;
            for (int e = 10; e >= 0; --e) {
                temp = copy & 1; copy >>= 1;
                buffer.edgeOrient[e] = temp;
                sum += temp;
            }

            // force parity
            buffer.edgeOrient[11] = sum & 1;
            for (int face = 0; face < 6; ++face) {
                for (int pow = 0; pow < 3; ++pow) {
                    buffer.multiplyEdges(genMove[face]);
                    int code = 0;
                    for (int e = 0; e < 11; ++e) code = code * 2 + buffer.edgeOrient[e];
                    edgeOrientMove[face * 3 + i * 18 + pow] = (short) code;
                }
                buffer.multiplyEdges(genMove[face]);
            }
        }

        // ---- fill the permutation tables ----

        for (int i = 0; i < 11880; ++i) {
            buffer.reset();
            int[] sel   = buffer.scratch;
            int[] eperm = buffer.edgePerm;

            // The slice edges are 8..11; the value 7 in eperm marks an empty slot until the decode
            // fills it.
            for (int k = 0; k < 4; ++k) sel[k] = k + 8;

            // i = combination * 24 + permutation, the packing CubeSolver relies on when it divides
            // sliceFull by 24.
            int perm = i % 24, combo = i / 24;
            for (int k = 0; k < 12; ++k) eperm[k] = 7;

            // permute the four slice edges by rotations
            for (int k = 1; k < 4; ++k) {
                // perm is read as mixed-radix digits of base 2, 3 and 4 (24 orders), and each
                // digit is a rotation count for sel.
                int cnt = perm % (k + 1); perm /= (k + 1);
                while (cnt-- > 0) CubeMath.rotateRight(sel, k);
            }

            // place the slice edges by decoding the combination
            int ei = 3;
            for (int pos = 0; pos < 12 && ei >= 0; ++pos) {
                // Decoding runs from slot 0 upward; with C(n, k) = 0 for n < k, combo 0 places the
                // slice edges in slots 8..11.
                int n = combo - CubeMath.binomial(11 - pos, ei + 1);
                if (n >= 0) { eperm[pos] = sel[3 - ei]; combo = n; --ei; }
            }

            // fill remaining core edges in ascending order
            int nxt = 0;
            // Slots still holding 7 get 0..7 in order; placed edges are 8..11, so none is mistaken
            // for a gap.
            for (int k = 0; k < 12; ++k) if (eperm[k] == 7) eperm[k] = nxt++;

            for (int face = 0; face < 6; ++face) {
                for (int pow = 0; pow < 3; ++pow) {
                    buffer.multiplyEdges(genMove[face]);
                    // Stores the full slice rank after the move.
                    cornerPermMove[face * 3 + i * 18 + pow] = (short) buffer.sliceRank();
                }
                buffer.multiplyEdges(genMove[face]);
            }
        }

        for (int i = 0; i < 20160; ++i) {
            buffer.reset();
            int[] sel   = buffer.scratch;
            int[] cperm = buffer.cornerPerm;

            for (int k = 0; k < 6; ++k) sel[k] = k;

            // i = combination * 720 + permutation: 28 choices of six slots out of eight times 6!
            // orders, giving 20160; perm is read as digits of base 2 to 6.
            int perm = i % 720, combo = i / 720;
            for (int k = 0; k < 8; ++k) cperm[k] = 7;

            // permute the six corners by rotations
            for (int k = 1; k < 6; ++k) {
                int cnt = perm % (k + 1); perm /= (k + 1);
                while (cnt-- > 0) CubeMath.rotateRight(sel, k);
            }

            int ci = 5;
            // Decoding runs from slot 7 down, so combo 0 puts corners 0..5 in slots 0..5 and the
            // fill gives slots 6 and 7 the values 6 and 7.
            for (int pos = 7; pos >= 0 && ci >= 0; --pos) {
                int n = combo - CubeMath.binomial(pos, ci + 1);
                if (n >= 0) { cperm[pos] = sel[ci]; combo = n; --ci; }
            }

            int nxt = 6;
            for (int k = 0; k < 8; ++k) if (cperm[k] == 7) cperm[k] = nxt++;

            for (int face = 0; face < 6; ++face) {
                for (int pow = 0; pow < 3; ++pow) {
                    buffer.multiplyCorners(genMove[face]);
                    cornerPermMoveB[face * 3 + i * 18 + pow] = (short)buffer.cornerRank();
                }
                buffer.multiplyCorners(genMove[face]);
            }
        }

        // edge permutation table
        for (int i = 0; i < 20160; ++i) {
            buffer.reset();
            buffer.setFromIndex(i, 0, 6);
            int[] eperm = buffer.edgePerm;

            // number the unset edges (15) from 6 upwards
            int nxt = 6;
            for (int k = 0; k < 12; ++k) if (eperm[k] == 15) eperm[k] = nxt++;

            for (int face = 0; face < 6; ++face) {
                for (int pow = 0; pow < 3; ++pow) {
                    buffer.multiplyEdges(genMove[face]);
                    // Only faces 0 and 3 and half turns are stored; the other move slots stay 0
                    // and are never read, because canFinish and fillSlicePruning use only the ten
                    // phase-2 moves.
                    int mv = face * 3 + pow;
                    // only phase-2 moves are needed
                    if (mv / 3 == 0 || mv / 3 == 3 || mv % 3 == 1)
                        edgePermMove[i * 18 + mv] = (short) buffer.edgeCombinationRank(0, 6);
                }
                buffer.multiplyEdges(genMove[face]);
            }
        }

        // ---- fill the two slice permutation tables ----

        for (int i = 0; i < 1320; ++i) {
            buffer.reset();
            // All 1320 rows are filled because the phase-1 replay in SearchContext can start from
            // any three-edge rank.
            buffer.setFromIndex(i, 0, 3);
            for (int face = 0; face < 6; ++face) {
                for (int pow = 0; pow < 3; ++pow) {
                    buffer.multiplyEdges(genMove[face]);
                    sliceMoveA[face * 3 + i * 18 + pow] = (short) buffer.edgeCombinationRank(0, 3);
                }
                buffer.multiplyEdges(genMove[face]);
            }
        }

        for (int i = 0; i < 1320; ++i) {
            buffer.reset();
            buffer.setFromIndex(i, 3, 3);
            for (int face = 0; face < 6; ++face) {
                for (int pow = 0; pow < 3; ++pow) {
                    buffer.multiplyEdges(genMove[face]);
                    sliceMoveB[face * 3 + i * 18 + pow] = (short) buffer.edgeCombinationRank(3, 3);
                }
                buffer.multiplyEdges(genMove[face]);
            }
        }

        // two separate states for the two 3-edge halves
        CubeState copyA = new CubeState();
        CubeState copyB = new CubeState();

        for (int i = 0; i < 336; ++i) {
            for (int j = 0; j < 336; ++j) {
                copyA.setFromIndex(i, 0, 3);
                copyB.setFromIndex(j, 3, 3);
                
                // check that the two UD-slice edge sets don't overlap (they should be disjoint).
                boolean valid = true;
                // Only the first eight slots are compared; a slot with an edge in both halves
                // makes the pair invalid, otherwise copyA's edge is copied into copyB.
                for (int k = 0; k < 8 && valid; ++k) {
                    if (copyA.edgePerm[k] == 15) continue;
                    if (copyB.edgePerm[k] != 15) valid = false;
                    else copyB.edgePerm[k] = copyA.edgePerm[k];
                }

                // 'merge' the two 3-edge combinations into a single
                // 6-edge combination, then compute its combination rank
                sliceEdgeMove[i * 336 + j] = valid ? (short) copyB.edgeCombinationRank(0, 6) : -1;
            }
        }

        // breadth-first fill of the pruning tables
        fillPruning (cornerPruning, cornerOrientMove, 2187);
        fillPruning (edgePruning,   edgeOrientMove, 2048);
        fillSlicePruning(sliceDepthPruneA, cornerPermMoveB); // corners
        fillSlicePruning(sliceDepthPruneB, edgePermMove);         // edges
    }

    // pruning table fill via BFS: distance from the solved state for every orientation and slice pair
    public void fillPruning(byte[] dest, short[] oriMove, int oriCount) {
        // Index is orientation * 495 + slice combination, the layout SearchContext reads; entry 0
        // is the solved state.
        int size = oriCount * 495;
        Arrays.fill(dest, 0, dest.length, (byte) -1);
        dest[0] = 0;
        
        // Layered breadth-first fill: each pass scans the whole table for entries at dist and
        // marks unseen neighbours dist + 1, and done stops the loop once all size entries are set.
        for (int dist = 0, done = 1; done < size; ++dist) {
            byte next = (byte) (dist + 1);
            for (int i = 0; i < size; ++i) {
                if (dest[i] != dist) continue;

                int oriState  = i / 495, selState = i % 495;
                int oriBase   = oriState * 18;
                int selBase   = selState * 432;

                for (int mv = 0; mv < 18; mv += 1) {
                    int lookupO = oriMove[oriBase + mv] * 495;
                    // Row selState * 432 is full rank selState * 24 with permutation 0; dividing
                    // by 24 gives the neighbour's combination.
                    int lookupS = cornerPermMove[selBase + mv] / 24;

                    if (dest[lookupO + lookupS] == -1) { dest[lookupO + lookupS] = next; ++done; }
                }
            }
        }
    }

    // phase-2 pruning table fill via BFS over the ten phase-2 moves
    public void fillSlicePruning(byte[] dest, short[] permutationMove) {
        // 20160 * 24 * 2 = 967680, exactly dest's 40320 * 24 entries.
        int size = 20160 * 24 * 2;
        Arrays.fill(dest, 0, dest.length, (byte) -1);
        dest[0] = 0;

        for (int dist = 0, done = 1; done < size; ++dist) {
            byte next = (byte) (dist + 1);
            for (int i = 0; i < size; ++i) {
                if (dest[i] != dist) continue;

                // Index is (piece rank * 24 + slice permutation) * 2 + parity, the same layout
                // search and canFinish read.
                int parity = i & 1;
                int rank   = i >> 1;
                int sel    = rank / 24;
                int transform = rank % 24;

                for (int k = 0; k < 10; k++) {
                    // Only the ten phase-2 moves are expanded, so each stored distance counts
                    // phase-2 moves.
                    int mv  = slicePositions[k];
                    // transform is below 24, so it names a full slice rank with combination 0,
                    // whose row gives the slice after the move.
                    int lookupT = cornerPermMove[transform * 18 + mv];
                    int lookupS = permutationMove[sel * 18 + mv];
                    int lookupP = parityTable[parity * 18 + mv];


                    int newIdx = (lookupS * 24 + lookupT) * 2 + lookupP;
                    if (dest[newIdx] == -1) { dest[newIdx] = next; ++done; }
                }
            }
        }
    }
}
