/*
 * Models an NxN cube as six faces of size*size stickers, stored face by face in a colour array
 * next to fixed x, y, z lattice coordinates for each slot. The constructor gives each slot its
 * coordinate and paints each face one colour. applyMove decodes a packed move and rotates the
 * coordinates of each sticker in the turned layers. It maps the rotated coordinate back to a slot
 * and writes the colour there through the scratch buffer. isSolved checks that every face is
 * uniform.
 */
package app.cube2;

import java.util.Arrays;

/**
 * NxN Rubik's cube (1 <= N < 32).
 * Each sticker keeps its colour and its (x, y, z) coordinate on the cube surface.
 * A move turns the layers lo..hi along one axis by 1..3 quarter turns.
 */
public final class NxNCube {

    public static final int[] FACE_TURN_AXES = {1, 0, 2, 1, 0, 2};   // rotation axis per face: 0 = X, 1 = Y, 2 = Z
    public static final int[] FACE_TURN_DIRS = {1, 1, 1, -1, -1, -1}; // turn sign per face

    /** For axis 0: the face a sticker moves to on one quarter turn. */
    public static final int[] rotTable1 = {2, 1, 3, 5, 4, 0};

    /** For axis 1: the face a sticker moves to on one quarter turn. */
    public static final int[] rotTable2 = {0, 5, 1, 3, 2, 4};

    /** For axis 2: the face a sticker moves to on one quarter turn. */
    public static final int[] rotTable3 = {4, 0, 2, 1, 3, 5};

    public final int size;
    public final int faceArea;
    public final int stickerCount;
    /**
     * Only colors changes under a move; xs, ys and zs are set once and describe slots, not moving
     * pieces.
     */
    public final byte[] colors;
    public final byte[] xs;
    public final byte[] ys;
    public final byte[] zs;
    // Scratch buffer for applyMove to avoid heap allocation per call
    public final byte[] scratch;

    public NxNCube(int size) {
        this.size = size;
        faceArea = size * size;
        stickerCount = faceArea * 6;
        colors = new byte[stickerCount];
        xs = new byte[stickerCount];
        ys = new byte[stickerCount];
        zs = new byte[stickerCount];
        scratch = new byte[stickerCount];
        if (1 > size || size >= 32) {
            throw new IllegalArgumentException("Failed requirement.");
        }
        // denom is the highest coordinate; each face fixes one coordinate at 0 or denom and maps
        // the grid's x and y onto the other two.
        int denom = size - 1;
        for (int face = 0; face < 6; face++) {
            for (int y = 0; y < size; y++) {
                for (int x = 0; x < size; x++) {
                    // Slots go face-major then row-major; for size 3, face 2 row 1 column 0 is
                    // slot 21.
                    int idx = face * size * size + y * size + x;
                    switch (face) {
                        case 0: xs[idx] = (byte) x; ys[idx] = (byte) denom; zs[idx] = (byte) y; break;                         // y=max
                        case 1: xs[idx] = (byte) denom; ys[idx] = (byte) (denom - y); zs[idx] = (byte) (denom - x); break;     // x=max
                        case 2: xs[idx] = (byte) x; ys[idx] = (byte) (denom - y); zs[idx] = (byte) denom; break;               // z=max
                        case 3: xs[idx] = (byte) x; ys[idx] = 0; zs[idx] = (byte) (denom - y); break;                          // y=0
                        case 4: xs[idx] = 0; ys[idx] = (byte) (denom - y); zs[idx] = (byte) x; break;                          // x=0
                        default: xs[idx] = (byte) (denom - x); ys[idx] = (byte) (denom - y); zs[idx] = 0; break;               // z=0
                    }
                }
            }
        }
        fillColors();
    }

    /**
     * Apply a move: bits 0-1 axis, bits 2-6 first layer, bits 7-11 last layer,
     * bits 12-13 number of quarter turns.
     */
    public final void applyMove(int move) {
        // A turn count of 0 leaves colours untouched; e.g. 4352 = (1 << 12) | (2 << 7) turns
        // layers 0..2 on axis 0 once, a whole-cube turn on a 3x3.
        int turns = (move >>> 12) & 3;
        if (turns == 0) return;

        int axis = move & 3;
        int loSlice = (move >>> 2) & 31;
        int hiSlice = (move >>> 7) & 31;
        int hi = size - 1;
        // An axis field of 3 selects zs here and the z branch below, so it acts like axis 2.
        byte[] coords = axis == 0 ? xs : axis == 1 ? ys : zs;
        // Copying first keeps untouched slots; moved stickers are read from the unchanged colors
        // array, so none moves twice.
        System.arraycopy(colors, 0, scratch, 0, colors.length);

        for (int i = 0; i < stickerCount; i++) {
            byte c = coords[i];
            // Only slots whose coordinate on the move axis lies in lo..hi move; lo > hi moves
            // nothing.
            if (c < loSlice || c > hiSlice) continue;

            int x = xs[i]; int y = ys[i]; int z = zs[i];
            int f = i / faceArea;

            // Each quarter turn rotates the coordinate in the plane across the axis and steps the
            // face through that axis's table; on axis 0 face 0 goes to 2, 3, 5, then back to 0.
            for (int t = 0; t < turns; t++) {
                switch (axis) {
                    case 0: { int ny = hi - z; z = y; y = ny; f = rotTable1[f]; break; }       // X: (x,y,z)->(x,hi-z,y)
                    case 1: { int nz = hi - x; x = z; z = nz; f = rotTable2[f]; break; }       // Y: (x,y,z)->(z,y,hi-x)
                    default: { int nx = hi - y; y = x; x = nx; f = rotTable3[f]; break; }      // Z: (x,y,z)->(hi-y,x,z)
                }
            }
            // Each case undoes the matching constructor case, turning the rotated coordinate back
            // into a slot index.
            int ip = f * faceArea;
            switch (f) {
                case 0: ip += z * size + x; break;
                case 1: ip += (hi - y) * size + (hi - z); break;
                case 2: ip += (hi - y) * size + x; break;
                case 3: ip += (hi - z) * size + x; break;
                case 4: ip += (hi - y) * size + z; break;
                default: ip += (hi - y) * size + (hi - x); break;
            }
            scratch[ip] = colors[i];
        }
        System.arraycopy(scratch, 0, colors, 0, scratch.length);
    }

    /**
     * Compares each sticker with its face's first one; a size-1 cube is always solved.
     */
    public final boolean isSolved() {
        for (int f = 0; f < 6; f++) {
            int base = f * faceArea;
            byte c = colors[base];
            for (int i = base + 1; i < base + faceArea; i++) {
                if (colors[i] != c) return false;
            }
        }
        return true;
    }

    /**
     * Colour value equals face index, so face f becomes all f.
     */
    public final void fillColors() { for (int f = 0; f < 6; f++) Arrays.fill(colors, f * faceArea, (f + 1) * faceArea, (byte) f); }
}
