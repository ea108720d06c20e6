/*
 * Splits blocks into connected clusters and decides for each whether its rows stack vertically or
 * run along x or z. It numbers the rows and gives every item family a preferred row, either one
 * that family already clearly dominates or an evenly spread default. Each block index of a kept
 * cluster maps to one shared Region object, which the queries use both for membership and for the
 * block's row. preference turns the distance between a block's row and its family's row into a
 * score from 0 to 1, and the other queries build on it to steer items toward cells on matching
 * rows.
 */
package com.zalvelor.simplesorter.sorting;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Локальный классификатор рядов склада.
 *
 * <p>Для каждого связного кластера блоков выбирает ось рядов и предпочтительный ряд для
 * каждого семейства предметов.</p>
 */
public final class WarehouseLayout {
    /** Ось, вдоль которой идут ряды кластера. */
    public enum Axis { VERTICAL, HORIZONTAL_X, HORIZONTAL_Z, NONE }

    /** Видимый блок для локального поиска соседних и линейных структур. */
    public record Node(int x, int y, int z, int occupied, Map<String, Integer> labels) {
        public Node { labels = Map.copyOf(labels); }
    }

    /**
     * lanes is sized to the whole node list and holds -1 outside this cluster, so lane is asked
     * only for members; preferred maps each of the six families to a row.
     */
    private record Region(int[] indices, Axis axis, int[] lanes, int laneCount, Map<String, Integer> preferred) {
        int lane(int index) { return lanes[index]; }
    }

    /**
     * Keyed by node index; indices of dropped clusters are absent, and that absence is how the
     * queries recognise blocks outside any analysis.
     */
    private final Map<Integer, Region> regions;
    private WarehouseLayout(Map<Integer, Region> regions) { this.regions = regions; }

    /**
     * Honours rows already dominated by a family.
     */
    public static WarehouseLayout analyze(List<Node> nodes) {
        return analyze(nodes, true);
    }

    /**
     * При {@code respectSeeded == false} уже заполненные ряды не закрепляют семейства, и все
     * семейства расставляются равномерно.
     */
    public static WarehouseLayout analyze(List<Node> nodes, boolean respectSeeded) {
        Map<Integer, Region> out = new HashMap<>();
        // Fewer than three blocks cannot form a cluster of MIN_CLUSTER_SIZE, so the layout stays
        // empty.
        if (nodes.size() < 3) return new WarehouseLayout(out);

        boolean[] seen = new boolean[nodes.size()];
        for (int i = 0; i < nodes.size(); i++) {
            if (seen[i]) continue;
            List<Integer> cluster = new ArrayList<>();
            List<Integer> open = new ArrayList<>();
            open.add(i);
            seen[i] = true;
            // Обход в ширину по соседним блокам: связь через промежуточные блоки тоже считается.
            for (int p = 0; p < open.size(); p++) {
                int current = open.get(p);
                cluster.add(current);
                Node a = nodes.get(current);
                for (int j = 0; j < nodes.size(); j++) {
                    if (seen[j]) continue;
                    Node b = nodes.get(j);
                    int dx = a.x() - b.x(), dy = a.y() - b.y(), dz = a.z() - b.z();
                    if (dx * dx + dy * dy + dz * dz > MAX_ADJACENT_DISTANCE_SQUARED) continue;
                    seen[j] = true;
                    open.add(j);
                }
            }
            // Blocks of a small cluster stay marked seen, so they are not visited again, but they
            // get no region.
            if (cluster.size() < MIN_CLUSTER_SIZE) continue;

            int minX = Integer.MAX_VALUE, maxX = Integer.MIN_VALUE;
            int minY = Integer.MAX_VALUE, maxY = Integer.MIN_VALUE;
            int minZ = Integer.MAX_VALUE, maxZ = Integer.MIN_VALUE;
            for (int index : cluster) {
                Node n = nodes.get(index);
                minX = Math.min(minX, n.x()); maxX = Math.max(maxX, n.x());
                minY = Math.min(minY, n.y()); maxY = Math.max(maxY, n.y());
                minZ = Math.min(minZ, n.z()); maxZ = Math.max(maxZ, n.z());
            }
            // Ось вертикальна, если кластер занимает по высоте не меньше двух блоков разницы
            // или хотя бы на двух высотах стоит по нескольку блоков.
            Map<Integer, Integer> rowCensus = new HashMap<>();
            for (int index : cluster) rowCensus.merge(nodes.get(index).y(), 1, Integer::sum);
            // Example: blocks at y 64 and 65 with two blocks on each level count as stacked, while
            // a single block above a flat row does not, so such a cluster gets a horizontal axis.
            boolean stackedNeighborhood = rowCensus.size() >= 2 && rowCensus.values().stream()
                .filter(count -> count >= 2).count() >= 2;
            // For a horizontal cluster, x wins ties but must span at least 1, so a cluster with no
            // x or z spread falls to HORIZONTAL_Z and is then dropped for having a single lane.
            Axis axis = (maxY > minY && (maxY - minY >= 2 || stackedNeighborhood)) ? Axis.VERTICAL
                : (maxX - minX >= Math.max(1, maxZ - minZ) ? Axis.HORIZONTAL_X : Axis.HORIZONTAL_Z);

            // Holds the distinct row coordinates in sorted order; a row's index in this array is
            // its lane, so gaps between coordinates never create empty lanes.
            int[] coordinates = cluster.stream()
                .mapToInt(index -> coordinate(nodes.get(index), axis))
                .distinct().sorted().toArray();
            // A single distinct coordinate leaves only one row to rank, so the cluster is dropped.
            if (coordinates.length < 2) continue;
            int[] lanes = new int[nodes.size()];
            Arrays.fill(lanes, -1);
            for (int index : cluster) {
                int coord = coordinate(nodes.get(index), axis);
                // Example: y values 60, 61 and 62 give indices 0, 1 and 2 and vertical lanes 2, 1
                // and 0, so the top row is lane 0.
                int idx = Arrays.binarySearch(coordinates, coord);
                // Вертикальные ряды нумеруются сверху вниз.
                lanes[index] = axis == Axis.VERTICAL ? coordinates.length - 1 - idx : idx;
            }

            Map<String, Integer> preferred = inferredPreferredRows(
                nodes, cluster, lanes, coordinates.length, respectSeeded);
            int[] members = cluster.stream().mapToInt(Integer::intValue).toArray();
            // All members share this one instance, which sameRegion compares by identity.
            Region region = new Region(members, axis, lanes, coordinates.length, preferred);
            for (int index : members) out.put(index, region);
        }
        return new WarehouseLayout(out);
    }

