/*
 * Scores how well an item category suits a container from per-category slot counts: compatibility
 * scores category pairs, purity and familyPurity turn counts into slot fractions, contextualFit
 * averages compatibility over slots, and rank adds a bonus for identical stacks, which the
 * predicates below compare against thresholds.
 */
package com.zalvelor.simplesorter.sorting;

import java.util.Map;
import java.util.Set;

/**
 * Pure scoring rules for the inventory organizer.
 * <p>
 * Raw fragments may be grouped together, for example ores with dusts,
 * without treating a fragment as a finished ingot.
 */
public final class RoutingPolicy {
    /**
     * A category owning at least 68% of occupied slots is an established home, raw minerals may
     * qualify instead with an 86% family share, and a move to a new home needs fit 0.64 and a gain
     * of 0.12.
     */
    public static final double CATEGORY_TARGET_PURITY = 0.68;
    public static final double RAW_FAMILY_PURITY = 0.86;
    public static final double MIN_NEW_HOME_FIT = 0.64;
    public static final double MIN_CATEGORY_IMPROVEMENT = 0.12;

    /** Broad form tags that allow fallback between related categories. */
    private static final Set<String> SAFE_FORMS = Set.of(
            "tiny_dust", "small_dust", "dusts", "ores", "raw_ores", "ingots", "nuggets",
            "metal_sheets", "plates", "rods", "wires", "gears", "gems", "adhesives",
            "fruit_tree_parts", "molds", "loose_stones", "salts", "clays", "sticks",
            "tool_heads", "smithing_templates", "water_containers", "vessels", "tools",
            "weapons", "armor", "potions", "books", "food", "plants", "wood", "redstone");

    private RoutingPolicy() {
    }

    public static boolean allowsCategoryFallback(String category) {
        return category != null && SAFE_FORMS.contains(category);
    }

    public static boolean isRawMineral(String category) {
        return "ores".equals(category) || "raw_ores".equals(category) || "dusts".equals(category)
                || "small_dust".equals(category) || "tiny_dust".equals(category);
    }

    public static String family(String category) {
        if (isRawMineral(category)) return "raw_minerals";
        if (category == null) return "misc";
        return switch (category) {
            case "ingots", "nuggets", "metal_sheets", "plates" -> "metal_forms";
            case "rods", "wires", "gears" -> "machine_components";
            case "fruit_tree_parts", "plants" -> "plants";
            default -> category;
        };
    }

    /**
     * Identical non-null categories score 1.0 even outside the fallback set; otherwise both must
     * be fallback forms, and the salt rules run before the raw mineral ones.
     */
    public static double compatibility(String itemCategory, String chestCategory) {
        if (itemCategory == null || chestCategory == null) return 0.0;
        if (itemCategory.equals(chestCategory)) return 1.0;
        if (!allowsCategoryFallback(itemCategory) || !allowsCategoryFallback(chestCategory)) return 0.0;
        if ("salts".equals(itemCategory)) {
            if (isDust(chestCategory)) return 0.76;
            if (isRawOre(chestCategory)) return 0.32;
        }
        if ("salts".equals(chestCategory) && isDust(itemCategory)) return 0.25;
        if (isRawMineral(itemCategory) && isRawMineral(chestCategory)) {
            if (isRawOre(itemCategory) && isRawOre(chestCategory)) return 0.93;
            if (isDust(itemCategory) && isDust(chestCategory)) return 0.91;
            return 0.72;
        }
        // Raw minerals never reach here, and other equal families imply equal categories, so only
        // the three merged families score.
        if (family(itemCategory).equals(family(chestCategory))) {
            return switch (family(itemCategory)) {
                case "metal_forms" -> 0.54;
                case "machine_components" -> 0.56;
                case "plants" -> 0.67;
                default -> 0.0;
            };
        }
        // Raw minerals and gems are only weakly compatible.
        if (isRawMineral(itemCategory) && "gems".equals(chestCategory)) return 0.24;
        if ("gems".equals(itemCategory) && isRawMineral(chestCategory)) return 0.24;
        return 0.0;
    }

    private static boolean isRawOre(String id) {
        return "ores".equals(id) || "raw_ores".equals(id);
    }

    private static boolean isDust(String id) {
        return "dusts".equals(id) || "small_dust".equals(id) || "tiny_dust".equals(id);
    }

    public static double purity(Map<String, Integer> categories, int occupied, String category) {
        if (occupied <= 0 || category == null || category.equals("misc")) return 0.0;
        return categories.getOrDefault(category, 0) / (double) occupied;
    }

