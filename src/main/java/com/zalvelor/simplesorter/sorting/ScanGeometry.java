/*
 * Tests whether an offset lies in the inclusive cube of half-width radius; long casts keep
 * Math.abs(Integer.MIN_VALUE) positive.
 */
package com.zalvelor.simplesorter.sorting;

public final class ScanGeometry {
    private ScanGeometry() {
    }

    public static boolean contains(int dx, int dy, int dz, int radius) {
        return Math.abs((long) dx) <= radius
                && Math.abs((long) dy) <= radius
                && Math.abs((long) dz) <= radius;
    }
}
