/*
 * Status snapshot of the game that CubeController.fillStatus fills under its lock and the activity
 * and the menu listener read to update the HUD, the status line and the menu.
 */
package app.cube;

public final class PuzzleState {
    public int size;
    public int moveCount;
    public int phase;
    public boolean canUndo;
    public boolean canRedo;
    /** True while the cube is solved. */
    public boolean cubeSolved;
    /** The hinted move, or -1 when no hint is shown. */
    public int hintMove;
    public boolean solverBusy;
    public boolean solverFailed;
    /** True while solver or rewind moves are played back; progressDone of progressTotal. */
    public boolean solving;
    public int progressDone;
    public int progressTotal;
    public boolean inspecting;
    public boolean locked;
    /** Colour index of the hinted face, or -1 to show move notation. */
    public int hintFace;
    public int hintDirection;
}
