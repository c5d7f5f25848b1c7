/*
 * Holds a controller and a from/to range, and when invoked with a turn array passes all of them to
 * CubeController.setHintMoves, choosing the final flag from mode.
 */
package app.cube;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * Callback that forwards the generated turns to {@link CubeController#setHintMoves}.
 * A mode of 0 passes true as the last argument, any other mode passes false.
 */
public final class FaceTurnTask implements Function1<int[], Unit> {
    public final int mode;
    public final CubeController cube;
    public final int from;
    public final int to;

    public FaceTurnTask(CubeController cube, int from, int to, int mode) {
        this.mode = mode;
        this.cube = cube;
        this.from = from;
        this.to = to;
    }

    @Override
    public final Unit invoke(int[] turns) {
        // Only mode 0 sets the flag; every other value, negatives included, takes the default
        // branch.
        switch (mode) {
            case 0:
                cube.setHintMoves(turns, from, to, true);
                break;
            default:
                cube.setHintMoves(turns, from, to, false);
                break;
        }
        // Function1 needs an object result, so the Kotlin Unit singleton is returned.
        return Unit.INSTANCE;
    }
}
