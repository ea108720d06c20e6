/*
 * Groups scanned blocks into spatially connected regions. Inside each region that has real height,
 * it marks vertical slices whose contents are dominated by one item family with that family as
 * their role. analyze does all the work in one pass over a list whose positions are the indices
 * every later query takes, and the resulting role and region arrays are only read afterwards.
 * allowsDestination and preference combine region membership, the destination's role, and whether
 * the source's region already has a column for the category's family, so placement code can filter
 * and rank target cells. Categories are always turned into families through WarehouseLayout.family
 * before any comparison.
 */
package com.zalvelor.simplesorter.sorting;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Держит разные типы предметов в разных вертикальных колонках склада.
 *
 * <p>Каждая достаточно заполненная и однородная колонка получает роль (семейство предметов).
 * Клетки колонки другого семейства для размещения запрещены, а пока у источника есть своя
 * колонка, в его регионе подходят только клетки этой колонки.</p>
 */
public final class WarehouseColumns {
    /**
     * Serves as the minimum block count of a region, and also as the minimum occupied count and
     * minimum winning-family vote of a slice, before any role is assigned.
     */
    private static final int MIN_OCCUPIED_FOR_ROLE = 4;
    /**
     * This is the winning family's share of a slice's occupied count: 6 of 9 (0.667) falls short,
     * while 7 of 10 passes.
     */
    private static final double ROLE_PURITY = 0.67;
    /**
     * Squared distance limit for linking two blocks into one region, so an offset such as (4,2,0)
     * with 16+4=20 connects, while a straight gap of 5 (25) does not.
     */
    private static final int ADJACENT_DISTANCE_SQUARED = 20;

    /**
     * labels maps a category to a count, and the compact constructor keeps an unmodifiable copy
     * via Map.copyOf.
     */
    public record Node(int x, int y, int z, int occupied, Map<String, Integer> labels) {
        public Node {
            labels = Map.copyOf(labels);
        }
    }

    private record Column(int component, int coordinate) {}

    /**
     * Holds, per node index, the family role of the block's slice, or the empty string when the
     * block has no role.
     */
    private final String[] roles;
    /**
     * Holds the region id per node index, or -1 when no flood fill reached the block.
     */
    private final int[] components;
    /**
     * Is true only when at least one slice somewhere received a role; otherwise the placement
     * queries impose no limits.
     */
    private final boolean active;

    private WarehouseColumns(String[] roles, int[] components, boolean active) {
        this.roles = roles;
        this.components = components;
        this.active = active;
    }

    public static WarehouseColumns analyze(List<Node> nodes) {
        int count = nodes.size();
        String[] roles = new String[count];
        int[] components = new int[count];
        Arrays.fill(roles, "");
        Arrays.fill(components, -1);

        // With fewer than four blocks no region can reach the size threshold, so every index keeps
        // region -1 and no role, and sameRegion is false for every pair.
        if (count < MIN_OCCUPIED_FOR_ROLE) {
            return new WarehouseColumns(roles, components, false);
        }

        int componentId = 0;
        boolean real = false;
        // Runs a breadth-first flood fill: component grows while cursor walks it, so blocks
        // reached only through intermediate neighbours still join the same id, and every step
        // rescans all nodes, so the cost is quadratic in the node count.
        for (int start = 0; start < count; start++) {
            if (components[start] >= 0) continue;

            List<Integer> component = new ArrayList<>();
            component.add(start);
            components[start] = componentId;
            for (int cursor = 0; cursor < component.size(); cursor++) {
                Node a = nodes.get(component.get(cursor));
                for (int candidate = 0; candidate < count; candidate++) {
                    if (components[candidate] >= 0) continue;
                    Node b = nodes.get(candidate);
                    int dx = a.x() - b.x();
                    int dy = a.y() - b.y();
                    int dz = a.z() - b.z();
                    if (dx * dx + dy * dy + dz * dz <= ADJACENT_DISTANCE_SQUARED) {
                        components[candidate] = componentId;
                        component.add(candidate);
                    }
                }
            }
            // The id is used up even when the region is rejected below, so its blocks keep a valid
            // region number but get no roles.
            componentId++;
            if (component.size() < MIN_OCCUPIED_FOR_ROLE) continue;

            int minX = Integer.MAX_VALUE;
            int maxX = Integer.MIN_VALUE;
            int minY = Integer.MAX_VALUE;
            int maxY = Integer.MIN_VALUE;
            int minZ = Integer.MAX_VALUE;
            int maxZ = Integer.MIN_VALUE;
            for (int index : component) {
                Node node = nodes.get(index);
                minX = Math.min(minX, node.x());
                maxX = Math.max(maxX, node.x());
                minY = Math.min(minY, node.y());
                maxY = Math.max(maxY, node.y());
                minZ = Math.min(minZ, node.z());
                maxZ = Math.max(maxZ, node.z());
            }
            // Настоящая колонка требует настоящей высоты. Иначе горизонтальную полку можно
            // случайно принять за вертикальные стеллажи.
            if (minY == maxY || (minX == maxX && minZ == maxZ)) continue;

            // Slices run along whichever horizontal axis has the larger extent, with ties going to
            // x, and each slice collects every block sharing that coordinate whatever its other
            // horizontal coordinate.
            boolean xAligned = (maxX - minX) >= (maxZ - minZ);
            Map<Integer, List<Integer>> byCoordinate = new LinkedHashMap<>();
            for (int index : component) {
                Node node = nodes.get(index);
                int coordinate = xAligned ? node.x() : node.z();
                byCoordinate.computeIfAbsent(coordinate, ignored -> new ArrayList<>()).add(index);
            }
            // Нужны минимум две разные колонки.
            if (byCoordinate.size() < 2) continue;

            int samples = 0;
            for (List<Integer> column : byCoordinate.values()) {
                // A slice counts only with at least two blocks at different heights and at least
                // four occupied slots in total.
                if (column.size() < 2) continue;
                int height0 = Integer.MAX_VALUE;
                int height1 = Integer.MIN_VALUE;
                int occupied = 0;
                Map<String, Integer> votes = new HashMap<>();
                for (int index : column) {
                    Node node = nodes.get(index);
                    height0 = Math.min(height0, node.y());
                    height1 = Math.max(height1, node.y());
                    occupied += node.occupied();
                    // Votes are summed per family of each label's category; labels whose family is
                    // misc never vote, yet their blocks' occupied counts still enter the purity
                    // denominator.
                    for (Map.Entry<String, Integer> vote : node.labels().entrySet()) {
                        String role = WarehouseLayout.family(vote.getKey());
                        if (!role.equals("misc")) votes.merge(role, vote.getValue(), Integer::sum);
                    }
                }
                if (height0 == height1 || occupied < MIN_OCCUPIED_FOR_ROLE) continue;

                String best = "";
                int bestVotes = 0;
                // Only a strictly larger total replaces the leader, so on equal votes the winner
                // depends on HashMap iteration order.
                for (var vote : votes.entrySet()) {
                    if (vote.getValue() > bestVotes) {
                        bestVotes = vote.getValue();
                        best = vote.getKey();
                    }
                }
                // Пустая колонна не становится резервацией случайного первого предмета. И даже
                // заполненная обязана быть заметно однородной.
                if (bestVotes < MIN_OCCUPIED_FOR_ROLE || ((double) bestVotes / occupied) < ROLE_PURITY) continue;
                // Роль получает каждый блок колонны.
                for (int index : column) roles[index] = best;
                samples++;
            }
            if (samples > 0) {
                real = true;
            }
        }
        return new WarehouseColumns(roles, components, real);
    }