    public static double familyPurity(Map<String, Integer> categories, int occupied, String category) {
        if (occupied <= 0 || category == null) return 0.0;
        String target = family(category);
        int votes = 0;
        for (var entry : categories.entrySet()) {
            if (family(entry.getKey()).equals(target)) votes += entry.getValue();
        }
        return votes / (double) occupied;
    }

    /**
     * For {ingots:3, nuggets:1, dusts:2} with 8 occupied slots and category ingots, purity is
     * 0.375, familyPurity counts 4 metal_forms slots for 0.5, and affinity is 1.25.
     */
    public static double affinity(Map<String, Integer> categories, int occupied, String category) {
        return 2 * purity(categories, occupied, category) + familyPurity(categories, occupied, category);
    }

    public static boolean isEstablishedHome(Map<String, Integer> categories, int occupied, String category) {
        // With ores 3, raw_ores 3 and dusts 1 of 7 slots, ores purity is 0.43 but family purity
        // 1.0 passes the raw mineral rule.
        return purity(categories, occupied, category) >= CATEGORY_TARGET_PURITY
                || (isRawMineral(category) && familyPurity(categories, occupied, category) >= RAW_FAMILY_PURITY);
    }

    /**
     * Average compatibility of a stack with the occupied slots.
     * Empty slots are not counted, and the ignored slots are removed from the ignored category.
     */
    public static double contextualFit(Map<String, Integer> votes, int occupied, String itemCategory,
                                       String ignoredCategory, int ignoredSlots) {
        // Ignored slots leave both the denominator and their category, so votes {ingots:4,
        // nuggets:2}, 6 occupied, ignoring 1 ingots slot, give (3*1.0 + 2*0.54)/5 = 0.816.
        int actualSlots = Math.max(0, occupied - Math.max(0, ignoredSlots));
        if (actualSlots == 0 || itemCategory == null) return 0.0;
        double matched = 0.0;
        for (var vote : votes.entrySet()) {
            int count = vote.getValue();
            if (vote.getKey().equals(ignoredCategory)) count -= Math.max(0, ignoredSlots);
            if (count > 0) matched += count * compatibility(itemCategory, vote.getKey());
        }
        return Math.max(0.0, Math.min(1.0, matched / actualSlots));
    }

    public static double rank(double contextFit, int sameStackCount) {
        // The exact-stack bonus grows from about 0.051 for one stack to its 0.08 cap at 64, where
        // log1p(64)/log(65) reaches 1; with none it is zero.
        double exact = sameStackCount > 0
                ? 0.045 + 0.035 * Math.min(1.0, Math.log1p(sameStackCount) / Math.log(65.0))
                : 0.0;
        return contextFit + exact;
    }

    /**
     * Null and non-fallback categories get an empty name, and some groups differ from family, such
     * as rods going to industrial_parts.
     */
    public static String emptyPartition(String category) {
        if (!allowsCategoryFallback(category)) return "";
        if (isRawMineral(category)) return "raw_minerals";
        return switch (category) {
            case "ingots", "nuggets", "metal_sheets", "plates" -> "metal_forms";
            case "rods", "wires", "gears" -> "industrial_parts";
            case "plants", "fruit_tree_parts" -> "botanicals";
            case "salts" -> "salts";
            case "clays" -> "clays";
            default -> category;
        };
    }

    public static boolean shouldClaimEmpty(double bestCurrentFit, int otherOccupiedSlots, boolean alreadyHasSeededHome) {
        // Claims only when no seeded home exists, at least one other slot is occupied, and the
        // best current fit is under 0.35.
        return !alreadyHasSeededHome && otherOccupiedSlots > 0 && bestCurrentFit < 0.35;
    }

    public static boolean shouldRelocate(double sourceFit, double targetFit, double sourceRank,
                                         double targetRank, boolean targetAlreadyHasExact) {
        // An existing identical stack lets the target fit trail the source by up to 0.07, as long
        // as rank strictly rises.
        if (targetAlreadyHasExact) {
            return targetRank > sourceRank + 1.0e-5 && targetFit + 0.07 >= sourceFit;
        }
        // From source fit 0.50 the target needs at least 0.64; the 1e-5 margin keeps float ties
        // from counting as a higher rank.
        return targetFit >= MIN_NEW_HOME_FIT
                && targetFit >= sourceFit + MIN_CATEGORY_IMPROVEMENT
                && targetRank > sourceRank + 1.0e-5;
    }
}
