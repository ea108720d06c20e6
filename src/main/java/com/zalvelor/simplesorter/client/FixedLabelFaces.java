/*
 * Numbers the four horizontal faces 0 to 3, gives the text yaw for each, and picks the exposed
 * face the player stands most directly in front of.
 */
package com.zalvelor.simplesorter.client;

/** Geometry rules for chest-label placement. */
public final class FixedLabelFaces {
    public static final int NORTH = 0;
    public static final int SOUTH = 1;
    public static final int EAST = 2;
    public static final int WEST = 3;

    private FixedLabelFaces() {
    }

    public static int bestFace(final double playerMinusChestX,
                               final double playerMinusChestZ,
                               final boolean northExposed,
                               final boolean southExposed,
                               final boolean eastExposed,
                               final boolean westExposed) {
        // Starting at 0.12 means a face wins only when the player is more than 0.12 in front of
        // it, and -1 comes back when none is; on a tie the earlier face in north, south, east,
        // west order is kept.
        double best = 0.12D;
        int face = -1;
        if (northExposed && -playerMinusChestZ > best) {
            best = -playerMinusChestZ;
            face = NORTH;
        }
        if (southExposed && playerMinusChestZ > best) {
            best = playerMinusChestZ;
            face = SOUTH;
        }
        if (eastExposed && playerMinusChestX > best) {
            best = playerMinusChestX;
            face = EAST;
        }
        // best is not updated here because no comparison follows.
        if (westExposed && -playerMinusChestX > best) {
            face = WEST;
        }
        return face;
    }

    /** Yaw in degrees that turns the label text toward the outside of the given face. */
    public static float glyphRotationDegrees(final int face) {
        // Unknown codes get 0, the same as SOUTH.
        return switch (face) {
            case NORTH -> 180.0F;
            case SOUTH -> 0.0F;
            case EAST -> 90.0F;
            case WEST -> -90.0F;
            default -> 0.0F;
        };
    }

    /**
     * True for 0 through 3, which holds because the codes are contiguous.
     */
    public static boolean isCardinal(final int face) {
        return face >= NORTH && face <= WEST;
    }
}
