/*
 * Draws a cube puzzle each frame with OpenGL ES 3.0: a background gradient, a dark core box,
 * instanced rounded cubies and instanced stickers. onSurfaceCreated links the four shader
 * programs, looks up their uniform locations, and builds the fixed box and background geometry.
 * onSurfaceChanged passes the surface size to the controller's camera. onDrawFrame has the
 * controller advance its animation into the renderer's own RenderState under the controller lock.
 * It rebuilds the cubie and sticker meshes when the generation or size changes, and re-uploads
 * sticker colors when the colors or palette change. A turning layer is expressed as one rotation
 * plus an axis and a coordinate range: shaders rotate each instance whose center falls in that
 * range, and the core box is split so that its turning part uses the same rotation.
 */
package app.selberix.render;

import android.opengl.GLES20;
import android.opengl.GLES30;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;

import app.selberix.CubeView;

import app.cube.CubeController;
import app.cube.PerspectiveCamera;
import app.cube.RenderState;
import app.cube2.NxNCube;
import app.listeners.CollectionElementFormatter;
import app.util.IntMath;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Holds GL object names and uniform locations created in onSurfaceCreated, so every method that
 * calls GL must run on the renderer's GL thread after that callback.
 */
public final class CubeRenderer implements GLSurfaceView.Renderer {

    // Outward normal of each of the six faces.
    public static final float[] NORMALS = {0.0f, 1.0f, 0.0f, 1.0f, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f, 0.0f, -1.0f, 0.0f, -1.0f,
            0.0f, 0.0f, 0.0f, 0.0f, -1.0f};
    // In-face axis of each of the six faces.
    public static final float[] TANGENTS = {1.0f, 0.0f, 0.0f, 0.0f, 0.0f, -1.0f, 1.0f, 0.0f, 0.0f, 1.0f, 0.0f, 0.0f, 0.0f,
            0.0f, 1.0f, -1.0f, 0.0f, 0.0f};

    public final CubeController game;
    public final CollectionElementFormatter host;
    /**
     * Filled by game.updateAnimation under the controller's lock at the start of each frame, then
     * read by the rest of the frame without the lock.
     */
    public final RenderState state;
    /**
     * The five shared animation uniforms have separate locations in each program, so the cubie and
     * sticker programs each keep their own set.
     */
    public final UniformLocations cubieUniforms;
    public final UniformLocations stickerUniforms;
    /**
     * Program names stay 0 until onSurfaceCreated links them.
     */
    public int cubieProgram = 0;
    public int stickerProgram = 0;
    public int solidProgram = 0;
    public int backgroundProgram = 0;
    public int solidMvpLocation = 0;
    public int solidColorLocation = 0;
    public int bgTopLocation = 0;
    public int bgBottomLocation = 0;
    public int bgGlowLocation = 0;
    public int bgGlowPosLocation = 0;
    public int bgAspectLocation = 0;
    public int boxIndexCount = 0;
    /**
     * Slots: 0 for the rounded cubie mesh, 1 for the sticker mesh, 2 for the core box, 3 for the
     * background triangle.
     */
    public final int[] vertexArrays = new int[4];
    /**
     * Slots: 0 cubie vertices, 1 cubie indices, 2 cubie centers, 3 sticker shape vertices, 4
     * sticker indices, 5 per-sticker center/normal/tangent, 6 per-sticker colors, 7 and 8 box
     * vertices and indices, 9 background vertices.
     */
    public final int[] buffers = new int[10];
    public int faceIndexCount = 0;
    public int cubieColorLocation = 0;
    public int cubieEyeLocation = 0;
    public int stickerEyeLocation = 0;
    public int stickerInstanceCount = 0;
    /**
     * Key of the meshes now held in the buffers. Setting these to -1 forces a rebuild on the next
     * frame, because a size of -1 can never be drawn.
     */
    public int cachedGeneration = -1;
    public int cachedSize = -1;
    /**
     * Paint key (state.colorsVersion and state.paletteRevision) of the colors last uploaded;
     * cachedColorsVersion is reset to -1 after each mesh rebuild so the new, empty color buffer
     * gets filled.
     */
    public int cachedColorsVersion = -1;
    public int cachedPaletteRevision = -1;
    public int liftLocation = 0;
    public int hintAxisLocation = 0;
    public int hintRangeLocation = 0;
    public int hintAmountLocation = 0;
    public int faceInstanceCount = 0;
    public int stickerIndexCount = 0;
    /**
     * 3×3 turn rotation, read by GL in column-major order: the first three values given to
     * setRotation form its first column.
     */
    public final float[] rotation = new float[9];
    /**
     * The same rotation widened to 4×4, applied to the part of the core that turns.
     */
    public final float[] tiltMatrix = new float[16];
    /**
     * One-hot axis of the turning layer, or all zero when nothing turns.
     */
    public final float[] animAxis = new float[3];
    public final float[] hintAxis = new float[3];
    /**
     * Scratch matrices overwritten on every drawPiece call; they carry nothing from one call to
     * the next.
     */
    public final float[] modelMatrix = new float[16];
    public final float[] tiltModel = new float[16];
    public final float[] modelView = new float[16];
    public final float[] mvp = new float[16];
    public final float[] solidColor = new float[3];
    /**
     * Attachment list for glInvalidateFramebuffer at frame end; the value is the GL_DEPTH enum of
     * the default framebuffer.
     */
    public final int[] invalidateAttachments = {6145};
    /**
     * Six face colors as RGB bytes, three per face, indexed by face color number times three.
     */
    public final byte[] colorBytes = new byte[18];
    /**
     * Direct buffer of four bytes per sticker, replaced on every mesh rebuild. It is null until
     * the first rebuild, which blocks color uploads before then.
     */
    public ByteBuffer colorBuffer;

    /**
     * Only creates Java objects; all GL setup waits for onSurfaceCreated.
     */
    public CubeRenderer(CubeController game, CollectionElementFormatter host) {
        this.game = game;
        this.host = host;
        this.state = new RenderState();
        this.cubieUniforms = new UniformLocations();
        this.stickerUniforms = new UniformLocations();
    }

