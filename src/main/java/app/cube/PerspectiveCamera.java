/*
 * Builds the projection, view and combined matrices for a camera on the positive Z axis looking at
 * the origin. updateProjection reads the public size, padding and scale fields. It sets the camera
 * distance so the object fits the padded area, then shifts the projection so the object is centred
 * in that area rather than in the whole view. Callers set those fields first, then call
 * updateProjection and read mvpMatrix.
 */
package app.cube;

import android.opengl.Matrix;

public final class PerspectiveCamera {

    public int width = 1;
    public int height = 1;
    public float aspect = 1f;

    public float distance = 6f;
    public float scale = 1f;

    public float paddingLeft;
    public float paddingTop;
    public float paddingRight;
    public float paddingBottom;

    public float offsetX;
    public float offsetY;

    public final float[] projectionMatrix = new float[16];
    public final float[] viewMatrix = new float[16];
    public final float[] mvpMatrix = new float[16];

    // Tangent of half the 30° vertical field of view
    public final float fovTan = (float) Math.tan(Math.toRadians(15.0));

    /**
     * Recompute projection and MVP matrices.
     */
    public final void updateProjection() {
        aspect = (float) width / height;

        // Padding can shrink the usable area to no less than 30% of each dimension.
        float availableWidth = Math.max(width - paddingLeft - paddingRight, width * 0.3f);
        float availableHeight = Math.max(height - paddingTop - paddingBottom, height * 0.3f);

        // A half-extent of 1.55 units fills 94% of the smaller available side; e.g. a 1000x1000
        // view with no padding gives 1.55*1000/(1000*0.94*0.268), about 6.15.
        float requiredDistance =
                1.55f * height
                        / (Math.min(availableHeight, availableWidth) * 0.94f * fovTan);

        distance = requiredDistance / scale;
        // The clip planes sit 2.5 units either side of the origin, and near is clamped to 0.05 so
        // it stays positive when zoomed in close.
        float near = Math.max(0.05f, distance - 2.5f);
        float far = distance + 2.5f;

        Matrix.perspectiveM(projectionMatrix, 0, 30f, aspect, near, far);

        // This is the padded area's centre minus the view centre, in normalized units; e.g. width
        // 1000 with paddingLeft 200 gives (400+200-500)*2/1000 = 0.2. Y is negated because screen
        // rows grow downward.
        offsetX = ((availableWidth * 0.5f + paddingLeft - width * 0.5f) * 2f) / width;
        offsetY = -((availableHeight * 0.5f + paddingTop - height * 0.5f) * 2f) / height;
        // Entries 8 and 9 multiply z, so after the perspective divide every point moves by offsetX
        // and offsetY in device coordinates.
        projectionMatrix[8] -= offsetX;
        projectionMatrix[9] -= offsetY;

        Matrix.setIdentityM(viewMatrix, 0);
        Matrix.translateM(viewMatrix, 0, 0f, 0f, -distance);
        Matrix.multiplyMM(mvpMatrix, 0, projectionMatrix, 0, viewMatrix, 0);
    }
}
