/*
 * Orders and measures storage columns, where a column is the set of storages sharing the same x2
 * and z2. `columnOrder` sorts storage indexes by one axis, then the other, then top to bottom.
 * `neighborOrder` groups that order into columns and walks them greedily, nearest first.
 * `dispersion` scores how spread out a set of columns is. Every method works in indexes into the
 * list it is given.
 */
package com.zalvelor.simplesorter.sorting;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Grouping of warehouse containers by storage column. */
public final class SpatialWarehouseLayout {
    public record Column(int x2, int z2) {}

    private SpatialWarehouseLayout() {}

    /** Column key built from the storage's x2/z2 coordinates. */
    public static Column column(AdaptiveWarehousePlanner.Storage storage) {
        return new Column(storage.x2(), storage.z2());
    }

    public static List<Integer> columnOrder(List<AdaptiveWarehousePlanner.Storage> storage,
                                            boolean primaryZ) {
        List<Integer> indices = new ArrayList<>();
        for (int index = 0; index < storage.size(); index++) indices.add(index);
        // With `primaryZ` false, storages sort by x2, then z2, then higher y first; the index
        // itself breaks any remaining tie, so the order is total.
        indices.sort(Comparator
                .comparingInt((Integer index) -> primaryZ ? storage.get(index).z2() : storage.get(index).x2())
                .thenComparingInt(index -> primaryZ ? storage.get(index).x2() : storage.get(index).z2())
                .thenComparing(Comparator.comparingInt((Integer index) -> storage.get(index).y()).reversed())
                .thenComparingInt(index -> index));
        return indices;
    }

    public static List<Integer> neighborOrder(List<AdaptiveWarehousePlanner.Storage> storage) {
        Map<Column, List<Integer>> grouped = new LinkedHashMap<>();
        // Columns keep the order in which their first index appears in `columnOrder`, and each
        // column lists its storages top to bottom.
        for (int index : columnOrder(storage, false))
            grouped.computeIfAbsent(column(storage.get(index)), ignored -> new ArrayList<>()).add(index);
        List<Column> remaining = new ArrayList<>(grouped.keySet());
        List<Integer> ordered = new ArrayList<>();
        Column previous = null;
        // The walk starts at the first column, then repeatedly takes the remaining column closest
        // to the previous one. The strict `<` keeps the earliest column on equal distance.
        while (!remaining.isEmpty()) {
            int best = 0;
            if (previous != null) {
                for (int candidate = 1; candidate < remaining.size(); candidate++)
                    if (distance(previous, remaining.get(candidate)) < distance(previous, remaining.get(best)))
                        best = candidate;
            }
            previous = remaining.remove(best);
            ordered.addAll(grouped.get(previous));
        }
        return ordered;
    }

    private static long distance(Column left, Column right) {
        // Manhattan distance is computed in `long` so coordinate differences cannot overflow
        // `int`.
        return Math.abs((long) left.x2 - right.x2) + Math.abs((long) left.z2 - right.z2);
    }

    /**
     * Fewer than two columns score 0. Otherwise each extra column adds `columnPenalty`, and half
     * the bounding width plus depth, rounded up and capped at 128, is weighted by
     * `distancePenalty`. For example, columns at (0,0) and (4,2) give (4+2+1)/2 = 3, so penalties
     * of 10 and 5 yield 10×1 + 5×3 = 25.
     */
    public static long dispersion(Set<Column> columns, int columnPenalty, int distancePenalty) {
        if (columns.size() < 2) return 0L;
        int minX = Integer.MAX_VALUE, maxX = Integer.MIN_VALUE;
        int minZ = Integer.MAX_VALUE, maxZ = Integer.MIN_VALUE;
        for (Column column : columns) {
            minX = Math.min(minX, column.x2); maxX = Math.max(maxX, column.x2);
            minZ = Math.min(minZ, column.z2); maxZ = Math.max(maxZ, column.z2);
        }
        long span = (((long) maxX - minX) + ((long) maxZ - minZ) + 1) / 2;
        return (long) columnPenalty * (columns.size() - 1) + (long) distancePenalty * Math.min(128, span);
    }
}
