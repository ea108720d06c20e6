/*
 * Computes a new placement of stacks across chests using only index arrays, without touching any
 * inventory. It checks the starting placement, seeds empty chests, then runs up to six passes in
 * which each stack takes its single best move or swap into another chest. The Accepts callback
 * must approve every stack that is relocated. Per-chest family counts, the slot grid and the
 * location and position arrays are updated together so they always agree. A probe budget bounds
 * the total work.
 */
package com.zalvelor.simplesorter.sorting;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Rearranges stacks between chests with single moves and pairwise swaps so
 * that each family gathers in fewer chests. Empty chests are first seeded with
 * families that only sit in mixed chests.
 */
public final class WarehouseSlotOptimizer {
    private static final int MAX_PASSES = 6;
    /**
     * Budget shared by per-stack and per-slot inspections across all passes.
     */
    private static final long MAX_PROBES = 2_400_000L;

    private WarehouseSlotOptimizer() {}

    /**
     * A stack's index in the input list identifies it throughout; chest and slot give its starting
     * place.
     */
    public record Stack(int chest, int slot, String family) {
        public Stack {
            if (chest < 0 || slot < 0 || family == null || family.isBlank())
                throw new IllegalArgumentException("Invalid item placement");
        }
    }

    /**
     * Receives a stack index and a proposed chest and slot; returning false vetoes that placement.
     */
    @FunctionalInterface
    public interface Accepts { boolean test(int stackIndex, int chest, int slot); }

    public record Layout(int[] chestByStack, int[] slotByStack,
                         int crossChestStacks, int improvement, long probes) {
        public Layout {
            // Arrays are cloned on construction and on read, so a returned Layout cannot be
            // changed from outside.
            chestByStack = chestByStack.clone(); slotByStack = slotByStack.clone();
        }
        public int[] chestByStack() { return chestByStack.clone(); }
        public int[] slotByStack() { return slotByStack.clone(); }
    }

    public static Layout organize(List<Stack> stacks, int[] sizes, Accepts accepts) {
        // With no chests the result is an empty layout, and the stacks are not inspected.
        if (sizes.length == 0) return new Layout(new int[0], new int[0], 0, 0, 0);
        List<Stack> immutable = List.copyOf(stacks); int n = immutable.size();
        int[][] slots = new int[sizes.length][]; List<Map<String, Integer>> familyCounts = new ArrayList<>(sizes.length);
        for (int chest = 0; chest < sizes.length; chest++) {
            if (sizes[chest] <= 0) throw new IllegalArgumentException("Empty inventory size");
            // -1 marks a free slot; any other value is the index of the stack in that slot.
            slots[chest] = new int[sizes[chest]]; Arrays.fill(slots[chest], -1);
            familyCounts.add(new HashMap<>());
        }

        int[] location = new int[n]; int[] position = new int[n];
        for (int i = 0; i < n; i++) {
            Stack item = immutable.get(i);
            // A slot beyond a chest's size, or two stacks on one slot, is rejected before any work
            // is done.
            if (item.chest >= sizes.length || item.slot >= sizes[item.chest]
                    || slots[item.chest][item.slot] >= 0)
                throw new IllegalArgumentException("Duplicate/out-of-range original slot");
            slots[item.chest][item.slot] = i; location[i] = item.chest; position[i] = item.slot;
            increment(familyCounts.get(item.chest), item.family, 1);
        }
        int seeded = seedEmptyChests(immutable, slots, familyCounts, location, position, accepts);

        // totalGain starts at the number of chests seeded, then adds the gain of each committed
        // move.
        long probes = 0L; int totalGain = seeded; boolean limitReached = false;
        for (int pass = 0; pass < MAX_PASSES && !limitReached; pass++) {
            int changed = 0;
            for (int i = 0; i < n; i++) {
                // Each stack considered also costs one probe.
                if (++probes > MAX_PROBES) { limitReached = true; break; }
                String aFamily = immutable.get(i).family;
                int aChest = location[i], aSlot = position[i];
                int bestGain = 0, bestChest = -1, bestSlot = -1, bestPartner = -1;
                for (int bChest = 0; bChest < sizes.length; bChest++) {
                    if (bChest == aChest) continue;
                    int aAtA = familyCounts.get(aChest).getOrDefault(aFamily, 0);
                    int aAtB = familyCounts.get(bChest).getOrDefault(aFamily, 0);
                    for (int bSlot = 0; bSlot < sizes[bChest]; bSlot++) {
                        // Every inspected target slot counts as one probe.
                        if (++probes > MAX_PROBES) { limitReached = true; break; }
                        // Moving a stack from a chest holding x of its family to one holding y
                        // changes the sum of squared family counts by 2(y-x+1), and gain is half
                        // of that. Example: 1 in A and 3 in B gives 3, while 2 in A and 1 in B
                        // gives 0 and is never taken.
                        int partner = slots[bChest][bSlot]; int gain;
                        if (partner < 0) gain = aAtB - aAtA + 1;
                        else {
                            String bFamily = immutable.get(partner).family;
                            // A swap within one family changes no counts, so it is skipped.
                            if (aFamily.equals(bFamily)) continue;
                            // A swap changes four family cells at once; the
                            // empty-target branch is its exact one-move case.
                            gain = aAtB - aAtA
                                    + familyCounts.get(aChest).getOrDefault(bFamily, 0)
                                    - familyCounts.get(bChest).getOrDefault(bFamily, 0) + 2;
                        }
                        // Only a strictly positive gain beats the current best, so ties keep the
                        // earliest slot. A swap needs Accepts to approve both stacks.
                        if (gain <= bestGain || !accepts.test(i, bChest, bSlot)
                                || partner >= 0 && !accepts.test(partner, aChest, aSlot)) continue;
                        bestGain = gain; bestChest = bChest; bestSlot = bSlot; bestPartner = partner;
                    }
                    if (limitReached) break;
                }
                // Never commit a partially inspected stack.
                if (limitReached) break;
                if (bestChest < 0) continue;
                Stack first = immutable.get(i);
                // The target cell is written before the source cell is either cleared or given to
                // the partner, so the grid never holds one stack twice.
                increment(familyCounts.get(aChest), first.family, -1); increment(familyCounts.get(bestChest), first.family, 1);
                slots[bestChest][bestSlot] = i; location[i] = bestChest; position[i] = bestSlot;
                if (bestPartner >= 0) {
                    Stack second = immutable.get(bestPartner);
                    increment(familyCounts.get(bestChest), second.family, -1); increment(familyCounts.get(aChest), second.family, 1);
                    slots[aChest][aSlot] = bestPartner; location[bestPartner] = aChest; position[bestPartner] = aSlot;
                } else {
                    slots[aChest][aSlot] = -1;
                }
                totalGain += bestGain; changed++;
            }
            // A pass that commits nothing ends the search, since a later pass would see the same
            // state.
            if (changed == 0) break;
        }
        int moved = 0;
        // Counts only stacks that changed chest; a slot change within the same chest is not
        // counted.
        for (int i = 0; i < n; i++) if (location[i] != immutable.get(i).chest) moved++;
        return new Layout(location, position, moved, totalGain, probes);
    }

