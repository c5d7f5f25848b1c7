/*
 * Holds parallel colour and name tables plus a luma helper. Index i of each colour table matches
 * index i of its names array, and colours are 0xRRGGBB with no alpha byte.
 */
package app.selberix.store;

/** Static color tables and their display names. */
public abstract class ThemeData {

    /** One color per entry of {@link #themeNames}. */
    public static final int[] themeColors = {0x121316, 0x30343C, 0xE4E6EA};

    public static final String[] themeNames = {"Black", "Graphite", "White"};

    /** Six colors per puzzle palette. */
    public static final int[][] paletteColors = {
            {0xF5F5F5, 0xD8122A, 0x00A54F, 0xFFD400, 0xFF6C00, 0x1060D8},
            {0xFFFFFF, 0xFF1744, 0x00E676, 0xFFEA00, 0xFF9100, 0x2979FF},
            {0xFAFAFA, 0xF28B82, 0x81C995, 0xFDE293, 0xFCAD70, 0x8AB4F8},
            {0xFFFFFF, 0xD55E00, 0x009E73, 0xF0E442, 0xCC79A7, 0x0072B2}
    };

    public static final String[] paletteNames = {"Classic", "Vivid", "Pastel", "Color-blind"};

    /** Three colors per background theme. */
    public static final int[][] backgroundColors = {
            {0x1A2238, 0x070A12, 0x0F2229},
            {0x000000, 0x000000, 0x000000},
            {0xF2F4F8, 0xD9DEE6, 0x0A0A0A},
            {0xFFFFFF, 0xFFFFFF, 0x000000}
    };

    public static final String[] backgroundNames = {"Dark night", "AMOLED black", "Light", "E-ink white"};

    /** Rec. 709 luma in [0,1]. */
    public static float luminance(final int color) {
        final int r = (color >> 16) & 0xFF;
        final int g = (color >> 8) & 0xFF;
        final int b = color & 0xFF;
        // The weights sum to 1, so white gives 1.0 and pure green 0x00FF00 gives 0.7152; alpha
        // bits are masked off.
        return (b * 0.0722f + (g * 0.7152f + r * 0.2126f)) / 255f;
    }
}