    /**
     * The default branch serves only NONE, which analyze never passes here.
     */
    private static int coordinate(Node node, Axis axis) {
        return switch (axis) {
            case VERTICAL -> node.y();
            case HORIZONTAL_X -> node.x();
            case HORIZONTAL_Z -> node.z();
            default -> 0;
        };
    }

    /**
     * Null, blank and unlisted categories map to misc, and each family name maps to itself, so an
     * already mapped value can be passed again.
     */
    public static String family(String category) {
        if (category == null || category.isBlank()) return "misc";
        return switch (category) {
            case "blocks", "wood", "logs", "stone", "loose_stones", "building" -> "building";
            case "plants", "seeds", "food", "fruit_tree_parts", "botanical" -> "botanical";
            case "ores", "raw_ores", "gems", "dusts", "small_dust", "tiny_dust", "salts", "raw_minerals" -> "raw_minerals";
            case "ingots", "plates", "rods", "gears", "nuggets", "metal_sheets", "wires", "finished_materials" -> "finished_materials";
            case "tools", "weapons", "armor", "redstone", "tool_heads", "molds",
                 "adhesives", "smithing_templates", "vessels", "sticks", "clays",
                 "crafting" -> "crafting";
            default -> "misc";
        };
    }

    /** Индекс семейства категории в ORDER; для неизвестного семейства - индекс "misc". */
    public static int defaultRank(String category) {
        String target = family(category);
        for (int i = 0; i < ORDER.length; i++) if (ORDER[i].equals(target)) return i;
        return 4;
    }

    /**
     * The array order gives each family its rank and, for default placement, its position across
     * the rows counted from lane 0.
     */
    private static final String[] ORDER = {
        "raw_minerals", "finished_materials", "building", "crafting", "misc", "botanical"
    };
    private static final int MAX_ADJACENT_DISTANCE_SQUARED = 20;
    private static final int MIN_CLUSTER_SIZE = 3;

