/*
 * Groups the fields that CubeController.updateAnimation copies for one frame and CubeRenderer
 * draws from: matrices, eye position, the turning layer, the hint, sticker and theme colours and
 * the version stamps that tell the renderer what to rebuild. It holds no logic, so callers own
 * every update.
 */
package app.cube;

/**
 * Mutable render state.
 */
public final class RenderState {


    public final float[] viewProjMatrix = new float[16];
    public final float[] modelMatrix = new float[16];
    public final float[] eyePosition = new float[3];

    public float aspect = 1f;

    // ---- Turning layer and hint ---------------------------------------------
    public int turnAxis = -1;
    /**
     * These fields start at -1, meaning no hint axis and no colours copied yet.
     */
    public int hintAxis = -1;
    public int colorsVersion = -1;


    /**
     * Starts empty; being non-final, it can be replaced by a buffer of the needed size.
     */
    public byte[] stickerColors = new byte[0];

    // ---- Theme colours ------------------------------------------------------

    public final float[] faceColors = new float[18];
    public final float[] bodyColor = new float[3];
    public final float[] backgroundColors = new float[9];
    public int cubeSize = 3;
    public int hintFirstLayer;

    public int generation = -1;
    public int paletteRevision;

    public int tiles;

    public float hintAmount;

    public float centerY;

    public float centerX;

    public int turnLastLayer;
    public int turnFirstLayer;
    public int hintLastLayer;

    public float turnAngle;

}