    /**
     * The cubie and sticker vertex shaders declare these five uniforms under the same names, so
     * one helper fills either set. A name the linker drops yields -1, and GL ignores uniform calls
     * at that location.
     */
    public static void bindUniformLocations(int program, UniformLocations uniformLocations) {
        uniformLocations.viewProj = GLES20.glGetUniformLocation(program, "uViewProj");
        uniformLocations.model = GLES20.glGetUniformLocation(program, "uModel");
        uniformLocations.animRot = GLES20.glGetUniformLocation(program, "uAnimRot");
        uniformLocations.animAxis = GLES20.glGetUniformLocation(program, "uAnimAxis");
        uniformLocations.animRange = GLES20.glGetUniformLocation(program, "uAnimRange");
    }

    /**
     * Draws the unit box of vertex array 2, stretched to span ±scale on each axis around (x, y,
     * z). The state's modelMatrix serves as the model transform and its viewProjMatrix as
     * view-projection, the same pairing applyUniforms sends to uModel and uViewProj. The solid
     * program and vertex array 2 must already be bound.
     */
    public final void drawPiece(RenderState renderState, float x, float y, float z, float scaleX, float scaleY, float scaleZ, boolean tilted) {
        float[] model = renderState.modelMatrix;
        float[] local = this.modelMatrix;
        // local = T·S, so box vertices are scaled first and then moved.
        Matrix.setIdentityM(local, 0);
        Matrix.translateM(local, 0, x, y, z);
        Matrix.scaleM(local, 0, scaleX, scaleY, scaleZ);
        float[] modelView = this.modelView;
        // With tilt, the placed piece is rotated about the cube center, which matches the shaders:
        // they rotate a turning instance's cube-space position before applying uModel.
        if (tilted) {
            float[] tiltModel = this.tiltModel;
            Matrix.multiplyMM(tiltModel, 0, this.tiltMatrix, 0, local, 0);
            Matrix.multiplyMM(modelView, 0, model, 0, tiltModel, 0);
        } else {
            Matrix.multiplyMM(modelView, 0, model, 0, local, 0);
        }
        float[] viewProj = renderState.viewProjMatrix;
        float[] mvp = this.mvp;
        Matrix.multiplyMM(mvp, 0, viewProj, 0, modelView, 0);
        GLES20.glUniformMatrix4fv(this.solidMvpLocation, 1, false, mvp, 0);
        GLES20.glDrawElements(GL10.GL_TRIANGLES, this.boxIndexCount, GL10.GL_UNSIGNED_SHORT, 0);
    }

    /**
     * Draws the core between from and to along one axis (0 is x, 1 is y, any other value is z), at
     * full thickness across the other two. For example, with size 3 (half 1.5), from -1.5 to 0.5
     * gives start -1.41, end 0.496, center about -0.457 and extent about 0.953.
     */
    public final void drawSegment(RenderState renderState, int axis, float from, float to, float half, float thickness, boolean tilted) {
        // Leave a wider gap at the outer ends of the cube than between layers.
        float start = from + (from <= -half + 0.001f ? 0.09f : 0.004f);
        // The 0.001 tolerance catches float error when a bound equals ±half. Inner bounds shrink
        // by only 0.004, leaving a thin seam between the resting and turning parts.
        float end = to - (to >= half - 0.001f ? 0.09f : 0.004f);
        float center = (start + end) * 0.5f;
        float extent = (end - start) * 0.5f;
        if (axis != 0) {
            if (axis != 1) {
                drawPiece(renderState, 0.0f, 0.0f, center, thickness, thickness, extent, tilted);
                return;
            } else {
                drawPiece(renderState, 0.0f, center, 0.0f, thickness, extent, thickness, tilted);
                return;
            }
        }
        drawPiece(renderState, center, 0.0f, 0.0f, extent, thickness, thickness, tilted);
    }

    /**
     * Stores the nine values in argument order. Because glUniformMatrix3fv is called with
     * transpose false, m00, m01 and m02 become the first column.
     */
    public final void setRotation(float m00, float m01, float m02, float m10, float m11, float m12, float m20, float m21, float m22) {
        float[] matrix = this.rotation;
        matrix[0] = m00;
        matrix[1] = m01;
        matrix[2] = m02;
        matrix[3] = m10;
        matrix[4] = m11;
        matrix[5] = m12;
        matrix[6] = m20;
        matrix[7] = m21;
        matrix[8] = m22;
    }

    /**
     * Sets uniforms of whichever program is current, so it must follow glUseProgram for the
     * program these locations came from. Each instance center's coordinate along animAxis is
     * tested strictly against rangeStart and rangeEnd.
     */
    public final void applyUniforms(UniformLocations uniformLocations, RenderState renderState, float rangeStart, float rangeEnd) {
        GLES20.glUniformMatrix4fv(uniformLocations.viewProj, 1, false, renderState.viewProjMatrix, 0);
        GLES20.glUniformMatrix4fv(uniformLocations.model, 1, false, renderState.modelMatrix, 0);
        GLES20.glUniformMatrix3fv(uniformLocations.animRot, 1, false, this.rotation, 0);
        GLES20.glUniform3fv(uniformLocations.animAxis, 1, this.animAxis, 0);
        GLES20.glUniform2f(uniformLocations.animRange, rangeStart, rangeEnd);
    }