    public boolean active() { return active; }

    /**
     * An out-of-range index reports -1, the same as a block no region was assigned to.
     */
    public int region(int index) {
        return index >= 0 && index < components.length ? components[index] : -1;
    }

    public String role(int index) {
        return index >= 0 && index < roles.length ? roles[index] : "";
    }

    /**
     * Both indices must be in range and the first must have a region id, so two unassigned blocks,
     * both -1, never count as one region.
     */
    public boolean sameRegion(int a, int b) {
        return a >= 0 && a < components.length
            && b >= 0 && b < components.length
            && components[a] >= 0
            && components[a] == components[b];
    }

    /**
     * A block without a role neither matches nor conflicts with any category.
     */
    public boolean matches(int index, String category) {
        String role = role(index);
        return !role.isEmpty() && role.equals(WarehouseLayout.family(category));
    }

    /**
     * Any category whose family is misc conflicts with every block that has a role, since a slice
     * never receives misc as its role.
     */
    public boolean conflicts(int index, String category) {
        String role = role(index);
        return !role.isEmpty() && !role.equals(WarehouseLayout.family(category));
    }

    /**
     * Scans every index on each call; an invalid or unassigned source always yields false.
     */
    public boolean hasEstablishedColumn(int sourceIndex, String category) {
        for (int index = 0; index < roles.length; index++) {
            if (sameRegion(sourceIndex, index) && matches(index, category)) return true;
        }
        return false;
    }

    /**
     * Проверяет, можно ли положить предмет категории в клетку того же региона, что и источник.
     * Клетки других регионов и неактивный анализ ничего не ограничивают.
     */
    public boolean allowsDestination(int sourceIndex, int destinationIndex, String category) {
        if (!active || !sameRegion(sourceIndex, destinationIndex)) return true;
        // Колонка другого семейства всегда запрещена. Клетка без роли подходит, только пока
        // у источника нет своей колонки.
        if (conflicts(destinationIndex, category)) return false;
        // Example: a stone category maps to building, so in a region that already has a building
        // column an unroled destination is rejected and a building one accepted, while with no
        // building column the unroled cell is accepted.
        return !hasEstablishedColumn(sourceIndex, category) || matches(destinationIndex, category);
    }

    /**
     * Turns the same checks into a score: 0 when analysis is inactive or the regions differ, -1
     * for a conflicting role, 1 for a matching role, and 0 for an unroled cell whether or not the
     * region has a matching column.
     */
    public double preference(int sourceIndex, int destinationIndex, String category) {
        if (!active || !sameRegion(sourceIndex, destinationIndex)) return 0.0;
        if (conflicts(destinationIndex, category)) return -1.0;
        return matches(destinationIndex, category) ? 1.0 : 0.0;
    }

}
