/*
 * Solves 2x2x2 and 3x3x3 cubes from sticker arrays and turns each solution into integer button
 * codes. Work is queued on one worker thread. submitInit queues table building for a mode whose
 * tables are still null, and submitSolve queues a search on a copy of the stickers. solve first
 * calls ensureTables, which lazily builds the mode's tables under the instance lock. Mode 2 then
 * walks a pruning table greedily down to zero. Mode 3 loads the cube's coordinates into the shared
 * SearchContext and deepens the search until the time budget or the depth limit stops it. Rejected
 * input yields null.
 */
package solver;

import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.cube.CubeMath;
import app.cube2.MoveNotation;
import kotlin.jvm.functions.Function1;

public final class CubeSolver {
    /**
     * Both tables are volatile and are assigned only inside ensureTables; null means that mode's
     * tables have not been built yet.
     */
    public static volatile TwoPhaseTables moveTables;
    public static volatile MoveTables pruneTables;
    /**
     * Search state for mode 3, created together with moveTables and reused by every 3x3x3 solve.
     */
    public static SearchContext searchState;

    public static final CubeSolver INSTANCE = new CubeSolver();
    /**
     * A single worker thread, so queued init and solve tasks run one at a time in submission
     * order.
     */
    public static final ExecutorService executor = Executors.newSingleThreadExecutor(new SolverThreadFactory());

    public static void submitInit(int mode) {
        if (!isValidMode(mode)) return;
        // Work is queued only while the mode's table is still null; ensureTables repeats the null
        // check under the lock before building.
        if (mode == 2 && pruneTables == null || mode == 3 && moveTables == null) {
            executor.execute(new SolveTask(mode));
        }
    }

    public static void submitSolve(int mode, byte[] stickers, long timeout, Function1 binder) {
        // The stickers are copied so later changes by the caller do not reach the queued search;
        // solve treats timeout as milliseconds.
        executor.execute(new SearchTask(mode, Arrays.copyOf(stickers, stickers.length), timeout, binder));
    }

    public static boolean isValidMode(int mode) {
        return mode == 2 || mode == 3;
    }

    /**
     * Builds a mode's tables under the instance lock, so concurrent callers on this instance do
     * not both build them. For mode 3 the context is assigned before the volatile moveTables
     * write, so any thread that reads a non-null moveTables also sees searchState.
     */
    public synchronized void ensureTables(int mode) {
        if (mode == 2) {
            if (pruneTables == null) pruneTables = new MoveTables();
        } else if (mode == 3) {
            if (moveTables == null) {
                TwoPhaseTables tables = new TwoPhaseTables();
                searchState = new SearchContext(tables);
                moveTables = tables;
            }
        }
    }

