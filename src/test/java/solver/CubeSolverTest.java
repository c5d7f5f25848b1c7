/*
 * Unit tests of CubeSolver.INSTANCE on NxNCube models. Seeded outer-layer scrambles of 2x2 and 3x3
 * cubes must be solved by the moves it returns. A sticker layout that no turns can reach must give
 * null. Fixed seeds keep every run the same.
 */
package solver;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import org.junit.Test;

import app.cube2.NxNCube;

public class CubeSolverTest {
    /** Scrambles with outer-layer turns, packed as the controller packs them. */
    private static NxNCube scrambled(int n, Random random) {
        NxNCube cube = new NxNCube(n);
        for (int i = 0; i < 30; i++) {
            int layer = random.nextBoolean() ? 0 : n - 1;
            // random.nextInt(3) fills the low bits, the layer goes at bit 2 and again at bit 7,
            // and a value from 1 to 3 at bit 12.
            cube.applyMove(random.nextInt(3) | layer << 2 | layer << 7 | (1 + random.nextInt(3)) << 12);
        }
        return cube;
    }

    @Test
    public void solvesScrambled2x2And3x3() {
        Random random = new Random(11);
        for (int n = 2; n <= 3; n++) {
            for (int round = 0; round < 3; round++) {
                NxNCube cube = scrambled(n, random);
                // The clone keeps the solver from touching the cube that the moves are replayed
                // on.
                int[] moves = CubeSolver.INSTANCE.solve(n, cube.colors.clone(), 5000);
                assertNotNull(moves);
                for (int move : moves) cube.applyMove(move);
                assertTrue(cube.isSolved());
            }
        }
    }

    @Test
    public void reportsFailureForImpossibleState() {
        for (int n = 2; n <= 3; n++) {
            NxNCube cube = scrambled(n, new Random(5));
            byte[] stickers = cube.colors.clone();
            // One sticker of the first face swapped with one of the second: no turns reach it.
            byte first = stickers[0];
            // Swapping two stickers keeps every colour's count, so the solver has to find the
            // state unreachable itself.
            stickers[0] = stickers[cube.faceArea];
            stickers[cube.faceArea] = first;
            assertNull(CubeSolver.INSTANCE.solve(n, stickers, 1000));
        }
    }
}
