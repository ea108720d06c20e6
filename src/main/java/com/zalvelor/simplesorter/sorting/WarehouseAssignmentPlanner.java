/*
 * Assigns each container one owning family, region by region, from the family slot counts it
 * already holds and from the geometry plan's regions and home positions. Containers holding locked
 * slots are marked locked, containers holding a single family own it at once, and the remaining
 * demand is filled greedily, starting with the family that needs the most slots. The result
 * answers owner and home lookups by container index and lists the region and family pairs that got
 * no owner.
 */
package com.zalvelor.simplesorter.sorting;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Assigns each container of a region one owning family, based on the family
 * slots the containers already hold and the region geometry.
 */
public final class WarehouseAssignmentPlanner {
    /**
     * Each node is one container: its slot capacity and how many of those slots each family
     * occupies.
     */
    public record Node(int slots, Map<String, Integer> familySlots) {
        public Node {
            // The counts are copied immutably, so later changes to the caller's map do not affect
            // planning; Map.copyOf also rejects null keys and values.
            familySlots = Map.copyOf(familySlots);
            if (slots <= 0)
                throw new IllegalArgumentException("slots must be positive");
        }
    }

    /**
     * Home lists are keyed by "region:family" strings, and owners are indexed by container index.
     */
    private final List<String> owners; private final Map<String,List<Integer>> homes;
    private final Set<String> withoutHome;
    private WarehouseAssignmentPlanner(List<String> o, Map<String,List<Integer>> h, Set<String> miss) {
        this.owners = List.copyOf(o); this.homes = Map.copyOf(h); this.withoutHome = Set.copyOf(miss);
    }

    /**
     * Returns "" for a container left without a family, and "locked" for a locked one.
     */
    public String owner(int node) { return owners.get(node); }
    public boolean isHome(int node, String family) { return family != null && family.equals(owner(node)); }
    /**
     * Gives an empty list when the region has no container owning that family.
     */
    public List<Integer> homes(int region, String family) {
        return homes.getOrDefault(region + ":" + family, List.of());
    }
    public Set<String> withoutHome() { return withoutHome; }
    public int size() { return owners.size(); }

    /**
     * Node i must correspond to geometry position i, since regions and anchors are looked up by
     * the same index.
     */
    public static WarehouseAssignmentPlanner analyze(List<Node> nodes,
                                                     WarehouseFamilyPlan geometry) {
        if (nodes.size() != geometry.size()) throw new IllegalArgumentException("Geometry/container count mismatch");
        int n = nodes.size();
        String[] owner = new String[n];
        Map<Integer,List<Integer>> byRegion = new LinkedHashMap<>();
        // Regions keep their first-seen order, and each member list stays in ascending index
        // order.
        for (int i = 0; i < n; i++) byRegion.computeIfAbsent(geometry.region(i), ignored -> new ArrayList<>()).add(i);
        Set<String> missing = new HashSet<>();
        for (var entry : byRegion.entrySet()) {
            List<Integer> members = entry.getValue(); Map<String,Integer> demand = new HashMap<>();
            for (int idx : members) {
                Node node = nodes.get(idx);
                for (Map.Entry<String,Integer> e : node.familySlots().entrySet())
                    if (!"locked".equals(e.getKey()) && e.getValue() > 0) demand.merge(e.getKey(), e.getValue(), Integer::sum);
                // A locked container is reserved whatever else it holds; a container with exactly
                // one family, counted positive, owns that family before any demand is placed.
                if (node.familySlots().getOrDefault("locked", 0) > 0) owner[idx] = "locked";
                else if (node.familySlots().size() == 1 && node.familySlots().values().iterator().next() > 0)
                    owner[idx] = node.familySlots().keySet().iterator().next();
            }
            List<String> families = new ArrayList<>(demand.keySet());
            // Families are served from largest demand down, and equal demands are taken in
            // alphabetical order, so results are deterministic.
            families.sort(Comparator.comparingInt((String f) -> demand.get(f)).reversed()
                    .thenComparing(String::compareTo));
            for (String family : families) {
                int reserved = 0; for (int idx : members) if (family.equals(owner[idx])) reserved += nodes.get(idx).slots();
                // Capacity already owned counts against demand: a demand of 60 with one owned
                // 27-slot container leaves a need of 33.
                int need = Math.max(0, demand.get(family) - reserved);
                while (need > 0) {
                    int best = -1; long bestScore = Long.MIN_VALUE;
                    for (int idx : members) {
                        if (owner[idx] != null) continue;
                        Node node = nodes.get(idx); int familySlots = node.familySlots().getOrDefault(family, 0);
                        int free = node.slots() - node.familySlots().values().stream().mapToInt(Integer::intValue).sum();
                        int locality = 0; var anchor = geometry.anchor(idx, family);
                        if (anchor != null && geometry.atHome(idx, family)) locality = 100;
                        // Existing slots of the family dominate the score, then home locality,
                        // then free space and size: 10 slots at home, 5 free and 27 total give
                        // 10000 + 100 + 10 + 27 = 10137.
                        long score = 1000L * familySlots + locality + 2L * Math.max(0, free) + node.slots();
                        // Equal scores keep the lower index.
                        if (score > bestScore || score == bestScore && idx < best) { bestScore = score; best = idx; }
                    }
                    // Each claim removes the whole container's capacity, so a need of 33 with
                    // 27-slot containers takes two of them; the loop stops early when no unowned
                    // container remains.
                    if (best < 0) break; owner[best] = family; need -= nodes.get(best).slots();
                }
            }
            // Leftover containers take the family with the most slots; ties keep the entry met
            // first, and a container with no positive counts gets "".
            for (int idx : members) {
                if (owner[idx] != null) continue; Node node = nodes.get(idx); String major = "";
                int votes = 0; for (Map.Entry<String,Integer> e : node.familySlots().entrySet())
                    if (e.getValue() > votes) { votes = e.getValue(); major = e.getKey(); }
                owner[idx] = major;
            }
            // A demanded family that owns no container in its region is recorded as
            // "region:family" in the missing set.
            for (String family : families) {
                boolean satisfied = false; for (int idx : members) if (family.equals(owner[idx])) { satisfied = true; break; }
                if (!satisfied) missing.add(entry.getKey() + ":" + family);
            }
        }
        List<String> finalOwner = new ArrayList<>(n); Map<String,List<Integer>> finalHomes = new HashMap<>();
        for (int i = 0; i < n; i++) {
            String family = owner[i] == null ? "" : owner[i]; finalOwner.add(family);
            // Empty and locked owners get no home list.
            if (!family.isEmpty() && !"locked".equals(family))
                finalHomes.computeIfAbsent(geometry.region(i) + ":" + family, ignored -> new ArrayList<>()).add(i);
        }
        // Each home list is frozen in ascending index order before the planner is built.
        Map<String,List<Integer>> stable = new HashMap<>();
        for (var e : finalHomes.entrySet()) stable.put(e.getKey(), List.copyOf(e.getValue()));
        return new WarehouseAssignmentPlanner(finalOwner, stable, missing);
    }
}
