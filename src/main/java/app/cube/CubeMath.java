/*
 * Static helpers for cube code: an easing curve for animation timing, one-step cyclic shifts of an
 * array prefix, a binomial coefficient, and conversion of a facelet colour array into a CubeState.
 * fromFacelets matches each corner and edge against the CubeState colour tables. It can optionally
 * reject results that fail the permutation, orientation-sum and parity checks.
 */
package app.cube;

import solver.CubeState;

public final class CubeMath {

    // ---- Timing -------------------------------------------------------------

    /** Cubic ease-in-out: slow start, fast middle, slow end. Input & output in [0, 1]. */
    public static final float easeInOutCubic(float t) {
        if (t < 0.5f) {
            return 4f * t * t * t;
        }
        // In the second half u falls from 1 to 0, mirroring the first half; e.g. t = 0.75 gives u
        // = 0.5 and 1 - 0.125/2 = 0.9375, and both branches give 0.5 at t = 0.5.
        float u = t * -2f + 2f;
        return 1f - u * u * u / 2f;
    }

    // ---- Array helpers --------------------------------------------------------

    /**
     * Cyclically rotate array positions [0..n] by one step: arr[0] moves to arr[n],
     * arr[1]→[0], …, arr[n]→[n-1].
     */
    public static final void rotateLeft(int[] arr, int n) {
        // n is the last index touched, so arr needs at least n + 1 elements; n = 0 leaves the
        // array unchanged.
        int first = arr[0];
        for (int i = 0; i < n; i++) {
            arr[i] = arr[i + 1];
        }
        arr[n] = first;
    }

    /**
     * Rotate array positions [0..n] to the right by one step: arr[n] moves to arr[0],
     * arr[0]→[1], …, arr[n-1]→[n].  Inverse of {@link #rotateLeft}.
     */
    public static final void rotateRight(int[] arr, int n) {
        int last = arr[n];
        // Walks from the top down so each element is read before it is overwritten.
        for (int i = n; i >= 1; i--) {
            arr[i] = arr[i - 1];
        }
        arr[0] = last;
    }

    /** Binomial coefficient n choose k; 0 when k > n. */
    public static int binomial(int n, int k) {
        if (n < k) {
            return 0;
        }
        // Uses C(n,k) = C(n,n-k) to shorten the loop.
        if (k > n / 2) {
            k = n - k;
        }
        int factor = n;
        int result = 1;
        int divisor = 1;
        while (factor != n - k) {
            // Multiplying before dividing keeps each step exact, because after j steps result
            // equals C(n,j); e.g. C(5,2): 1*5/1 = 5, then 5*4/2 = 10.
            result = result * factor / divisor;
            factor--;
            divisor++;
        }
        return result;
    }

    // ---- Corner / edge cubie helpers ----------------------------------------

    /**
     * Builds a cubie-level state from a facelet colour array, or returns null when the
     * stickers do not form known corners and edges. With validate set, also rejects
     * repeated cubies, invalid orientation sums and mismatched permutation parity.
     */
    public static CubeState fromFacelets(int[] facelets, boolean validate) {
        CubeState state = new CubeState();
        int[] cornerOri = state.cornerOrient;
        int[] cornerPerm = state.cornerPerm;
        for (int corner = 0; corner < 8; corner++) {
            // Orientation is the position of the sticker showing colour 0 or 3
            int ori;
            // The first of the three stickers showing colour 0 or 3 gives the orientation; a
            // corner with neither returns null.
            for (ori = 0; ori < 3; ori++) {
                int color = facelets[CubeState.cornerCycles[corner][ori]];
                if (color == 0 || color == 3) {
                    break;
                }
            }
            if (ori == 3) {
                return null;
            }
            int[] stickers = CubeState.cornerCycles[corner];
            // The other two stickers, taken cyclically after the oriented one, must equal entries
            // 1 and 2 of some cornerFaces row; entry 0 is not compared.
            int color1 = facelets[stickers[(ori + 1) % 3]];
            int color2 = facelets[stickers[(ori + 2) % 3]];
            int match;
            for (match = 0; match < 8; match++) {
                int[] colors = CubeState.cornerFaces[match];
                if (color1 == colors[1] && color2 == colors[2]) {
                    break;
                }
            }
            if (match == 8) {
                return null;
            }
            cornerPerm[corner] = match;
            cornerOri[corner] = ori % 3;
        }

        int[] edgeOri = state.edgeOrient;
        int[] edgePerm = state.edgePerm;
        for (int edge = 0; edge < 12; edge++) {
            int[] stickers = CubeState.edgePairs[edge];
            int color1 = facelets[stickers[0]];
            int color2 = facelets[stickers[1]];
            int match;
            // A stored pair matches in order for orientation 0 or swapped for orientation 1, and
            // the first fitting row wins.
            for (match = 0; match < 12; match++) {
                int[] colors = CubeState.edgeFaces[match];
                if (color1 == colors[0] && color2 == colors[1]) {
                    edgePerm[edge] = match;
                    edgeOri[edge] = 0;
                    break;
                }
                if (color1 == colors[1] && color2 == colors[0]) {
                    edgePerm[edge] = match;
                    edgeOri[edge] = 1;
                    break;
                }
            }
            if (match == 12) {
                return null;
            }
        }

        // Without validation the state may use one cubie twice, since matching never checks that
        // each is used once.
        if (!validate) {
            return state;
        }

        int cornerMask = 0;
        int cornerOriSum = 0;
        for (int i = 0; i < 8; i++) {
            int perm = cornerPerm[i];
            if (perm < 0 || perm >= 8) {
                return null;
            }
            int ori = cornerOri[i];
            if (ori < 0 || ori >= 3) {
                return null;
            }
            // Each cubie sets one bit, so all 8 corners give 255 and all 12 edges give 4095; a
            // duplicate leaves a bit clear.
            cornerMask |= 1 << perm;
            cornerOriSum += ori;
        }
        int edgeMask = 0;
        int edgeOriSum = 0;
        for (int i = 0; i < 12; i++) {
            int perm = edgePerm[i];
            if (perm < 0 || perm >= 12) {
                return null;
            }
            int ori = edgeOri[i];
            if (ori < 0 || ori >= 2) {
                return null;
            }
            edgeMask |= 1 << perm;
            edgeOriSum += ori;
        }
        if (cornerMask == 255 && edgeMask == 4095 && cornerOriSum % 3 == 0 && edgeOriSum % 2 == 0) {
            int cornerParity = state.cornerParity();
            // Counts pairs j < i with edgePerm[j] > edgePerm[i]; the state is kept only when that
            // parity equals the corner parity, as a real cube's corner and edge permutations share
            // parity.
            int inversions = 0;
            for (int i = 11; i > 0; i--) {
                for (int j = i - 1; j >= 0; j--) {
                    if (edgePerm[j] > edgePerm[i]) {
                        inversions++;
                    }
                }
            }
            if (cornerParity == (inversions & 1)) {
                return state;
            }
        }
        return null;
    }
}
