/*
 * Holds the fixed sizes and offsets for placing label text and item icons on container faces, plus
 * small checks built from them. textScale fits a caption of a given pixel width into the face
 * width, and withinRange, isFrontVisible and fitsVertically are pure tests with no state.
 */
package com.zalvelor.simplesorter.client;

/** Label geometry shared by client rendering. */
public final class FaceLabelDimensions {
    private static final float SINGLE_WIDTH = 0.90F;
    private static final float DOUBLE_WIDTH = 1.75F;
    private static final float MAX_TEXT_SCALE = 0.015F;
    public static final double DISPLAY_RADIUS = 10.0D;
    public static final double DISPLAY_RADIUS_SQ = DISPLAY_RADIUS * DISPLAY_RADIUS;

    private FaceLabelDimensions() {
    }

    public static float maxWidth(final boolean doubleChest) {
        return doubleChest ? DOUBLE_WIDTH : SINGLE_WIDTH;
    }

    public static float textScale(final int pixelWidth, final boolean doubleChest) {
        // Face width divided by pixel width, capped at 0.015; e.g. 100 pixels on a single block
        // gives min(0.015, 0.009) = 0.009, while 40 pixels hits the cap. A width of zero is
        // treated as 1.
        return Math.min(MAX_TEXT_SCALE, maxWidth(doubleChest) / Math.max(1, pixelWidth));
    }

    public static float textY(final boolean withIcon) {
        return withIcon ? -0.22F : 0.0F;
    }

    public static float iconY() {
        return 0.15F;
    }

    public static float iconScale() {
        return 0.28F;
    }

    public static double labelDistanceFromCenter(final boolean vanillaChest) {
        return vanillaChest ? 0.575D : 0.69D;
    }

    public static double textDepth() {
        return 0.012D;
    }

    public static double itemDepth() {
        return 0.055D;
    }

    /**
     * Strictly less than 100, so a label exactly 10 blocks away is hidden.
     */
    public static boolean withinRange(final double squaredDistance) {
        return squaredDistance < DISPLAY_RADIUS_SQ;
    }

    public static boolean isFrontVisible(final double chestMinusCameraX,
                                         final double chestMinusCameraZ,
                                         final int normalX,
                                         final int normalZ) {
        // The dot product of chest-minus-camera with the normal is below -0.16 only when the
        // camera stands more than 0.16 in front of the face.
        return chestMinusCameraX * normalX + chestMinusCameraZ * normalZ < -0.16D;
    }

    public static boolean fitsVertically(final boolean withIcon) {
        // Both parts must stay within 0.44 of the center; with an icon, the text reaches 0.22 +
        // 0.0675 = 0.2875 and the icon 0.15 + 0.14 = 0.29, so both fit.
        final float textHeight = 0.13499999F;
        final boolean textFits = Math.abs(textY(withIcon)) + textHeight * 0.5F <= 0.44F;
        final boolean iconFits = !withIcon
                || iconY() + iconScale() * 0.5F <= 0.44F;
        return textFits && iconFits;
    }
}
