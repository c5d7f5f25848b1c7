package app.cube2;

/** Move notation letters, indexed by axis (0 = x, 1 = y, 2 = z). */
public abstract class MoveNotation {

    /** Axis of each face. */
    public static final int[] axisIndex = {1, 0, 2, 1, 0, 2};

    /** Face letter at the positive end of each axis. */
    public static final char[] positiveFaces = {'R', 'U', 'F'};

    /** Face letter at the negative end of each axis. */
    public static final char[] negativeFaces = {'L', 'D', 'B'};

    /** Whole-cube rotation letter of each axis. */
    public static final char[] rotationLetters = {'x', 'y', 'z'};

    /** Middle-slice letter of each axis. */
    public static final char[] sliceLetters = {'M', 'E', 'S'};
}
