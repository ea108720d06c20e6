/*
 * Splits a set of slot-to-slot moves into independent groups, joining two moves with union-find
 * whenever one move's target is a slot that the other move is vacating.
 */
package com.zalvelor.simplesorter.sorting;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class WarehouseTransferComponents {
    private WarehouseTransferComponents() {
    }

    public record Slot(int chest, int slot) {
    }

    /**
     * Index i moves from source[i] to target[i]; sizes must match and sources and targets must
     * each be unique. A target occupied by an item that stays put throws. Example: A→B and B→A
     * form one group, C→D with D empty forms its own group, and stationary entries are left out.
     */
    public static List<List<Integer>> decompose(List<Slot> source, List<Slot> target) {
        if (source.size() != target.size()) {
            throw new IllegalArgumentException("layout size");
        }
        int n = source.size();
        int[] parent = new int[n];
        Map<Slot, Integer> occupant = new HashMap<>();
        Set<Slot> destinations = new HashSet<>();
        for (int i = 0; i < n; i++) {
            parent[i] = i;
            if (occupant.put(source.get(i), i) != null || !destinations.add(target.get(i))) {
                throw new IllegalArgumentException("duplicate slot");
            }
        }
        for (int i = 0; i < n; i++) {
            if (!source.get(i).equals(target.get(i))) {
                Integer j = occupant.get(target.get(i));
                if (j != null) {
                    if (source.get(j).equals(target.get(j))) {
                        throw new IllegalArgumentException("stationary destination");
                    }
                    int a = root(parent, i);
                    int b = root(parent, j);
                    parent[a] = b;
                }
            }
        }
        // LinkedHashMap keeps the groups in the order of their lowest member index.
        Map<Integer, List<Integer>> groups = new LinkedHashMap<>();
        for (int i = 0; i < n; i++) {
            if (!source.get(i).equals(target.get(i))) {
                groups.computeIfAbsent(root(parent, i), k -> new ArrayList<>()).add(i);
            }
        }
        return groups.values().stream().map(List::copyOf).toList();
    }

    /**
     * Path halving points each visited node at its grandparent, keeping later lookups short.
     */
    private static int root(int[] parent, int i) {
        while (parent[i] != i) {
            parent[i] = parent[parent[i]];
            i = parent[i];
        }
        return i;
    }
}
