/*
 * Serves as a Function1 that turns a stored value into display text, picked by the type ordinal,
 * and as a Function0 that builds six cubie states. Each state comes from a fresh 3x3 NxNCube after
 * one encoded turn. The two invoke paths share only the type field, which the Function0 path
 * ignores.
 */
package app.listeners;

import app.cube.CubeMath;
import app.cube2.MoveNotation;
import app.cube2.NxNCube;
import solver.CubeState;
import app.selberix.store.ThemeData;
import app.util.IntMath;

/** Converts values by type ordinal; also produces the solver set. */
public final class ValueConverter implements kotlin.jvm.functions.Function1, kotlin.jvm.functions.Function0 {
    /** Type ordinal. */
    public final int type;

    /**
     * Creates converter with type ordinal.
     * @param type Type ordinal.
     */
    public ValueConverter(int type) {
        this.type = type;
    }

    /**
     * Type 0 indexes paletteNames and type 1 indexes backgroundNames, so raw must be an Integer in
     * range. Any other type casts raw to Long and formats it as a time. A wrong boxed type throws
     * ClassCastException.
     */
    @Override
    public Object invoke(Object raw) {
        switch (type) {
            case 0: return ThemeData.paletteNames[(int) raw];
            case 1: return ThemeData.backgroundNames[(int) raw];
            default: return IntMath.formatTime((Long) raw);
        }
    }

    /**
     * Creates solver set.
     * @return Solver set.
     */
    @Override
    public Object invoke() {
        CubeState[] solvers = new CubeState[6];

        // Iterations 0 to 2 set prime, and 3 to 5 do not. Each iteration uses axisIndex[i] as the
        // move bits.
        for (int i = 0; i < solvers.length; i++) {
            NxNCube cube = new NxNCube(3);
            int move = MoveNotation.axisIndex[i];
            boolean prime = i < 3;
            int inner = prime ? 2 : 0;
            // Encodes the single turn as one int.
            int start = (3 & (prime ? 3 : 1)) << 12 | (move | inner << 2 | inner << 7);
            cube.applyMove(start);

            // Copies the first 54 entries of cube.colors into a new int array before conversion.
            int[] colors = new int[54];
            for (int j = 0; j < 54; j++) {
                colors[j] = cube.colors[j];
            }

            CubeState state = CubeMath.fromFacelets(colors, true);

            // A null conversion aborts the whole set, so no array with a null slot is returned.
            if (state == null) throw new IllegalArgumentException("Required value was null.");

            solvers[i] = state;
        }

        return solvers;
    }
}
