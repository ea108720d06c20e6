/*
 * Holds the immutable result of the classifier: where an item belongs, what it is made of and how
 * it was decided. hierarchy() turns the profile into grouping keys from broad to item-specific,
 * and affinity() scores how closely two profiles belong together.
 */
package com.zalvelor.simplesorter.sorting;

import java.util.ArrayList;
import java.util.List;

public record SemanticItemProfile(
        String itemId,
        String category,
        String legacyFamily,
        String group,
        String material,
        String form,
        String purpose,
        boolean moveAllowed,
        Confidence confidence,
        List<String> evidence) {
    /**
     * Records which classify step settled the fields: EXPLICIT for locked and user-rule items, TAG
     * when tags decided, REGISTRY_PATTERN when the id did.
     */
    public enum Confidence { UNKNOWN, CATEGORY, REGISTRY_PATTERN, TAG, EXPLICIT }

    public SemanticItemProfile {
        evidence = List.copyOf(evidence);
    }

    public boolean hasMaterial() {
        return !material.isEmpty();
    }

    /** Keys from broad to precise; the last one names the item itself. */
    public List<String> hierarchy() {
        List<String> keys = new ArrayList<>();
        // For "mymod:iron_ingot" in metals_minerals this yields metals_minerals,
        // metals_minerals/material/iron, metals_minerals/material/iron/ingot,
        // item/mymod:iron_ingot.
        keys.add(group);
        if ("unknown".equals(group)) {
            int at = itemId.indexOf(':');
            // An id without a namespace is filed under "minecraft".
            keys.add("unknown/" + (at < 0 ? "minecraft" : itemId.substring(0, at)));
        } else if (hasMaterial()) {
            keys.add(group + "/material/" + material);
            if (!form.isEmpty()) keys.add(group + "/material/" + material + "/" + form);
        } else {
            keys.add(group + "/family/" + legacyFamily);
            if (!form.isEmpty()) keys.add(group + "/family/" + legacyFamily + "/" + form);
        }
        keys.add("item/" + itemId);
        return List.copyOf(keys);
    }

    /** Semantic similarity score between two profiles, from 0 to 100. */
    public int affinity(SemanticItemProfile other) {
        // Locked items score 0 even against themselves.
        if (!moveAllowed || !other.moveAllowed) {
            return 0;
        }
        if (itemId.equals(other.itemId) && group.equals(other.group)
                && purpose.equals(other.purpose) && form.equals(other.form)) {
            return 100;
        }
        if (!group.equals(other.group)) {
            return 0;
        }
        // Unknown items match only an identical item, which the check above already returned as
        // 100.
        if ("unknown".equals(group)) {
            return 0;
        }
        if (hasMaterial() && other.hasMaterial() && material.equals(other.material)) {
            // Same material but a different purpose, such as an iron sword (combat) against an
            // iron pickaxe (tool), scores 45.
            if ("equipment".equals(group) && !purpose.equals(other.purpose)) {
                return 45;
            }
            return form.equals(other.form) ? 95 : 85;
        }
        if (legacyFamily.equals(other.legacyFamily)) {
            return 65;
        }
        // Items that share only a group score lowest.
        return 40;
    }
}
