/*
 * Answers two questions about a strict container from its per-family slot counts and its number of
 * occupied slots: whether it may take an incoming family, and whether its current contents are
 * mixed.
 */
package com.zalvelor.simplesorter.sorting;

import java.util.Map;

/** Decides whether a strict storage container may accept an incoming family. */
public final class StrictChestAdmission {
    private StrictChestAdmission() {
    }

    public static boolean canReceive(String incoming,
                                     Map<String, Integer> existingFamilies,
                                     int occupiedSlots,
                                     String planFamily) {
        if (incoming == null || incoming.isBlank() || "locked".equals(incoming)) return false;
        // A non-empty plan family must equal the incoming family exactly, and compatible never
        // accepts "locked".
        if (planFamily != null && !planFamily.isEmpty() && !StrictStorageFamily.compatible(incoming, planFamily)) {
            return false;
        }
        // An empty container accepts any family that passed the checks above.
        if (occupiedSlots == 0) return true;
        // Accepts only when every occupied slot already holds the incoming family: with 5 occupied
        // slots, 5 of "ores" passes but 4 fails.
        return existingFamilies.getOrDefault(incoming, 0) == occupiedSlots;
    }

    public static boolean mixed(Map<String, Integer> existingFamilies, int occupiedSlots) {
        // Mixed means more than one family is present, or the counts do not add up to the occupied
        // slots; an empty container is never mixed.
        return occupiedSlots > 0 && (existingFamilies.size() != 1
                || existingFamilies.values().stream().mapToInt(Integer::intValue).sum() != occupiedSlots);
    }
}
