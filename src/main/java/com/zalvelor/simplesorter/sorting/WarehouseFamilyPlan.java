/*
 * Splits blocks into connected regions, then picks for every region and family one home column
 * (x,z) where that family's slots are most concentrated. A slot in a single-family block weighs
 * four against one for a slot in a mixed block, since it counts once in the total and three more
 * times as pure. Queries take indices into the list given to analyze. anchor and atHome look up
 * the home in the block's own region, priority ranks a target against that home, and
 * indicesInRegion lists a block's region mates. The plan never changes after analyze returns.
 */
package com.zalvelor.simplesorter.sorting;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Глобальный трёхмерный макет склада по колоннам.
 *
 * <p>В отличие от {@link WarehouseLayout}, этот план не думает рядами. Он хранит самый простой
 * контракт: каждое семейство в связном регионе живёт в своей домашней колонне, выбранной по
 * числу слотов этого семейства, где слоты чистых блоков весят втрое больше.</p>
 */
public final class WarehouseFamilyPlan {
    /**
     * Uses the same squared link distance as WarehouseColumns and WarehouseLayout, so an offset of
     * (4,2,0) connects and a straight gap of 5 does not.
     */
    private static final int CONNECTED_DISTANCE_SQ = 20;

    public record Node(int x, int y, int z, Map<String, Integer> familySlots) {
        public Node {
            familySlots = Map.copyOf(familySlots);
        }

        /**
         * Sums slots over all families, locked included.
         */
        public int occupied() {
            int sum = 0;
            for (int value : familySlots.values()) sum += value;
            return sum;
        }
    }

    public record Column(int x, int z) {}
    private record Key(int collapsedRegion, String family) {}

    private record Evidence(Column column, int count, int pureSlots) {
        long score() {
            return 3L * pureSlots + count;
        }
    }

    private final List<Node> nodes;
    private final int[] region;
    /**
     * Maps a region id and family to that family's home column; a pair absent here has no home.
     */
    private final Map<Key, Column> anchors;

    private WarehouseFamilyPlan(List<Node> nodes, int[] region, Map<Key, Column> anchors) {
        this.nodes = List.copyOf(nodes);
        this.region = region;
        this.anchors = Map.copyOf(anchors);
    }

    public static WarehouseFamilyPlan analyze(List<Node> nodes) {
        int[] region = new int[nodes.size()];
        Arrays.fill(region, -1);
        int regions = 0;
        // Every block gets a region, isolated blocks included, so region ids are never -1 for
        // valid indices.
        for (int start = 0; start < nodes.size(); start++) {
            if (region[start] >= 0) continue;
            int id = regions++;
            region[start] = id;
            List<Integer> open = new ArrayList<>();
            open.add(start);
            for (int cursor = 0; cursor < open.size(); cursor++) {
                Node a = nodes.get(open.get(cursor));
                for (int candidate = 0; candidate < nodes.size(); candidate++) {
                    if (region[candidate] >= 0) continue;
                    Node b = nodes.get(candidate);
                    int dx = a.x() - b.x(), dy = a.y() - b.y(), dz = a.z() - b.z();
                    if (dx * dx + dy * dy + dz * dz > CONNECTED_DISTANCE_SQ) continue;
                    region[candidate] = id;
                    open.add(candidate);
                }
            }
        }

        Map<Key, Map<Column, int[]>> samples = new HashMap<>();
        for (int i = 0; i < nodes.size(); i++) {
            Node node = nodes.get(i);
            Column column = new Column(node.x(), node.z());
            // A block is pure when it holds exactly one family key; a locked entry still counts
            // toward that, so one family plus locked content is not pure.
            boolean pure = node.familySlots().size() == 1;
            for (var e : node.familySlots().entrySet()) {
                String family = e.getKey();
                if ("locked".equals(family)) continue;
                Key key = new Key(region[i], family);
                // For each region and family, an insertion-ordered map from column to a pair
                // holding total slots and slots in pure blocks.
                int[] value = samples.computeIfAbsent(key, ignored -> new LinkedHashMap<>())
                    .computeIfAbsent(column, ignored -> new int[2]);
                value[0] += e.getValue();
                if (pure) value[1] += e.getValue();
            }
        }
        Map<Key, Column> anchors = new HashMap<>();
        for (var entry : samples.entrySet()) {
            Column best = null;
            long bestScore = Long.MIN_VALUE;
            for (var e : entry.getValue().entrySet()) {
                int[] v = e.getValue();
                // Example: column A with 6 slots in mixed blocks scores 6, and column B with 3
                // slots in a pure block scores 3+9=12, so B becomes home. Ties go to the smaller
                // x, then the smaller z, so the choice does not depend on map order.
                long score = v[0] + 3L * v[1];
                Column c = e.getKey();
                if (best == null || score > bestScore || score == bestScore && (c.x() < best.x() || c.x() == best.x() && c.z() < best.z())) {
                    best = c;
                    bestScore = score;
                }
            }
            if (best != null) anchors.put(entry.getKey(), best);
        }
        return new WarehouseFamilyPlan(nodes, region, anchors);
    }

    public int size() { return nodes.size(); }
    public int region(int index) { return index >= 0 && index < region.length ? region[index] : -1; }
    public boolean sameRegion(int a, int b) { return region(a) >= 0 && region(a) == region(b); }

    public Column anchor(int sourceIndex, String family) {
        return anchors.get(new Key(region(sourceIndex), family));
    }

    public boolean atHome(int index, String family) {
        Column home = anchor(index, family);
        // A family with no anchor in the block's region, which includes locked and any
        // out-of-range index, counts as at home and is never flagged to move.
        if (home == null) return true;
        Node n = nodes.get(index);
        return n.x() == home.x() && n.z() == home.z();
    }

    public boolean anchorExists(int index, String family) { return anchor(index, family) != null; }

    /**
     * The home is looked up in the target's own region. Example: a pure target two steps from home
     * scores 3000-50=2950, an impure target inside the home column scores 10000, and with no
     * anchor a pure target gets a flat 200.
     */
    public int priority(int targetIndex, String family, boolean pureTarget) {
        Column home = anchor(targetIndex, family);
        Node node = nodes.get(targetIndex);
        if (home == null) return pureTarget ? 200 : 0;
        int horizontal = Math.abs(node.x() - home.x()) + Math.abs(node.z() - home.z());
        // Домашняя колонна важнее всего, затем чистота цели; каждый шаг по горизонтали
        // от дома понемногу снижает приоритет.
        return (horizontal == 0 ? 10_000 : 0) + (pureTarget ? 3_000 : 0) - horizontal * 25;
    }

    /**
     * Includes the source itself; an out-of-range source gives an empty list.
     */
    public List<Integer> indicesInRegion(int sourceIndex) {
        List<Integer> result = new ArrayList<>();
        for (int i = 0; i < nodes.size(); i++) if (sameRegion(sourceIndex, i)) result.add(i);
        return result;
    }
}
