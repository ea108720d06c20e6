/*
 * Two static predicates over a WarehouseFamilyPlan decide whether a block's content should move
 * toward its family's home column and which cell may receive it; both treat a family without an
 * anchor as already at home.
 */
package com.zalvelor.simplesorter.sorting;

/**
 * Правила переноса содержимого при сборе семейств в их домашние колонки.
 */
public final class WarehouseConsolidationDecision {
    private WarehouseConsolidationDecision() {}

    public static boolean eligibleTarget(WarehouseFamilyPlan plan, int source, int target,
                                         String family, boolean sourceMixed,
                                         boolean targetPure, boolean targetEmpty) {
        if (source == target || !plan.sameRegion(source, target)) return false;
        // Подходят только чистые или пустые клетки.
        if (!targetPure && !targetEmpty) return false;
        // Из смешанного источника можно переносить куда угодно, иначе только в дом семейства.
        return sourceMixed || plan.atHome(target, family);
    }

    public static boolean shouldRelocate(WarehouseFamilyPlan plan, int index,
                                         String family, boolean mixed,
                                         String keeperFamily) {
        // Null and locked families never move, and a mixed block is moved unless its family equals
        // keeperFamily and it already sits in that family's home column.
        if (family == null || "locked".equals(family)) return false;
        if (mixed) return !family.equals(keeperFamily) || !plan.atHome(index, family);
        return !plan.atHome(index, family);
    }
}
