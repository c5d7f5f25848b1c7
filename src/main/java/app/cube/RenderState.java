/*
 * Groups mutable fields shared by rendering and input handling: matrices, eye position, item
 * indices, a pixel buffer, scratch arrays and assorted counters and motion values. It holds no
 * logic, so callers own every update.
 */
package app.cube;

/**
 * Mutable render state.
 */
public final class RenderState {


    public final float[] modelMatrix = new float[16];
    public final float[] viewMatrix = new float[16];
    public final float[] eyePosition = new float[3];

    public float scaleFactor = 1f;

    // ---- Hover / picking state ----------------------------------------------
    public int hoverIndex = -1;
    /**
     * These index fields start at -1, meaning no item.
     */
    public int dragIndex = -1;
    public int pickedIndex = -1;


    /**
     * Starts empty; being non-final, it can be replaced by a buffer of the needed size.
     */
    public byte[] pixelData = new byte[0];

    // ---- Scratch arrays -----------------------------------------------------

    public final float[] vertexBuffer = new float[18];
    public final float[] normal = new float[3];
    public final float[] normalMatrix = new float[9];
    public int dimension = 3;
    public int frameCount;

    public int selectedIndex = -1;
    public int stride;

    public int width;

    public float angle;

    public float speed;

    public float zoom;

    public int lastY;
    public int lastX;
    public int frameIndex;

    public float dragDistance;

}
