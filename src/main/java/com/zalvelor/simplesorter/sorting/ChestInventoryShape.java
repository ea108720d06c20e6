/*
 * Classifies how a two-part chest exposes its slots by comparing each part's exposed count with
 * its own and the combined physical size.
 */
package com.zalvelor.simplesorter.sorting;

public final class ChestInventoryShape {
    public enum Mode { FIRST_COMBINED, SECOND_COMBINED, TWO_HALVES, UNSAFE }

    private ChestInventoryShape() {}

    public static Mode resolve(int firstPhysical, int secondPhysical, int firstExposed, int secondExposed, boolean sameHandler) {
        if (firstPhysical <= 0 || secondPhysical <= 0) return Mode.UNSAFE;
        long total = (long) firstPhysical + secondPhysical;
        // A combined size past the int range is UNSAFE.
        if (total > Integer.MAX_VALUE) return Mode.UNSAFE;
        boolean firstCombined = firstExposed == total;
        boolean secondCombined = secondExposed == total;
        boolean firstLocal = firstExposed == firstPhysical;
        boolean secondLocal = secondExposed == secondPhysical;
        // Each part must expose either its own size or the combined size; for example, parts of 27
        // and 27 that both expose 54 give FIRST_COMBINED.
        if (!(firstCombined || firstLocal) || !(secondCombined || secondLocal)) return Mode.UNSAFE;
        // Halves sharing one handler must both expose the combined inventory.
        if (sameHandler && (!firstCombined || !secondCombined)) return Mode.UNSAFE;
        if (firstCombined) return Mode.FIRST_COMBINED;
        if (secondCombined) return Mode.SECOND_COMBINED;
        return Mode.TWO_HALVES;
    }
}