    private static int seedEmptyChests(List<Stack> stacks, int[][] slots,
                                       List<Map<String, Integer>> counts, int[] location,
                                       int[] position, Accepts accepts) {
        // TreeMap yields families in name order, which the sort below keeps as its tie-break.
        Map<String, List<Integer>> byFamily = new TreeMap<>();
        for (int i = 0; i < stacks.size(); i++)
            byFamily.computeIfAbsent(stacks.get(i).family, key -> new ArrayList<>()).add(i);
        List<String> choices = new ArrayList<>(byFamily.keySet());
        // Larger families are tried first; families of equal size fall back to name order.
        choices.sort(Comparator.<String>comparingInt(f -> byFamily.get(f).size())
                .reversed().thenComparing(String::compareTo));

        int seeded = 0;
        for (int target = 0; target < slots.length; target++) {
            // Only chests with no family counted are targets, and a chest emptied by an earlier
            // seed also counts if its index comes later.
            if (!counts.get(target).isEmpty()) continue;
            int capacity = slots[target].length;
            for (String family : choices) {
                List<Integer> group = byFamily.get(family);
                // The whole family must fit in this chest's slots.
                if (group.size() > capacity) continue;
                boolean mixed = false, hasPureHome = false;
                for (int index : group) {
                    Map<String, Integer> source = counts.get(location[index]);
                    if (source.size() > 1) mixed = true; else hasPureHome = true;
                }
                // Seeds only families whose every stack sits in a chest holding two or more
                // families.
                if (!mixed || hasPureHome) continue;

                int[] destinations = new int[group.size()]; boolean[] used = new boolean[capacity];
                boolean fits = true;
                // Each stack takes the first free slot that Accepts allows. If any stack finds
                // none, the family is skipped and nothing changes.
                for (int k = 0; k < group.size() && fits; k++) {
                    int index = group.get(k), chosen = -1;
                    for (int slot = 0; slot < capacity; slot++) {
                        if (!used[slot] && accepts.test(index, target, slot)) { chosen = slot; break; }
                    }
                    if (chosen < 0) fits = false; else { used[chosen] = true; destinations[k] = chosen; }
                }
                if (!fits) continue;

                for (int k = 0; k < group.size(); k++) {
                    int index = group.get(k);
                    slots[location[index]][position[index]] = -1;
                    increment(counts.get(location[index]), family, -1);
                    slots[target][destinations[k]] = index;
                    increment(counts.get(target), family, 1); location[index] = target; position[index] = destinations[k];
                }
                // At most one family is seeded into each empty chest.
                seeded++; break;
            }
        }
        return seeded;
    }

    private static void increment(Map<String, Integer> counts, String family, int change) {
        int now = counts.getOrDefault(family, 0) + change;
        if (now < 0) throw new IllegalStateException("Negative family count");
        // Entries that reach zero are removed, so a map's size equals its number of distinct
        // families, which the mixed and empty checks rely on.
        if (now == 0) counts.remove(family); else counts.put(family, now);
    }
}