    /**
     * Returns button codes, or null when the mode, sticker count, a label, the cubie conversion or
     * a consistency check is rejected, or when mode 3 finds no solution within its limits; only
     * mode 3 uses timeout.
     */
    public int[] solve(int mode, byte[] stickers, long timeout) {
        ensureTables(mode);

        // 2x2x2 solver
        if (mode == 2) {
            if (stickers.length != 24) return null;

            int[] faceSticker = new int[54];
            // Each face's four stickers go to positions 0, 2, 6 and 8 of that face's nine slots;
            // for example face 1, row 1, col 0 reads sticker 6 and lands at 9 + 6 = 15.
            Arrays.fill(faceSticker, -1);

            // spread the 2x2 stickers over the corner positions of a 3x3 sticker layout
            for (int face = 0; face < 6; ++face)
                for (int row = 0; row < 2; ++row)
                    for (int col = 0; col < 2; ++col)
                        faceSticker[row * 6 + col * 2 + face * 9] = stickers[face * 4 + row * 2 + col];

            // get labels from corner positions
            int id00 = faceSticker[CubeState.cornerSet[0]];
            // Labels are assumed to lie in 0..5 with opposite faces three apart, since each
            // label's opposite is written at (id + 3) % 6.
            int id01 = faceSticker[CubeState.cornerSet[1]];
            int id02 = faceSticker[CubeState.cornerSet[2]];

            // relabel the faces relative to the reference corner
            int[] normalize = new int[6];
            Arrays.fill(normalize, -1);
            // If two of the three corner labels are equal or opposite, an entry is written twice
            // and another stays -1, which the next check rejects.
            normalize[id00] = 3;
            normalize[(id00 + 3) % 6] = 0;
            normalize[id01] = 5;
            normalize[(id01 + 3) % 6] = 2;
            normalize[id02] = 4;
            normalize[(id02 + 3) % 6] = 1;

            for (int face = 0; face < 6; ++face) if (normalize[face] < 0) return null;

            int[] normalizedLabels = new int[54];
            // Slots left at -1 take their own face index (sticker / 9), so edges and centres read
            // as solved and only corners carry information.
            for (int sticker = 0; sticker < 54; ++sticker) normalizedLabels[sticker] = faceSticker[sticker] < 0 ? sticker / 9 : normalize[faceSticker[sticker]];

            // convert the stickers to a cubie state
            CubeState state = CubeMath.fromFacelets(normalizedLabels, false);
            if (state == null) return null;

            // every corner present, twists summing to a multiple of 3, reference corner in place
            int cornerMask = 0, twistSum = 0;
            for (int i = 0; i < 8; ++i) {
                cornerMask |= 1 << state.cornerPerm[i];
                twistSum += state.cornerOrient[i];
            }
            // 0xFF means all eight corner indices appear; corner 6 must also sit in slot 6.
            if (cornerMask != 0xFF || twistSum % 3 != 0 || state.cornerPerm[6] != 6) return null;

            // get pruning table
            MoveTables tables = pruneTables;
            if (tables == null) throw new IllegalArgumentException("Required value was null.");

            // walk down the pruning table one move at a time
            int coset = tables.encodeState(state);
            int twist = 0;
            // Six base-3 digits with corner 0 most significant give a twist index in 0..728,
            // matching the 729-wide rows of pruneTable.
            for (int i = 0; i < 6; ++i) twist = twist * 3 + state.cornerOrient[i];
            byte[] table = tables.pruneTable;
            // The entry is the distance to solved in moves; a distance of 0 yields an empty
            // result.
            int depth = table[coset * 729 + twist];
            int[] path = new int[depth];

            int remaining = depth, length = 0;
            // Each pass takes the first of the nine moves whose entry is exactly one lower, so the
            // path has exactly depth moves; if no move qualifies, the table disagrees with its
            // move tables and an exception is thrown.
            while (remaining > 0) {
                boolean found = false;
                for (int move = 0; move < 9; ++move) {
                    int nextC = tables.cornerMoves[coset * 9 + move];
                    int nextT = tables.edgeMoves[twist * 9 + move];
                    if (table[nextC * 729 + nextT] == remaining - 1) {
                        path[length++] = move;
                        coset = nextC;
                        twist = nextT;
                        --remaining;
                        found = true;
                        break;
                    }
                }
                if (!found) throw new IllegalStateException("Check failed.");
            }

            // map moves to button codes; the first three axes get the mirrored direction and extra flag bits
            int[] result = new int[depth];
            for (int i = 0; i < depth; ++i) {
                // With nine moves, axis is at most 2, so every move takes the neg branch:
                // direction 1, 2 or 3 becomes 3, 2 or 1, and bits 7 and 2 are set. For example,
                // move 0 gives 0x3000 | 0x84 | axisIndex[0].
                int move = path[i], axis = move / 3, direction = move % 3 + 1;
                int axisIdx = MoveNotation.axisIndex[axis], neg = axis < 3 ? 1 : 0;
                if (neg != 0) direction = 4 - direction & 3;
                int nibble = (direction & 3) << 12;
                result[i] = nibble | (neg << 7 | (axisIdx | neg << 2));
            }
            return result;
        }

        // 3x3x3 solver
        if (mode == 3) {
            if (stickers.length != 54) return null;

            int[] mapping = new int[6];
            java.util.Arrays.fill(mapping, -1);

            // mapping[centre colour] = face index
            for (int face = 0; face < 6; face++) {
                int centre = stickers[face * 9 + 4];
                // Centre colours are assumed to lie in 0..5; a repeated centre colour leaves some
                // mapping entry at -1.
                mapping[centre] = face;
            }

            // validate mapping is complete
            for (int face = 0; face < 6; face++) {
                if (mapping[face] < 0) return null;
            }

            // remap all 54 stickers
            int[] mapped = new int[54];
            for (int s = 0; s < 54; s++) {
                mapped[s] = mapping[stickers[s]];
            }

            // convert to cubie state
            CubeState state = CubeMath.fromFacelets(mapped, true);
            if (state == null) return null;

            // read shared state
            SearchContext ctx;
            // Read under the same lock that ensureTables uses to assign searchState.
            synchronized (this) {
                ctx = searchState;
            }
            if (ctx == null) return null;

            // Both arguments are 30, so the limit is 30 moves; ctx.maxDepth is one more because it
            // is an exclusive bound.
            int maxDepth = Math.min(30, 30);

            int eoIdx = 0, coIdx = 0;
            // Eleven base-2 digits give 0..2047 and seven base-3 digits give 0..2186, in the digit
            // order TwoPhaseTables uses to build its orientation rows, where the last edge and corner
            // follow from the flip and twist-sum rules.
            for (int i = 0; i < 11; i++) eoIdx = eoIdx * 2 + state.edgeOrient[i];
            for (int i = 0; i < 7;  i++) coIdx = coIdx * 3 + state.cornerOrient[i];

            ctx.edgeOrientation = eoIdx;
            ctx.cornerOrientation = coIdx;
            ctx.sliceFull = state.sliceRank();
            // sliceFull packs combination * 24 + permutation, so dividing by 24 leaves the 0..494
            // combination that phase 1 uses.
            ctx.sliceIndex = ctx.sliceFull / 24;
            ctx.parityIndex = state.cornerParity();
            ctx.cornerPermutation = state.cornerRank();
            ctx.uDSliceEdges = state.edgeCombinationRank(0, 3);
            ctx.uDSliceOther = state.edgeCombinationRank(3, 3);
            ctx.solution = null;
            ctx.maxDepth = maxDepth + 1;
            ctx.aborted = false;
            ctx.nodeCount = 0;
            // Only checkTimeout reads the deadline, and only after a first solution exists.
            ctx.deadline = System.nanoTime() + timeout * 1_000_000L;

            TwoPhaseTables t = ctx.tables;
            // The larger phase-1 bound is the shortest phase-1 length worth trying, so the
            // deepening starts there.
            int lb0 = Math.max(
                t.edgePruning  [ctx.edgeOrientation   * 495 + ctx.sliceIndex],
                t.cornerPruning[ctx.cornerOrientation * 495 + ctx.sliceIndex]
            );

            // Each call fixes the phase-1 length. A found solution lowers ctx.maxDepth to its
            // total, so longer phase-1 lengths are tried only while they could still give a
            // shorter total, and an abort ends the loop.
            for (int depth = lb0; depth < ctx.maxDepth && !ctx.aborted; depth++)
                ctx.search(0, ctx.edgeOrientation, ctx.cornerOrientation, ctx.sliceIndex, depth);

            // convert solution
            int[] solution = ctx.solution;
            if (solution == null) return null;

            // map moves to button codes
            int[] result = new int[solution.length];
            for (int i = 0; i < solution.length; i++) {
                int move = solution[i], axis = move / 3, direction = move % 3 + 1;
                // Moves 0..17 span six axes. Axes 0..2 are mirrored as in mode 2 and set bits 8
                // and 3, because mid is 2 shifted by 7 and by 2. Axes 3..5 keep their direction
                // and set no flag bits. For example, move 2 gives 0x1108 | axisIndex[0], and move
                // 16 gives 0x2000 | axisIndex[5].
                int axisIdx = MoveNotation.axisIndex[axis], neg = axis < 3 ? 1 : 0, mid = neg != 0 ? 2 : 0;
                if (neg != 0) direction = 4 - direction & 3;
                int nibble = (direction & 3) << 12;
                result[i] = nibble | (mid << 2 | axisIdx | mid << 7);
            }
            return result;


        }
        // Reached for any mode other than 2 or 3.
        return null;
    }

}
