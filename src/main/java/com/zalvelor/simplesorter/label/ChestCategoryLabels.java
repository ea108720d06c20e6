/*
 * Reduces a map of family slot counts to one label string; only the number of distinct families
 * matters, so a single stray slot of another family already yields "mixed".
 */
package com.zalvelor.simplesorter.label;

import java.util.Map;

/** Picks the displayed chest label from per-family slot counts. */
public final class ChestCategoryLabels {
    private ChestCategoryLabels() {
    }

    /** @return empty if nothing is stored, family name when uniform, otherwise "mixed". */
    public static String select(Map<String, Integer> familySlots) {
        if (familySlots.isEmpty()) {
            return "";
        }
        if (familySlots.size() > 1) {
            return "mixed";
        }
        return familySlots.keySet().iterator().next();
    }
}