    @Override
    public final void onDrawFrame(GL10 gl) {
        boolean animating;
        // The controller writes into this renderer's state under its lock; the rest of the frame
        // reads only that copy.
        synchronized (this.game.lock) {
            animating = this.game.updateAnimation(System.nanoTime(), this.state);
        }
        RenderState state = this.state;
        int generation = state.generation;
        // Rebuild the meshes whenever the puzzle or its size changes.
        if (generation != this.cachedGeneration || state.cubeSize != this.cachedSize) {
            int size = state.cubeSize;
            int[] vertexArrays = this.vertexArrays;
            int[] buffers = this.buffers;
            // Larger cubes get a coarser rounded mesh and sticker ring. Size 3 gives 5 bevel steps
            // and 6 ring segments, size 7 gives 3 and 4, and size 13 or more gives 1 and 2.
            int bevelSteps = size <= 3 ? 5 : size <= 5 ? 4 : size <= 8 ? 3 : size <= 12 ? 2 : 1;
            int ringSegments = size <= 5 ? 6 : size <= 10 ? 4 : 2;
            int last = size - 1;
            float offset = last * 0.5f;
            // A state.tiles of 0 selects the smaller corner radius and the larger sticker ring.
            boolean thin = state.tiles == 0;
            float radius = thin ? 0.045f : 0.075f;
            // Each face row has 2·bevelSteps + 1 cells: bevelSteps on each rounded edge plus one
            // flat middle cell. Size 3 gives 11 cells and 12 grid points.
            int cells = bevelSteps * 2 + 1;
            int gridSize = cells + 1;
            // Grid coordinates along one face axis, bent around the rounded edges.
            float[] grid = new float[gridSize];
            float inner;
            float innerMin;
            int step = 0;
            // Each step fills one mirrored pair around the middle. Step 0 gives ±inner because tan
            // 0 is 0; step bevelSteps gives ±(inner + radius) = ±0.485 because tan of a quarter pi
            // is 1. After the rounding below, the tan spacing puts the corner points at equal
            // angles.
            while (true) {
                // The bend starts at inner = 0.485 - radius, which is 0.44 for thin and 0.41
                // otherwise.
                inner = 0.485f - radius;
                innerMin = -inner;
                double angle = (float) (step * 0.7853981633974483d / bevelSteps);
                grid[bevelSteps - step] = innerMin - ((float) Math.tan(angle)) * radius;
                grid[bevelSteps + 1 + step] = ((float) Math.tan(angle)) * radius + inner;
                if (step == bevelSteps) {
                    break;
                }
                step++;
            }
            // For size 3 this gives 12·6·12 = 864 vertices and 11·6·11 = 726 quads, or 4356
            // indices. Even the largest case fits in 16-bit indices.
            int vertexCount = gridSize * 6 * gridSize;
            float[] vertices = new float[vertexCount * 6];
            int quadCount = cells * 6 * cells;
            int indexCount = quadCount * 6;
            short[] indices = new short[indexCount];
            int vertexPos = 0;
            int indexPos = 0;
            for (int face = 0; face < 6; face++) {
                int faceBase = face * gridSize * gridSize;
                for (int row = 0; row < gridSize; row++) {
                    for (int col = 0; col < gridSize; col++) {
                        float u = grid[col];
                        float v = grid[row];
                        float[] faceNormals = GlUtil.planeVerticesXy;
                        float[] faceU = GlUtil.planeVerticesYz;
                        float[] faceV = GlUtil.planeVerticesZx;
                        int base = face * 3;
                        // Point on the flat face plane at 0.485 along the face normal, built from
                        // the face's normal, u and v axes in GlUtil's tables (three floats per
                        // face).
                        float px = faceV[base] * v + (faceU[base] * u + faceNormals[base] * 0.485f);
                        float py = faceV[base + 1] * v + (faceU[base + 1] * u + faceNormals[base + 1] * 0.485f);
                        float pz = faceV[base + 2] * v + (faceU[base + 2] * u + faceNormals[base + 2] * 0.485f);
                        // Clamping to the inner box and pushing back out by radius along the
                        // offset turns the flat face into a rounded box, and that offset direction
                        // becomes the normal. The offset is never zero, because the normal
                        // component 0.485 always exceeds inner.
                        float cx = IntMath.clamp(px, innerMin, inner);
                        float cy = IntMath.clamp(py, innerMin, inner);
                        float cz = IntMath.clamp(pz, innerMin, inner);
                        float dx = px - cx;
                        float dy = py - cy;
                        float dz = pz - cz;
                        float length = (float) Math.sqrt(dz * dz + (dy * dy + dx * dx));
                        float nx = dx / length;
                        float ny = dy / length;
                        float nz = dz / length;
                        // Six floats per vertex: position, then unit normal.
                        vertices[vertexPos] = nx * radius + cx;
                        vertices[vertexPos + 1] = ny * radius + cy;
                        vertices[vertexPos + 2] = nz * radius + cz;
                        vertices[vertexPos + 3] = nx;
                        vertices[vertexPos + 4] = ny;
                        vertices[vertexPos + 5] = nz;
                        vertexPos += 6;
                    }
                }
                for (int row = 0; row < cells; row++) {
                    for (int col = 0; col < cells; col++) {
                        // Two triangles per quad: topLeft, topLeft+1, bottomLeft+1 and topLeft,
                        // bottomLeft+1, bottomLeft. faceBase keeps each face's indices inside its
                        // own vertex block.
                        int topLeft = row * gridSize + faceBase + col;
                        int bottomLeft = topLeft + gridSize;
                        indices[indexPos] = (short) topLeft;
                        indices[indexPos + 1] = (short) (topLeft + 1);
                        indices[indexPos + 2] = (short) (bottomLeft + 1);
                        indices[indexPos + 3] = (short) topLeft;
                        indices[indexPos + 4] = (short) (bottomLeft + 1);
                        indices[indexPos + 5] = (short) bottomLeft;
                        indexPos += 6;
                    }
                }
            }
            // Only the cubies on the surface are drawn.
            float[] centers = new float[size * size * size * 3];
            // The count is size³ − (size−2)³ for size ≥ 2, so 26 for size 3; size 1 gives one
            // cubie. Subtracting offset centers the cube on the origin, so size 3 gives
            // coordinates -1, 0 and 1.
            int cubieCount = 0;
            for (int x = 0; x < size; x++) {
                for (int y = 0; y < size; y++) {
                    for (int z = 0; z < size; z++) {
                        if (x == 0 || y == 0 || z == 0 || x == last || y == last || z == last) {
                            int base = cubieCount * 3;
                            centers[base] = x - offset;
                            centers[base + 1] = y - offset;
                            centers[base + 2] = z - offset;
                            cubieCount++;
                        }
                    }
                }
            }
            // Vertex array 0 gets positions at attribute 0 and normals at attribute 1, with a
            // 24-byte stride, matching aPos and aNor.
            GLES30.glBindVertexArray(vertexArrays[0]);
            GLES20.glBindBuffer(34962, buffers[0]);
            GLES20.glBufferData(34962, vertexCount * 24, GlUtil.toFloatBuffer(vertices), 35044);
            GLES20.glEnableVertexAttribArray(0);
            GLES20.glVertexAttribPointer(0, 3, 5126, false, 24, 0);
            GLES20.glEnableVertexAttribArray(1);
            GLES20.glVertexAttribPointer(1, 3, 5126, false, 24, 12);
            GLES20.glBindBuffer(34962, buffers[2]);
            // Only the filled part of centers is uploaded. Attribute 2 has divisor 1, so it
            // advances once per instance and each instance draws the whole mesh at one cubie
            // center.
            GLES20.glBufferData(34962, cubieCount * 12, GlUtil.toFloatBuffer(Arrays.copyOf(centers, cubieCount * 3)), 35044);
            GLES20.glEnableVertexAttribArray(2);
            GLES20.glVertexAttribPointer(2, 3, 5126, false, 12, 0);
            GLES30.glVertexAttribDivisor(2, 1);
            GLES20.glBindBuffer(34963, buffers[1]);
            // quadCount·12 bytes equals indexCount shorts of 2 bytes each.
            GLES20.glBufferData(34963, quadCount * 12, GlUtil.toShortBuffer(indices), 35044);
            this.faceIndexCount = indexCount;
            this.faceInstanceCount = cubieCount;
            Mesh mesh;
            // The ring size depends on thin. Its vertices are 2D offsets, two floats each, that
            // the sticker shader lays along the face tangent and its cross with the normal.
            if (thin) {
                mesh = GlUtil.createRingMesh(0.438f, 0.07f, ringSegments);
            } else {
                mesh = GlUtil.createRingMesh(0.405f, 0.085f, ringSegments);
            }
            short[] meshIndices = mesh.indices;
            // A fresh NxNCube of this size supplies only sticker positions. A sticker's face is
            // its index divided by faceArea, so stickers are taken as numbered face by face.
            NxNCube cube = new NxNCube(size);
            int stickerCount = cube.stickerCount;
            // Nine floats per sticker (center, face normal, face tangent), giving a 36-byte
            // stride.
            float[] stickerData = new float[stickerCount * 9];
            for (int sticker = 0; sticker < stickerCount; sticker++) {
                int face = sticker / cube.faceArea;
                int base = sticker * 9;
                stickerData[base] = cube.xs[sticker] - offset;
                stickerData[base + 1] = cube.ys[sticker] - offset;
                stickerData[base + 2] = cube.zs[sticker] - offset;
                for (int k = 0; k < 3; k++) {
                    int axisIndex = face * 3 + k;
                    stickerData[base + 3 + k] = NORMALS[axisIndex];
                    stickerData[base + 6 + k] = TANGENTS[axisIndex];
                }
            }
            // In vertex array 1, shape offsets at attribute 0 vary per vertex. Center, normal and
            // tangent (attributes 1, 3, 4) and color (attribute 2) have divisor 1, so each
            // instance is one sticker.
            GLES30.glBindVertexArray(vertexArrays[1]);
            GLES20.glBindBuffer(34962, buffers[3]);
            float[] meshVertices = mesh.vertices;
            GLES20.glBufferData(34962, meshVertices.length * 4, GlUtil.toFloatBuffer(meshVertices), 35044);
            GLES20.glEnableVertexAttribArray(0);
            GLES20.glVertexAttribPointer(0, 2, 5126, false, 8, 0);
            GLES20.glBindBuffer(34962, buffers[5]);
            GLES20.glBufferData(34962, stickerCount * 36, GlUtil.toFloatBuffer(stickerData), 35044);
            GLES20.glEnableVertexAttribArray(1);
            GLES20.glVertexAttribPointer(1, 3, 5126, false, 36, 0);
            GLES30.glVertexAttribDivisor(1, 1);
            GLES20.glEnableVertexAttribArray(3);
            GLES20.glVertexAttribPointer(3, 3, 5126, false, 36, 12);
            GLES30.glVertexAttribDivisor(3, 1);
            GLES20.glEnableVertexAttribArray(4);
            GLES20.glVertexAttribPointer(4, 3, 5126, false, 36, 24);
            GLES30.glVertexAttribDivisor(4, 1);
            // Four unsigned normalized bytes per sticker. The buffer is only sized here and filled
            // by the color step below; it uses dynamic usage because it is rewritten whenever
            // colors change.
            int colorSize = stickerCount * 4;
            ByteBuffer order = ByteBuffer.allocateDirect(colorSize).order(ByteOrder.nativeOrder());
            this.colorBuffer = order;
            GLES20.glBindBuffer(34962, buffers[6]);
            GLES20.glBufferData(34962, colorSize, order, 35048);
            GLES20.glEnableVertexAttribArray(2);
            GLES20.glVertexAttribPointer(2, 4, 5121, true, 4, 0);
            GLES30.glVertexAttribDivisor(2, 1);
            GLES20.glBindBuffer(34963, buffers[4]);
            GLES20.glBufferData(34963, meshIndices.length * 2, GlUtil.toShortBuffer(meshIndices), 35044);
            this.stickerIndexCount = meshIndices.length;
            this.stickerInstanceCount = stickerCount;
            GLES30.glBindVertexArray(0);
            this.cachedGeneration = generation;
            this.cachedSize = size;
            // Forces the color upload on this same frame, because the new color buffer holds no
            // colors yet.
            this.cachedColorsVersion = -1;
        }
        if (state.colorsVersion != this.cachedColorsVersion || state.paletteRevision != this.cachedPaletteRevision) {
            byte[] colorBytes = this.colorBytes;
            ByteBuffer colorBuffer = this.colorBuffer;
            if (colorBuffer != null) {
                int stickerCount = this.stickerInstanceCount;
                // Skips the upload while stickerColors lacks one entry per sticker. The cached
                // versions are then left unchanged, so the upload is tried again next frame.
                if (state.stickerColors.length == stickerCount) {
                    // Converts the six face colors from 0..1 floats to rounded bytes: 1.0 becomes
                    // 255 and 0.5 becomes 128. The byte cast keeps the low eight bits, which GL
                    // reads back as unsigned.
                    for (int face = 0; face < 6; face++) {
                        int base = face * 3;
                        float[] colors = state.faceColors;
                        colorBytes[base] = (byte) (int) (colors[base] * 255.0f + 0.5f);
                        colorBytes[base + 1] = (byte) (int) (colors[base + 1] * 255.0f + 0.5f);
                        colorBytes[base + 2] = (byte) (int) (colors[base + 2] * 255.0f + 0.5f);
                    }
                    // stickerColors holds one face color number per sticker, and it must lie in
                    // 0..5 to index colorBytes. The fourth byte of each entry is never written; the
                    // shaders use only rgb.
                    for (int sticker = 0; sticker < stickerCount; sticker++) {
                        int colorIndex = state.stickerColors[sticker] * 3;
                        int position = sticker * 4;
                        colorBuffer.put(position, colorBytes[colorIndex]);
                        colorBuffer.put(position + 1, colorBytes[colorIndex + 1]);
                        colorBuffer.put(position + 2, colorBytes[colorIndex + 2]);
                    }
                    ((Buffer) colorBuffer).position(0);
                    GLES20.glBindBuffer(34962, this.buffers[6]);
                    GLES20.glBufferSubData(34962, 0, stickerCount * 4, colorBuffer);
                    this.cachedColorsVersion = state.colorsVersion;
                    this.cachedPaletteRevision = state.paletteRevision;
                }
            }
        }
        // Clears color and depth, then draws the background with depth test, depth writes and
        // culling off, so it can never hide the cube drawn afterwards.
        GLES20.glClear(16640);
        GLES20.glDisable(2929);
        GLES20.glDepthMask(false);
        GLES20.glDisable(2884);
        GLES20.glUseProgram(this.backgroundProgram);
        // state.backgroundColors holds three RGB colors here: top, bottom and glow, at offsets 0, 3
        // and 6.
        GLES20.glUniform3fv(this.bgTopLocation, 1, state.backgroundColors, 0);
        GLES20.glUniform3fv(this.bgBottomLocation, 1, state.backgroundColors, 3);
        GLES20.glUniform3fv(this.bgGlowLocation, 1, state.backgroundColors, 6);
        // Maps centerX and centerY from -1..1 onto the 0..1 coordinates the background shader uses
        // for the glow center, so 0 puts the glow in the middle.
        GLES20.glUniform2f(this.bgGlowPosLocation, (state.centerX * 0.5f) + 0.5f, (state.centerY * 0.5f) + 0.5f);
        GLES20.glUniform1f(this.bgAspectLocation, state.aspect);
        GLES30.glBindVertexArray(this.vertexArrays[3]);
        // One triangle with corners (-1,-1), (3,-1) and (-1,3) covers the whole clip square.
        GLES20.glDrawArrays(4, 0, 3);
        GLES20.glEnable(2929);
        GLES20.glDepthMask(true);
        GLES20.glEnable(2884);
        int size = state.cubeSize;
        float half = size * 0.5f;
        float offset = (size - 1) * 0.5f;
        float[] tilt = this.tiltMatrix;
        // turnAngle is the turn angle in radians.
        float cos = (float) Math.cos(state.turnAngle);
        float sin = (float) Math.sin(state.turnAngle);
        float[] animAxis = this.animAxis;
        animAxis[0] = 0.0f;
        animAxis[1] = 0.0f;
        animAxis[2] = 0.0f;
        // turnAxis values 0, 1 and 2 pick x, y or z as the turning axis. Any other value leaves
        // the identity and a zero animAxis, so no instance counts as turning.
        int axis = state.turnAxis;
        if (axis == 0) {
            // Read column by column, each matrix rotates counter-clockwise by the angle about its
            // axis. For axis 0, the columns are (1,0,0), (0,cos,sin) and (0,−sin,cos).
            setRotation(1.0f, 0.0f, 0.0f, 0.0f, cos, sin, 0.0f, -sin, cos);
        } else if (axis == 1) {
            setRotation(cos, 0.0f, -sin, 0.0f, 1.0f, 0.0f, sin, 0.0f, cos);
        } else if (axis != 2) {
            setRotation(1.0f, 0.0f, 0.0f, 0.0f, 1.0f, 0.0f, 0.0f, 0.0f, 1.0f);
        } else {
            setRotation(cos, sin, 0.0f, -sin, cos, 0.0f, 0.0f, 0.0f, 1.0f);
        }
        if (axis >= 0) {
            animAxis[axis] = 1.0f;
        }
        // Both arrays are column-major, so copying element (row, col) of the 3×3 into (row, col)
        // of the 4×4 gives the same rotation with zero translation.
        Matrix.setIdentityM(tilt, 0);
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 3; col++) {
                tilt[(row * 4) + col] = this.rotation[(row * 3) + col];
            }
        }
        // An empty range (start > end) when no layer is turning.
        float rangeStart = axis >= 0 ? state.turnFirstLayer - offset - 0.5f : 1.0f;
        // Layers turnFirstLayer..turnLastLayer have centers from turnFirstLayer − offset to
        // turnLastLayer − offset, and the half-unit margins let the strict test select exactly
        // those layers. For size 3 turning only layer 2, the range is 0.5..1.5, which holds center
        // 1 alone.
        float rangeEnd = axis >= 0 ? state.turnLastLayer - offset + 0.5f : -1.0f;
        GLES20.glUseProgram(this.solidProgram);
        float[] solidColor = this.solidColor;
        float[] cubeColor = state.bodyColor;
        // The core uses the cube body color darkened to 45%.
        solidColor[0] = cubeColor[0] * 0.45f;
        solidColor[1] = cubeColor[1] * 0.45f;
        solidColor[2] = cubeColor[2] * 0.45f;
        GLES20.glUniform3fv(this.solidColorLocation, 1, solidColor, 0);
        GLES30.glBindVertexArray(this.vertexArrays[2]);
        // The core's half-size sits 0.09 inside the cube surface, so size 3 gives 1.41.
        float thickness = half - 0.09f;
        // Turning the whole cube (layers 0 through cubeSize−1) needs no split, so it falls to the
        // else branch as one tilted box.
        if (axis >= 0 && (state.turnFirstLayer != 0 || state.turnLastLayer != state.cubeSize - 1)) {
            // Split the core into the resting parts and the turning slab.
            float turnStart = state.turnFirstLayer - half;
            float turnEnd = (state.turnLastLayer + 1) - half;
            // Resting parts before and after the slab are drawn only when they exist. Size 3
            // turning layer 2 draws -1.5..0.5 at rest and 0.5..1.5 turning, with nothing after it.
            if (state.turnFirstLayer > 0) {
                drawSegment(state, axis, -half, turnStart, half, thickness, false);
            }
            drawSegment(state, axis, turnStart, turnEnd, half, thickness, true);
            if (state.turnLastLayer < state.cubeSize - 1) {
                drawSegment(state, axis, turnEnd, half, half, thickness, false);
            }
        } else {
            // With no turn this draws one untilted box; a whole-cube turn draws one tilted box.
            drawPiece(state, 0.0f, 0.0f, 0.0f, thickness, thickness, thickness, axis >= 0);
        }
        // Draws all surface cubies in one instanced call; the shader rotates those whose center
        // lies in the turn range.
        GLES20.glUseProgram(this.cubieProgram);
        applyUniforms(this.cubieUniforms, state, rangeStart, rangeEnd);
        GLES20.glUniform3fv(this.cubieColorLocation, 1, state.bodyColor, 0);
        GLES20.glUniform3fv(this.cubieEyeLocation, 1, state.eyePosition, 0);
        GLES30.glBindVertexArray(this.vertexArrays[0]);
        GLES30.glDrawElementsInstanced(4, this.faceIndexCount, 5123, 0, this.faceInstanceCount);
        // Polygon offset pulls sticker depth toward the viewer. Together with uLift 0.489, just
        // outside the cubie surface at 0.485, this lets stickers pass the depth test over the
        // cubie faces behind them.
        GLES20.glEnable(32823);
        GLES20.glPolygonOffset(-1.0f, -2.0f);
        GLES20.glUseProgram(this.stickerProgram);
        applyUniforms(this.stickerUniforms, state, rangeStart, rangeEnd);
        GLES20.glUniform3fv(this.stickerEyeLocation, 1, state.eyePosition, 0);
        GLES20.glUniform1f(this.liftLocation, 0.48900002f);
        // A hintAxis of 0..2 selects a hint axis. hintFirstLayer..hintLastLayer gives the hinted
        // layers by the same half-unit rule as the turn range, and hintAmount scales how strongly
        // the hint dims or brightens colors.
        int hintAxisIndex = state.hintAxis;
        if (hintAxisIndex >= 0) {
            float[] hintAxis = this.hintAxis;
            hintAxis[0] = 0.0f;
            hintAxis[1] = 0.0f;
            hintAxis[2] = 0.0f;
            hintAxis[hintAxisIndex] = 1.0f;
            GLES20.glUniform3fv(this.hintAxisLocation, 1, hintAxis, 0);
            GLES20.glUniform2f(this.hintRangeLocation, state.hintFirstLayer - offset - 0.5f, state.hintLastLayer - offset + 0.5f);
            GLES20.glUniform1f(this.hintAmountLocation, state.hintAmount);
        } else {
            // An empty range and an amount of 0 make the sticker shader keep each color unchanged.
            GLES20.glUniform3f(this.hintAxisLocation, 0.0f, 0.0f, 0.0f);
            GLES20.glUniform2f(this.hintRangeLocation, 1.0f, -1.0f);
            GLES20.glUniform1f(this.hintAmountLocation, 0.0f);
        }
        GLES30.glBindVertexArray(this.vertexArrays[1]);
        GLES30.glDrawElementsInstanced(4, this.stickerIndexCount, 5123, 0, this.stickerInstanceCount);
        GLES20.glDisable(32823);
        GLES30.glBindVertexArray(0);
        // Depth contents are not needed once the frame is drawn, so they are discarded rather than
        // kept.
        GLES30.glInvalidateFramebuffer(36160, 1, this.invalidateAttachments, 0);
        // While an animation runs, asks the view for another frame; the host's view is cast to
        // CubeView for this.
        if (animating) {
            GLSurfaceView view = (CubeView) this.host.collection;
            view.requestRender();
        }
    }

    @Override
    public final void onSurfaceChanged(GL10 gl, int width, int height) {
        GLES20.glViewport(0, 0, width, height);
        // Clamps each side to at least 1 before the camera recomputes its projection. It holds the
        // same lock that onDrawFrame holds while calling updateAnimation.
        synchronized (this.game.lock) {
            PerspectiveCamera perspectiveCamera = this.game.camera;
            perspectiveCamera.width = Math.max(1, width);
            perspectiveCamera.height = Math.max(1, height);
            this.game.camera.updateProjection();
        }
    }

    @Override
    public final void onSurfaceCreated(GL10 gl, EGLConfig config) {
        // The cubie vertex shader offsets each mesh vertex by its instance center and rotates
        // position and normal by uAnimRot when the center lies in the slab. The fragment shader
        // lights the result with fixed key and fill directions plus specular and rim terms.
        String cubieVertexShader = "#version 300 es\nlayout(location = 0) in vec3 aPos;\nlayout(location = 1) in vec3 aNor;\nlayout(location = 2) in vec3 aCenter;\n\nuniform mat4 uViewProj;\nuniform mat4 uModel;\nuniform mat3 uAnimRot;\nuniform vec3 uAnimAxis;\nuniform vec2 uAnimRange;\nbool inSlab(vec3 c) {\n    float d = dot(c, uAnimAxis);\n    return d > uAnimRange.x && d < uAnimRange.y;\n}\n\nout vec3 vNor;\nout vec3 vPos;\nvoid main() {\n    vec3 p = aPos + aCenter;\n    vec3 n = aNor;\n    if (inSlab(aCenter)) {\n        p = uAnimRot * p;\n        n = uAnimRot * n;\n    }\n    vec4 w = uModel * vec4(p, 1.0);\n    vPos = w.xyz;\n    vNor = mat3(uModel) * n;\n    gl_Position = uViewProj * w;\n}\n";
        String cubieFragmentShader = "#version 300 es\nprecision mediump float;\n\nconst vec3 KEY = vec3(-0.4082, 0.8165, 0.4082);\nconst vec3 FILL = vec3(0.6963, -0.1393, 0.7041);\nuniform vec3 uEye;\n\nuniform vec3 uColor;\nin vec3 vNor;\nin vec3 vPos;\nout vec4 oColor;\nvoid main() {\n    vec3 n = normalize(vNor);\n    vec3 v = normalize(uEye - vPos);\n    float key = max(dot(n, KEY), 0.0);\n    float fill = max(dot(n, FILL), 0.0);\n    float hemi = 0.5 + 0.5 * n.y;\n    vec3 h = normalize(KEY + v);\n    float spec = pow(max(dot(n, h), 0.0), 40.0);\n    float rim = 1.0 - max(dot(n, v), 0.0);\n    rim *= rim * rim;\n    vec3 c = uColor * (0.32 + 0.16 * hemi + 0.52 * key + 0.20 * fill)\n           + vec3(0.30) * spec + vec3(0.05) * rim;\n    oColor = vec4(c, 1.0);\n}\n";
        this.cubieProgram = GlUtil.linkProgram(cubieVertexShader, cubieFragmentShader);
        // The sticker shape is built from the ring's 2D offsets along the tangent and
        // normal×tangent, lifted by uLift along the normal. The slab test uses the cubie center,
        // so a sticker turns with its cubie.
        this.stickerProgram = GlUtil.linkProgram("#version 300 es\nlayout(location = 0) in vec2 aQuad;\nlayout(location = 1) in vec3 aCenter;   // cubie center (cube units)\nlayout(location = 2) in vec4 aColor;    // sticker RGB, normalized bytes\nlayout(location = 3) in vec3 aNormal;   // outward face normal\nlayout(location = 4) in vec3 aTangent;  // in-face axis; bitangent = normal x tangent\n\nuniform mat4 uViewProj;\nuniform mat4 uModel;\nuniform mat3 uAnimRot;\nuniform vec3 uAnimAxis;\nuniform vec2 uAnimRange;\nbool inSlab(vec3 c) {\n    float d = dot(c, uAnimAxis);\n    return d > uAnimRange.x && d < uAnimRange.y;\n}\n\nuniform float uLift;\nuniform vec3 uHintAxis;\nuniform vec2 uHintRange;\nuniform float uHintAmount;\nout vec3 vNor;\nout vec3 vPos;\nout vec3 vCol;\nvoid main() {\n    vec3 c = aCenter;\n    vec3 n = aNormal;\n    vec3 p = c + n * uLift + aTangent * aQuad.x + cross(n, aTangent) * aQuad.y;\n    if (inSlab(c)) {\n        p = uAnimRot * p;\n        n = uAnimRot * n;\n    }\n    vec4 w = uModel * vec4(p, 1.0);\n    vPos = w.xyz;\n    vNor = mat3(uModel) * n;\n    vec3 col = aColor.rgb;\n    float hd = dot(c, uHintAxis);\n    bool hinted = hd > uHintRange.x && hd < uHintRange.y;\n    // Dim everything outside the hinted layer and lift the hinted stickers slightly.\n    vCol = hinted ? mix(col, vec3(1.0), 0.12 * uHintAmount) : col * (1.0 - 0.55 * uHintAmount);\n    gl_Position = uViewProj * w;\n}\n", "#version 300 es\nprecision mediump float;\n\nconst vec3 KEY = vec3(-0.4082, 0.8165, 0.4082);\nconst vec3 FILL = vec3(0.6963, -0.1393, 0.7041);\nuniform vec3 uEye;\n\nin vec3 vNor;\nin vec3 vPos;\nin vec3 vCol;\nout vec4 oColor;\nvoid main() {\n    vec3 n = normalize(vNor);\n    vec3 v = normalize(uEye - vPos);\n    float key = max(dot(n, KEY), 0.0);\n    float fill = max(dot(n, FILL), 0.0);\n    vec3 h = normalize(KEY + v);\n    float spec = pow(max(dot(n, h), 0.0), 72.0);\n    vec3 c = vCol * (0.50 + 0.42 * key + 0.16 * fill) + vec3(0.28) * spec;\n    oColor = vec4(c, 1.0);\n}\n");
        this.solidProgram = GlUtil.linkProgram("#version 300 es\nlayout(location = 0) in vec3 aPos;\nuniform mat4 uMvp;\nvoid main() {\n    gl_Position = uMvp * vec4(aPos, 1.0);\n}\n", "#version 300 es\nprecision mediump float;\nuniform vec3 uColor;\nout vec4 oColor;\nvoid main() {\n    oColor = vec4(uColor, 1.0);\n}\n");
        // Full-screen gradient with a soft glow and dithering noise; as its own comment states,
        // flat colors skip the noise.
        this.backgroundProgram = GlUtil.linkProgram("#version 300 es\nlayout(location = 0) in vec2 aPos;\nout vec2 vUv;\nvoid main() {\n    vUv = aPos * 0.5 + 0.5;\n    gl_Position = vec4(aPos, 0.0, 1.0);\n}\n", "#version 300 es\nprecision highp float;\nuniform vec3 uTop;\nuniform vec3 uBottom;\nuniform vec3 uGlow;\nuniform vec2 uGlowPos;\nuniform float uAspect;\nin vec2 vUv;\nout vec4 oColor;\nvoid main() {\n    vec3 c = mix(uBottom, uTop, vUv.y);\n    vec2 d = (vUv - uGlowPos) * vec2(uAspect, 1.0);\n    c += uGlow * (1.0 - smoothstep(0.0, 0.85, length(d)));\n    // Interleaved gradient noise dithering removes banding in the dark gradient. Flat backgrounds\n    // skip it so every pixel stays exactly pure black (OLED) or pure white (e-ink).\n    float ramp = step(0.0001, dot(abs(uTop - uBottom) + uGlow, vec3(1.0)));\n    float noise = fract(52.9829189 * fract(dot(gl_FragCoord.xy, vec2(0.06711056, 0.00583715))));\n    c += ramp * (noise - 0.5) / 255.0;\n    oColor = vec4(c, 1.0);\n}\n");
        bindUniformLocations(this.cubieProgram, this.cubieUniforms);
        bindUniformLocations(this.stickerProgram, this.stickerUniforms);
        this.cubieColorLocation = GLES20.glGetUniformLocation(this.cubieProgram, "uColor");
        this.cubieEyeLocation = GLES20.glGetUniformLocation(this.cubieProgram, "uEye");
        this.stickerEyeLocation = GLES20.glGetUniformLocation(this.stickerProgram, "uEye");
        this.liftLocation = GLES20.glGetUniformLocation(this.stickerProgram, "uLift");
        this.hintAxisLocation = GLES20.glGetUniformLocation(this.stickerProgram, "uHintAxis");
        this.hintRangeLocation = GLES20.glGetUniformLocation(this.stickerProgram, "uHintRange");
        this.hintAmountLocation = GLES20.glGetUniformLocation(this.stickerProgram, "uHintAmount");
        this.solidMvpLocation = GLES20.glGetUniformLocation(this.solidProgram, "uMvp");
        this.solidColorLocation = GLES20.glGetUniformLocation(this.solidProgram, "uColor");
        this.bgTopLocation = GLES20.glGetUniformLocation(this.backgroundProgram, "uTop");
        this.bgBottomLocation = GLES20.glGetUniformLocation(this.backgroundProgram, "uBottom");
        this.bgGlowLocation = GLES20.glGetUniformLocation(this.backgroundProgram, "uGlow");
        this.bgGlowPosLocation = GLES20.glGetUniformLocation(this.backgroundProgram, "uGlowPos");
        this.bgAspectLocation = GLES20.glGetUniformLocation(this.backgroundProgram, "uAspect");
        int[] vertexArrays = this.vertexArrays;
        // Creates four vertex arrays and ten buffers, matching the slot lists on the fields.
        GLES30.glGenVertexArrays(4, vertexArrays, 0);
        GLES20.glGenBuffers(10, this.buffers, 0);
        GLES30.glBindVertexArray(vertexArrays[2]);
        GLES20.glBindBuffer(34962, this.buffers[7]);
        // Eight corners of the ±1 box (96 bytes for 24 floats). The 36 indices form 12 triangles,
        // two per face (72 bytes).
        GLES20.glBufferData(34962, 96, GlUtil.toFloatBuffer(new float[]{-1.0f, -1.0f, -1.0f, 1.0f, -1.0f, -1.0f, 1.0f, 1.0f, -1.0f, -1.0f, 1.0f, -1.0f, -1.0f, -1.0f, 1.0f, 1.0f, -1.0f, 1.0f, 1.0f, 1.0f, 1.0f, -1.0f, 1.0f, 1.0f}), 35044);
        GLES20.glEnableVertexAttribArray(0);
        GLES20.glVertexAttribPointer(0, 3, 5126, false, 12, 0);
        GLES20.glBindBuffer(34963, this.buffers[8]);
        GLES20.glBufferData(34963, 72, GlUtil.toShortBuffer(new short[]{4, 5, 6, 4, 6, 7, 1, 0, 3, 1, 3, 2, 5, 1, 2, 5, 2, 6, 0, 4, 7, 0, 7, 3, 7, 6, 2, 7, 2, 3, 0, 1, 5, 0, 5, 4}), 35044);
        this.boxIndexCount = 36;
        GLES30.glBindVertexArray(vertexArrays[3]);
        GLES20.glBindBuffer(34962, this.buffers[9]);
        // 24 bytes hold the three 2D corners of the oversized background triangle.
        GLES20.glBufferData(34962, 24, GlUtil.toFloatBuffer(new float[]{-1.0f, -1.0f, 3.0f, -1.0f, -1.0f, 3.0f}), 35044);
        GLES20.glEnableVertexAttribArray(0);
        GLES20.glVertexAttribPointer(0, 2, 5126, false, 8, 0);
        GLES30.glBindVertexArray(0);
        GLES20.glClearColor(0.035f, 0.047f, 0.078f, 1.0f);
        // Back faces are culled, with counter-clockwise faces as front faces, and depth passes
        // when less than or equal.
        GLES20.glCullFace(1029);
        GLES20.glFrontFace(2305);
        GLES20.glDepthFunc(515);
        // Forces the next frame to rebuild the meshes and re-upload colors into the objects just
        // created.
        this.cachedGeneration = -1;
        this.cachedSize = -1;
        this.cachedColorsVersion = -1;
        this.state.colorsVersion = -1;
    }
}
