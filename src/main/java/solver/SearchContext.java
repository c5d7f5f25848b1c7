/*
 * Holds the mutable state of a two-phase 3x3x3 search and runs it. Each call to search fixes a
 * phase-1 length and spends exactly that many moves reaching the subgroup where edge orientation,
 * corner orientation and slice combination are all zero. It then replays the recorded moves to get
 * phase-2 coordinates and calls canFinish with growing lengths. Both phases write each move into
 * moveHistory and moveFaces at its depth, so a finished solution is read directly from those
 * arrays. The caller sets the start coordinates and control fields before the first call;
 * solution, maxDepth and aborted carry results between calls.
 */
package solver;

// holds all mutable per-solve state for the IDA* search
// created once in CubeSolver and reused across calls
public final class SearchContext {

    // ---- start coordinates of the cube to solve ----
    public int edgeOrientation, cornerOrientation;   // phase-1 orientation state
    public int sliceIndex, parityIndex;              // slice combination and permutation parity
    public int cornerPermutation;                    // phase-2 corner state
    public int uDSliceEdges, uDSliceOther;           // phase-2 UD-slice coordinates
    public int sliceFull;                            // full slice rank

    // ---- search control ----
    public int[] solution;     // non-null when a solution has been found
    /**
     * Exclusive bound on total solution length; it is lowered to a found solution's length, so any
     * later find must be strictly shorter.
     */
    public int maxDepth;       // depth limit for the current iterative depth
    public boolean aborted;    // set when timeout fires
    /**
     * Overflow wraps without changing the check, since only the low ten bits are tested.
     */
    public int nodeCount;      // increments per node; used to check the clock every 1024 nodes
    public long deadline;      // absolute System.nanoTime() value at which to give up

    // ---- move history for path reconstruction on completion ----
    public final int[] moveHistory;
    /**
     * moveHistory holds the face (0..5) and moveFaces the power (1..3) of the move at each depth,
     * with move index face * 3 + power - 1; 32 slots exceed the 30-move limit CubeSolver sets.
     */
    public final int[] moveFaces;

    // ---- read-only tables (shared with CubeSolver) ----
    public final TwoPhaseTables tables;

    public SearchContext(TwoPhaseTables tables) {
        this.tables      = tables;
        this.moveHistory = new int[32];
        this.moveFaces   = new int[32];
    }

    // recursive IDA* search for the 3x3x3 solver
    // two phases:
    //   phase 1 - reduce to UD-slice subgroup (edge orient, corner orient, slice blocks)
    //   phase 2 - solve within subgroup (corner perm, slice perm, parity, edge perm)
    // pruning tables used:
    //   edgePruning[edgeOrient * 495 + sliceIndex] - phase-1 edge lower bound
    //   cornerPruning[cornerOrient * 495 + sliceIndex] - phase-1 corner lower bound
    //   sliceDepthPruneA[(cornerPerm * 24 + sliceFull) * 2 + parity] - phase-2 corner lower bound
    //   sliceDepthPruneB[(edgePerm * 24 + sliceFull) * 2 + parity]   - phase-2 edge lower bound
    public void search(int depth, int edgeOrientation, int cornerOrientation, int sliceIndex, int phaseOneRemaining) {
        // phaseOneRemaining counts the phase-1 moves still to place; depth counts the moves
        // already stored in the history.
        TwoPhaseTables t = tables;
        short[] cPerm     = t.cornerPermMove;

        if (phaseOneRemaining == 0) {
            // phase 1 is done only when all three coordinates are zero
            if (edgeOrientation != 0 || cornerOrientation != 0 || sliceIndex != 0) return;

            // a last move that is already a phase-2 move would repeat a shorter search
            if (depth != 0) {
                int prevFace = moveHistory[depth - 1];
                int prevPow  = moveFaces  [depth - 1];
                if (prevFace == 0 || prevFace == 3 || prevPow == 2) return;
            }

            // Phase 2 gets at most 12 moves and must keep the total below maxDepth; for example,
            // maxDepth 31 at depth 20 gives min(10, 12) = 10.
            int remaining = Math.min(maxDepth - 1 - depth, 12);
            if (remaining < 0) return;

            // rehydrate phase-2 coordinates from the already-made phase-1 moves.
            int cp = cornerPermutation,
                cs = sliceFull, 
                pi = parityIndex,
                eu = uDSliceEdges, 
                ou = uDSliceOther;
            
            // Phase 1 tracked only orientations and slice combination, so the phase-2 coordinates
            // are rebuilt by replaying every stored move from the start values.
            for (int i = 0; i < depth; ++i) {
                int mv = moveHistory[i] * 3 + moveFaces[i] - 1;

                cp = t.cornerPermMoveB[cp * 18 + mv];
                // cs follows the full slice rank; phase 1 drove its combination to 0, so cs ends
                // in 0..23, the range the pruning index's slice field holds.
                cs = cPerm     [cs * 18 + mv];
                pi = TwoPhaseTables.parityTable[pi * 18 + mv];
                eu = t.sliceMoveA     [eu * 18 + mv];
                ou = t.sliceMoveB     [ou * 18 + mv];
            }

            // get lower bounds on the number of moves still needed for phase 2
            int heurCorner = t.sliceDepthPruneA[(cp * 24 + cs) * 2 + pi];
            // Only ranks below 336 have a row in sliceEdgeMove, so larger ranks are cut before the
            // lookup.
            if (heurCorner > remaining || eu >= 336 || ou >= 336) return;

            // merge the two UD-slice edge halves into one six-edge index
            short udSliceCombined = t.sliceEdgeMove[eu * 336 + ou];
            // -1 marks pairs whose two three-edge sets overlap.
            if (udSliceCombined < 0) return;

            // get lower bounds
            int heurEdge = t.sliceDepthPruneB[(udSliceCombined * 24 + cs) * 2 + pi];
            if (heurEdge > remaining) return;

            int lb = Math.max(heurCorner, heurEdge);
            if (lb > remaining) return;

            // conduct the deep search
            for (; lb <= remaining; lb++) {
                if (canFinish(depth, cp, cs, pi, udSliceCombined, lb)) {
                    int[] sol = new int[depth + lb];

                    // pack move history
                    for (int i = 0; i < sol.length; ++i) sol[i] = moveHistory[i] * 3 + moveFaces[i] - 1;
                    solution = sol;
                    // Lowering maxDepth forces every later candidate to be strictly shorter.
                    maxDepth = depth + lb;
                    return;
                }
                if (aborted) return;
            }
            return;
        }

        // phase 1: expand one more move
        if (checkTimeout()) return;

        short[] cOMove    = t.cornerOrientMove;
        short[] eOMove    = t.edgeOrientMove;
        byte[]  cPrune    = t.cornerPruning;
        byte[]  ePrune    = t.edgePruning;

        // -10 matches no face and no face + 3, so the first move is unrestricted.
        int lastFace = depth > 0 ? moveHistory[depth - 1] : -10;

        for (int face = 0; face < 6; ++face) {
            // Skips another turn of the same face and the face three below it; after a face 4
            // turn, for example, faces 4 and 1 are skipped, so such a pair of turns is tried in
            // one order only.
            if (face == lastFace || face == lastFace - 3) continue;
            for (int power = 1; power < 4; ++power) {
                int mv  = face * 3 + power - 1;
                short ne = eOMove[edgeOrientation   * 18 + mv];
                short no = cOMove[cornerOrientation * 18 + mv];
                // Row sliceIndex * 432 is full rank sliceIndex * 24 with permutation 0; dividing
                // the looked-up rank by 24 gives the new combination.
                int ns = cPerm[sliceIndex * 432 + mv] / 24;

                // This move uses one of the remaining moves, so the child's bound must be at most
                // phaseOneRemaining - 1.
                if (Math.max(ePrune[ne * 495 + ns], cPrune[no * 495 + ns]) >= phaseOneRemaining) continue;

                moveHistory[depth] = face; moveFaces[depth] = power;
                search(depth + 1, ne, no, ns, phaseOneRemaining - 1);
                if (aborted) return;
            }
        }
    }