    private static Map<String, Integer> inferredPreferredRows(List<Node> nodes, List<Integer> cluster,
                                                             int[] lanes, int laneCount,
                                                             boolean respectSeeded) {
        Map<String, Integer> out = new LinkedHashMap<>();
        // votes[rank][lane] sums label counts per family and lane, and occupiedByLane sums the
        // blocks' occupied counts, which serve as the purity denominator.
        int[][] votes = new int[ORDER.length][laneCount];
        int[] occupiedByLane = new int[laneCount];
        for (int index : cluster) {
            Node node = nodes.get(index);
            int lane = lanes[index];
            occupiedByLane[lane] += node.occupied();
            for (var e : node.labels().entrySet()) {
                int family = defaultRank(e.getKey());
                votes[family][lane] += e.getValue();
            }
        }
        boolean[] taken = new boolean[laneCount];
        // 1. Сначала самые сильные ряды, которые уже чётко заняты одним семейством.
        List<FamilyEvidence> significant = new ArrayList<>();
        for (int family = 0; family < ORDER.length; family++) {
            for (int lane = 0; lane < laneCount; lane++) {
                int v = votes[family][lane];
                int total = occupiedByLane[lane];
                // A lane becomes evidence for a family when it holds at least 3 of that family and
                // at least 72% of its occupied count: 5 of 6 (0.83) qualifies, while 5 of 7 (0.71)
                // does not.
                if (v >= 3 && total > 0 && (double) v / total >= 0.72) {
                    significant.add(new FamilyEvidence(family, lane, v, (double) v / total));
                }
            }
        }
        // 2. Без respectSeeded существующее содержимое ряды не закрепляет.
        if (!respectSeeded) significant.clear();

        // Более крупный класс первым забирает свой ряд, при равенстве - более чистый.
        significant.sort(Comparator
            .comparingInt(FamilyEvidence::count).reversed()
            .thenComparing(Comparator.comparingDouble(FamilyEvidence::purity).reversed()));
        // Claims lanes greedily: each family keeps its first qualifying lane and each lane goes to
        // one family, and since List.sort is stable, full ties stay in family-then-lane order.
        for (FamilyEvidence evidence : significant) {
            String key = ORDER[evidence.family()];
            if (out.containsKey(key) || taken[evidence.lane()]) continue;
            out.put(key, evidence.lane());
            taken[evidence.lane()] = true;
        }
        // 3. Неподтверждённые классы расставляем равномерно по свободным рядам.
        for (int family = 0; family < ORDER.length; family++) {
            String key = ORDER[family];
            if (out.containsKey(key)) continue;
            // Spreads ideal positions evenly from lane 0 to the last lane, so with 6 lanes rank r
            // aims at lane r.
            double ideal = (double) family * (laneCount - 1) / (ORDER.length - 1);
            int best = -1;
            double bestDistance = Double.POSITIVE_INFINITY;
            for (int lane = 0; lane < laneCount; lane++) {
                // Taken lanes are skipped only when there are at least as many lanes as families,
                // so with fewer lanes families share. Example with 3 lanes and nothing seeded:
                // ideals 0, 0.4, 0.8, 1.2, 1.6 and 2 give lanes 0, 0, 1, 1, 2 and 2.
                if (laneCount >= ORDER.length && taken[lane]) continue;
                double distance = Math.abs(lane - ideal);
                // The strict comparison keeps the lower lane when two lanes are equally near.
                if (distance < bestDistance) { bestDistance = distance; best = lane; }
            }
            if (best == -1) best = (int) Math.round(ideal);
            out.put(key, best);
            taken[best] = true;
        }
        // Every family ends up with a lane, so preferred always holds a key for each family.
        return Map.copyOf(out);
    }

    private record FamilyEvidence(int family, int lane, int count, double purity) {}

    /**
     * 1.0 на предпочтительном ряду семейства, меньше по мере удаления от него;
     * 0.0 для блоков вне анализированных регионов.
     */
    public double preference(int index, String category) {
        Region region = regions.get(index);
        if (region == null) return 0.0;
        int preferredLane = region.preferred().getOrDefault(family(category), -1);
        if (preferredLane < 0) return 0.0;
        // Example: with 5 lanes, a preferred lane 0 and a block on lane 2, the score is 1 - 2/4 =
        // 0.5. The max(1, …) guards the division, though kept regions always have at least two
        // lanes.
        return 1.0 - (double) Math.abs(preferredLane - region.lane(index))
            / Math.max(1, region.laneCount() - 1);
    }

    public boolean sameRegion(int a, int b) {
        // Regions are compared by identity, and a b outside every region gives null, which never
        // equals a's region.
        return regions.containsKey(a) && regions.get(a) == regions.get(b);
    }

    public Axis axis(int index) {
        Region region = regions.get(index);
        return region == null ? Axis.NONE : region.axis();
    }

    public int lane(int index) {
        Region region = regions.get(index);
        return region == null ? -1 : region.lane(index);
    }

    /** -1.0 для клетки из другого региона, иначе предпочтение её ряда для категории. */
    public double emptyPlacementScore(int sourceIndex, int destIndex, String category) {
        // -1 sits below every same-region score, which lies between 0 and 1, so a cell from
        // another region always ranks last.
        if (!sameRegion(sourceIndex, destIndex)) return -1.0;
        return preference(destIndex, category);
    }

    /**
     * true, если источник стоит не на своём ряду, а в его регионе есть пустая клетка на
     * подходящем для категории ряду.
     */
    public boolean shouldUsePreferredEmpty(int sourceIndex, String category, List<Integer> empties) {
        // A source outside every region is never moved. Example with 5 lanes: a source two lanes
        // from its row scores 0.5 and stays, while one three lanes off scores 0.25 and qualifies.
        // An empty cell must score 0.9, which only its exact preferred lane reaches, since one
        // lane off already gives 0.75.
        if (axis(sourceIndex) == Axis.NONE || preference(sourceIndex, category) > 0.35) return false;
        for (int empty : empties) {
            if (sameRegion(sourceIndex, empty) && preference(empty, category) >= 0.9) return true;
        }
        return false;
    }

    /** Число блоков, вошедших в анализированные регионы. */
    public int analyzedBlocks() { return regions.size(); }
}