    // exhaustive phase-2 search; returns true if a solution of exactly `remaining` moves exists
    public boolean canFinish(int depth, int cornerPerm, int cornerSlot, int permParity, int udSliceCombined, int remaining) {

        // base case: solved only if all four coordinates are zero
        if (remaining == 0) return cornerPerm == 0 && cornerSlot == 0 && permParity == 0 && udSliceCombined == 0;

        // Counted at every node; with no solution found yet, this never stops the search.
        if (checkTimeout()) return false;

        byte[] cPrune = tables.sliceDepthPruneA;
        byte[] ePrune = tables.sliceDepthPruneB;
        int [] miHist = moveHistory;
        int [] miFace = moveFaces;

        int lastFace = depth > 0 ? miHist[depth - 1] : -10;
        for (int face = 0; face < 6; ++face) {
            if (face == lastFace || face == lastFace - 3) continue;

            // faces 0 and 3 allow all three powers; the other faces only half turns
            boolean outerFace = face == 0 || face == 3;
            // Ten moves in all: three powers each on faces 0 and 3 and a half turn on each other
            // face, the same indices as TwoPhaseTables.slicePositions.
            int minPow = outerFace ? 1 : 2;
            int maxPow = outerFace ? 3 : 2;

            for (int power = minPow; power <= maxPow; ++power) {
                int mv = face * 3 + power - 1;

                // edgePermMove has entries only for these ten moves, which is all this loop
                // generates.
                short newCPermsub = tables.cornerPermMoveB[cornerPerm * 18 + mv];
                short newFull = tables.cornerPermMove[cornerSlot * 18 + mv];
                int newParity = TwoPhaseTables.parityTable[permParity * 18 + mv];
                short newEdge = tables.edgePermMove[udSliceCombined * 18 + mv];

                // prune if corner bound exceeds budget
                if (cPrune[(newCPermsub * 24 + newFull) * 2 + newParity] >= remaining) continue;
                
                // prune if edge bound exceeds budget (both tables must have bound < remaining to proceed)
                if (ePrune[(newEdge * 24 + newFull) * 2 + newParity] >= remaining) continue;

                // Each level overwrites its own slot, so when a call succeeds the full path is
                // left in the history.
                miHist[depth] = face; miFace[depth] = power;
                if (canFinish(depth + 1, newCPermsub, newFull, newParity, newEdge, remaining - 1)) return true;
                if (aborted) return false;
            }
        }

        return false;
    }

    // check budget every 1024 nodes, once a solution exists
    public boolean checkTimeout() {
        // Because of the pre-increment, the clock is read on every 1024th call. While solution is
        // null the deadline is ignored, so the search for a first solution has no time limit.
        if ((++nodeCount & 1023) != 0 || this.solution == null) return false;

        if (System.nanoTime() > deadline) aborted = true;
        // aborted is never cleared here; most calls return false without reading it, so callers
        // also test the field after each recursive call.
        return aborted;
    }
}
