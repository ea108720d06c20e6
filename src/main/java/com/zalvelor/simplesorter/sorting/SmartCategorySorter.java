/*
 * Plans and carries out item moves across a set of containers in one sorting pass. `sort`
 * snapshots every container and records each container's strict family. It then builds layout and
 * column analyses from one position-ordered list. From there it either picks one target container
 * per item key and moves live slots toward it, or hands the whole job to `WarehouseReorganizer`
 * when auto organization applies. Counts, fits and ranks all come from the snapshots taken before
 * any move, so later decisions do not see earlier moves. Afterwards containers are compacted,
 * effects play if anything moved, and the totals are returned.
 */
package com.zalvelor.simplesorter.sorting;

import com.zalvelor.simplesorter.settings.SortingMode;
import com.zalvelor.simplesorter.settings.SortingWandSettings;
import com.zalvelor.simplesorter.visual.SortingVisuals;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.items.IItemHandler;

public final class SmartCategorySorter {
    private SmartCategorySorter() {
    }

    /**
     * Returns the number of containers, items moved, move operations, distinct touched positions,
     * slots whose key had no target (`missing`), and the mode id; `range` is only passed through
     * to the result.
     */
    public static SortingResult sort(ServerLevel level, List<ContainerRef> containers, int range, SortingWandSettings settings) {
        // `smartMode` gates the layout and column analyses, category fallback, family reservation
        // and compaction of every container rather than only touched ones.
        boolean smartMode = settings.mode() == SortingMode.SMART_CATEGORIES;
        List<StorageSnapshot> snapshots = new ArrayList<>();
        Map<StackKey, SortCategory> categories = new LinkedHashMap<>();
        Map<StackKey, ItemStack> samples = new LinkedHashMap<>();
        Map<StackKey, List<StorageSnapshot>> originalHomes = new LinkedHashMap<>();
        // `categoryHomes` maps a category label to the containers that held it; `compatibleCache`
        // memoizes, per requested label, the containers with compatible labels so that union is
        // built once per label.
        Map<String, List<StorageSnapshot>> categoryHomes = new HashMap<>();
        Map<String, List<StorageSnapshot>> compatibleCache = new HashMap<>();

        for (ContainerRef container : containers) {
            // `snapshot` also fills `categories` and `samples` as a side effect, so both maps are
            // filled in the order of the input `containers` list, not the sorted order.
            snapshots.add(snapshot(container, categories, samples));
        }
        // Sorting by the `m_121878_` long of each position gives a stable order. Every index
        // handed to `WarehouseLayout` and `WarehouseColumns` is a position in this list, so the
        // sort must happen before `indexByStorage` is built.
        snapshots.sort(Comparator.comparingLong(snapshot -> snapshot.ref().pos().m_121878_()));
        Map<StorageSnapshot, String> strictFamilies = new IdentityHashMap<>();
        // Each container gets `""` when it has no stacks, the shared family when all stacks agree,
        // and null as soon as two families differ. Later `equals` checks against this value
        // therefore never match a mixed container.
        for (StorageSnapshot homogeneous : snapshots) {
            String foundFamily = "";
            for (int slot = 0; slot < homogeneous.ref().handler().getSlots(); slot++) {
                ItemStack currentStack = homogeneous.ref().handler().getStackInSlot(slot);
                if (currentStack.m_41619_()) {
                    continue;
                }
                String currentFamily = StrictStackClassifier.family(currentStack);
                if (foundFamily.isEmpty()) {
                    foundFamily = currentFamily;
                } else if (!foundFamily.equals(currentFamily)) {
                    foundFamily = null;
                    break;
                }
            }
            strictFamilies.put(homogeneous, foundFamily);
        }
        // Identity keys map each snapshot to its index in the sorted list; the analyses and every
        // later lookup work in these indexes.
        Map<StorageSnapshot, Integer> indexByStorage = new IdentityHashMap<>();
        List<WarehouseLayout.Node> layoutNodes = new ArrayList<>(snapshots.size());
        for (int i = 0; i < snapshots.size(); i++) {
            StorageSnapshot snapshot = snapshots.get(i);
            indexByStorage.put(snapshot, i);
            var pos = snapshot.ref().pos();
            layoutNodes.add(new WarehouseLayout.Node(pos.m_123341_(), pos.m_123342_(), pos.m_123343_(), snapshot.occupied(), snapshot.labels()));
        }
        // Outside smart mode both analyses are still built, from an empty list, so later calls on
        // them need no null checks.
        WarehouseLayout warehouseLayout = smartMode ? WarehouseLayout.analyze(layoutNodes) : WarehouseLayout.analyze(List.of());
        WarehouseColumns columns = smartMode
                ? WarehouseColumns.analyze(layoutNodes.stream()
                .map(node -> new WarehouseColumns.Node(node.x(), node.y(), node.z(), node.occupied(), node.labels()))
                .toList())
                : WarehouseColumns.analyze(List.of());
        // Only containers whose column role is non-empty are grouped; `chooseHome` looks a group
        // up by `WarehouseLayout.family(label)`.
        Map<String, List<StorageSnapshot>> columnHomes = new HashMap<>();
        for (StorageSnapshot snapshot : snapshots) {
            String columnRole = columns.role(indexByStorage.get(snapshot));
            if (!columnRole.isEmpty()) {
                columnHomes.computeIfAbsent(columnRole, ignored -> new ArrayList<>()).add(snapshot);
            }
        }
        // Auto organization needs smart mode, the setting, and at least three analyzed blocks.
        // When it applies, home finding and the slot loop are skipped entirely.
        boolean releasedAutoOrganization = smartMode
                && settings.autoOrganize()
                && warehouseLayout.analyzedBlocks() >= 3;
        if (!releasedAutoOrganization) {
            // Holders of each key are appended in sorted order, so `originalHomes.get(0)` is the
            // first holder by position.
            for (StorageSnapshot snapshot : snapshots) {
                for (StackKey key : snapshot.counts().keySet()) {
                    originalHomes.computeIfAbsent(key, ignored -> new ArrayList<>()).add(snapshot);
                }
                for (String label : snapshot.labels().keySet()) {
                    categoryHomes.computeIfAbsent(label, ignored -> new ArrayList<>()).add(snapshot);
                }
            }
        }

        // `targets` may map a key to null. `createdReserved` marks keys redirected into a reserved
        // empty container, which changes the move rules later on.
        Map<StackKey, StorageSnapshot> targets = new LinkedHashMap<>();
        Set<StackKey> createdReserved = new HashSet<>();
        // `reservedByFamily` and `plannedSlots` track empty containers reserved per strict family
        // and their remaining slot budget. `externallyReserved` stops a new reservation from
        // picking an already reserved container.
        Map<String, List<StorageSnapshot>> reservedByFamily = new LinkedHashMap<>();
        Map<StorageSnapshot, Integer> plannedSlots = new IdentityHashMap<>();
        Set<StorageSnapshot> externallyReserved = new HashSet<>();
        // Empty means no occupied slot at snapshot time; these are the only reservation
        // candidates.
        List<StorageSnapshot> emptySnapshots = snapshots.stream()
                .filter(snapshot -> snapshot.occupied() == 0)
                .toList();
        if (!releasedAutoOrganization)
            for (StackKey key : samples.keySet()) {
                SortCategory category = categories.get(key);
                if (category == null || !category.moveAllowed()) {
                    continue;
                }
                String label = category.id();
                ItemStack sample = samples.get(key);
                List<StorageSnapshot> sources = originalHomes.getOrDefault(key, List.of());
                // The union holds containers whose label scores at least 0.50 under
                // `RoutingPolicy.compatibility`. It is empty when the label allows no category
                // fallback.
                List<StorageSnapshot> compatible = smartMode
                        ? compatibleCache.computeIfAbsent(label, requestedLabel -> {
                    Set<StorageSnapshot> result = new LinkedHashSet<>();
                    if (!RoutingPolicy.allowsCategoryFallback(requestedLabel)) {
                        return List.copyOf(result);
                    }
                    for (var entry : categoryHomes.entrySet()) {
                        if (RoutingPolicy.compatibility(requestedLabel, entry.getKey()) >= 0.50D) {
                            result.addAll(entry.getValue());
                        }
                    }
                    return List.copyOf(result);
                })
                        : List.of();
                // The result is null only when no container held the key.
                StorageSnapshot target = chooseHome(key, label, sample, smartMode, sources, compatible,
                        columnHomes.getOrDefault(WarehouseLayout.family(label), List.of()),
                        warehouseLayout, columns, strictFamilies, indexByStorage);
                // This block may replace the chosen target with an empty container reserved for
                // the sample's strict family.
                if (smartMode && !sources.isEmpty()) {
                    // An empty `family` disables the reservation branch below for labels without
                    // category fallback.
                    String family = RoutingPolicy.allowsCategoryFallback(label)
                            ? StrictStackClassifier.family(sample)
                            : "";
                    // The source is the first holder in a conflicting column, otherwise the holder
                    // with the lowest fit. The `orElse` cannot be reached because `sources` is
                    // non-empty here.
                    StorageSnapshot source = sources.stream()
                            .filter(source2 -> columns.conflicts(indexByStorage.get(source2), label))
                            .findFirst()
                            .orElseGet(() -> sources.stream()
                            .min(Comparator.comparingDouble(storage -> storage.fit(key, label)))
                            .orElse(sources.get(0)));
                    int sourceIndex = indexByStorage.get(source);
                    // This counts occupied slots not holding this key; for example, 10 occupied
                    // slots with 3 of the key gives 7.
                    int sourceMisplaced = source.occupied() - source.slotCounts().getOrDefault(key, 0);
                    boolean pollutedByColumn = columns.conflicts(sourceIndex, label);
                    // This is true when there is no target, the target would take none of the
                    // sample, or the target's column conflicts with the label.
                    boolean lacksSuitableColumn = target == null
                            || !canReceiveSample(target.ref().handler(), sample)
                            || columns.conflicts(indexByStorage.get(target), label);
                    // Starting a new family in a preferred empty container is only considered when
                    // no columns are active.
                    boolean shouldStartFamily = !columns.active()
                            && warehouseLayout.shouldUsePreferredEmpty(
                            sourceIndex,
                            label,
                            emptySnapshots.stream().map(indexByStorage::get).toList());
                    boolean collapsedContainer = pollutedByColumn
                            || (lacksSuitableColumn
                            && (RoutingPolicy.shouldClaimEmpty(source.fit(key, label), sourceMisplaced, false)
                            || shouldStartFamily));
                    // `pollutedByColumn` alone satisfies both conditions. Otherwise the source
                    // must lack a suitable column and either claim an empty container or start a
                    // family.
                    if (!family.isEmpty() && collapsedContainer && (lacksSuitableColumn || pollutedByColumn)) {
                        int sourceCount = source.counts().getOrDefault(key, 1);
                        int stackLimit = sample.m_41741_();
                        // This is a ceiling division with at least one slot. For example, 130
                        // items with a limit of 64 give (130+63)/64 = 3. A missing count counts as
                        // 1, and `Math.max` guards a zero limit.
                        int wholeSlots = Math.max(1, (sourceCount + stackLimit - 1) / Math.max(1, stackLimit));
                        StorageSnapshot reserved = null;
                        // A container already reserved for this family is reused only if the
                        // column rules allow it and its remaining budget covers `wholeSlots`.
                        for (StorageSnapshot candidate : reservedByFamily.getOrDefault(family, List.of())) {
                            int candidateIndex = indexByStorage.get(candidate);
                            if (columns.allowsDestination(sourceIndex, candidateIndex, label)
                                    && plannedSlots.getOrDefault(candidate, 0) >= wholeSlots
                                    && canReceiveSample(candidate.ref().handler(), sample)) {
                                reserved = candidate;
                                break;
                            }
                        }
                        if (reserved == null) {
                            // Unreserved empty containers are ranked by column preference ×4.0
                            // plus placement score ×0.10, highest first. Ties go to the nearer
                            // container by `m_123331_`, then to the lower position long. The size
                            // and acceptance filters run after sorting, so the best-ranked
                            // container that passes wins.
                            reserved = emptySnapshots.stream()
                                    .filter(candidate -> !externallyReserved.contains(candidate))
                                    .filter(candidate -> columns.allowsDestination(sourceIndex, indexByStorage.get(candidate), label))
                                    .sorted(Comparator.<StorageSnapshot>comparingDouble(
                                                    candidate -> columns.preference(sourceIndex, indexByStorage.get(candidate), label) * 4.0D
                                                            + warehouseLayout.emptyPlacementScore(sourceIndex, indexByStorage.get(candidate), label) * 0.10D)
                                            .reversed()
                                            .thenComparingDouble(candidate -> candidate.ref().pos().m_123331_(source.ref().pos()))
                                            .thenComparingLong(candidate -> candidate.ref().pos().m_121878_()))
                                    .filter(candidate -> candidate.ref().handler().getSlots() >= wholeSlots)
                                    .filter(candidate -> canReceiveSample(candidate.ref().handler(), sample))
                                    .findFirst()
                                    .orElse(null);
                            if (reserved != null) {
                                reservedByFamily.computeIfAbsent(family, ignored -> new ArrayList<>()).add(reserved);
                                // A new reservation starts with its full slot count as budget; the
                                // subtraction below then charges this key.
                                plannedSlots.put(reserved, reserved.ref().handler().getSlots());
                                externallyReserved.add(reserved);
                            }
                        }
                        if (reserved != null) {
                            // For example, a 27-slot container taking a key that needs 3 slots
                            // keeps 24 for later keys of the same family.
                            plannedSlots.put(reserved, plannedSlots.getOrDefault(reserved, 0) - wholeSlots);
                            target = reserved;
                            createdReserved.add(key);
                        }
                    }
                }
                targets.put(key, target);
            }

        int indexedItems = 0;
        int indexedOperations = 0;
        int missing = 0;
        List<MoveRecord> records = new ArrayList<>();
        Set<BlockPos> touched = new HashSet<>();
        // Every move adds both positions to `touched`, but only the first 96 moves between
        // different positions are kept as records for the visuals.
        MoveListener listener = record -> {
            touched.add(record.sourcePos());
            touched.add(record.targetPos());
            if (records.size() < 96 && !record.sourcePos().equals(record.targetPos())) {
                records.add(record);
            }
        };
        if (!releasedAutoOrganization)
            for (StorageSnapshot source : snapshots) {
                IItemHandler handler = source.ref().handler();
                for (int slot = 0; slot < handler.getSlots(); slot++) {
                    ItemStack stack = handler.getStackInSlot(slot);
                    if (stack.m_41619_()) {
                        continue;
                    }
                    StackKey key = StackKey.of(stack);
                    SortCategory category = categories.get(key);
                    if (category == null || !category.moveAllowed()) {
                        continue;
                    }
                    StorageSnapshot target = targets.get(key);
                    // `missing` counts slots, not keys.
                    if (target == null) {
                        missing++;
                        continue;
                    }
                    if (target == source) {
                        continue;
                    }

                    double sourceFit = source.fit(key, category.id());
                    double targetFit = target.fit(key, category.id());
                    double sourceRank = source.rank(key, category.id());
                    double targetRank = target.rank(key, category.id());
                    int sourceCount = source.counts().getOrDefault(key, 0);
                    int targetCount = target.counts().getOrDefault(key, 0);

                    // This is true when the target already held this exact key at snapshot time.
                    boolean exactReserved = targetCount > 0;
                    boolean shouldMove = RoutingPolicy.shouldRelocate(sourceFit, targetFit, sourceRank, targetRank, exactReserved);
                    // For example, with equal ranks, a target fit of 0.70 and a source fit of 0.75
                    // give 0.77 ≥ 0.75, so the move happens if the target held at least as many
                    // items.
                    if (!shouldMove && exactReserved && Math.abs(targetRank - sourceRank) < 0.00001D) {
                        // On equal rank, an existing home that fits about as well and holds more wins.
                        shouldMove = targetFit + 0.07D >= sourceFit && targetCount >= sourceCount;
                    }
                    // Within the same region, a well-fitting target with clearly higher
                    // layout preference wins.
                    if (!shouldMove && smartMode && target.occupied() > 0
                            && warehouseLayout.sameRegion(indexByStorage.get(source), indexByStorage.get(target))
                            && targetFit >= 0.78D
                            && targetFit >= sourceFit - 0.015D
                            && targetRank >= sourceRank - 0.035D
                            && warehouseLayout.preference(indexByStorage.get(target), category.id())
                            - warehouseLayout.preference(indexByStorage.get(source), category.id()) >= 0.58D) {
                        shouldMove = true;
                    }
                    // Reserved empty containers only take items from conflicting
                    // or poorly fitting mixed sources.
                    if (createdReserved.contains(key) && target.occupied() == 0) {
                        shouldMove = columns.conflicts(indexByStorage.get(source), category.id())
                                || source.fit(key, category.id()) < 0.35D
                                && source.occupied() > source.slotCounts().getOrDefault(key, 0);
                    }
                    // The column rules apply after the reserved rule. A conflicting target vetoes
                    // the move, while a conflicting source with a matching, receiving target
                    // forces it.
                    if (columns.active()
                            && columns.conflicts(indexByStorage.get(target), category.id())) {
                        shouldMove = false;
                    } else if (columns.active()
                            && columns.conflicts(indexByStorage.get(source), category.id())
                            && columns.matches(indexByStorage.get(target), category.id())
                            && canReceiveSample(target.ref().handler(), stack)) {
                        shouldMove = true;
                    }
                    // Even a forced move is cancelled if the source already matches the column, or
                    // sits in an established column that the target does not match.
                    if (columns.active()) {
                        int sourceIndex = indexByStorage.get(source);
                        int targetIndex = indexByStorage.get(target);
                        if (columns.matches(sourceIndex, category.id())) {
                            shouldMove = false;
                        } else if (columns.hasEstablishedColumn(sourceIndex, category.id())
                                && !columns.matches(targetIndex, category.id())) {
                            // Items of an established column only move into a matching column.
                            shouldMove = false;
                        }
                    }
                    // A well-fitting source stays unless the target is clearly better.
                    if (!createdReserved.contains(key) && sourceFit >= 0.64D
                            && targetFit <= sourceFit + 0.12D) {
                        shouldMove = false;
                    }
                    // Items move only into a container that was empty at snapshot time or whose
                    // single strict family equals the stack's; mixed (null) targets never receive.
                    if (shouldMove && (target.occupied() <= 0
                            || StrictStackClassifier.family(stack).equals(strictFamilies.get(target)))) {
                        // An operation is counted only when at least one item actually moved.
                        int moved = InventoryMover.moveSlotToTargets(source.ref(), slot, List.of(target.ref()), listener);
                        if (moved > 0) {
                            indexedItems += moved;
                            indexedOperations++;
                        }
                    }
                }
            }
        int layoutItems = 0;
        int layoutOperations = 0;
        if (releasedAutoOrganization) {
            // The reorganizer gets the original list and the same listener, so its moves feed
            // `touched` and `records` like indexed moves.
            WarehouseReorganizer.Result layoutPlan = WarehouseReorganizer.organize(containers, listener);
            layoutItems = layoutPlan.movedItems();
            layoutOperations = layoutPlan.movedOperations();
            indexedItems += layoutItems;
            indexedOperations += layoutOperations;
        }

        // Outside category mode only containers touched by moves are compacted.
        for (StorageSnapshot snapshot : snapshots) {
            // Each compacted container counts its moved items and one operation.
            if ((smartMode || touched.contains(snapshot.ref().pos())) && InventoryMover.needsCompaction(snapshot.ref())) {
                int moved = InventoryMover.cleanUpContainer(snapshot.ref(), listener);
                if (moved > 0) {
                    indexedItems += moved;
                    indexedOperations++;
                }
            }
        }

        // Effects play when anything moved, compaction included.
        if (indexedItems > 0) {
            SortingVisuals.playSortingEffects(level, touched, records, settings);
        }
        return new SortingResult(containers.size(), indexedItems, indexedOperations, touched.size(), missing, range, settings.mode().id());
    }

    /**
     * Per key, `counts` sums stack sizes and `slots` counts slots. `labels` counts slots per
     * movable category except "misc", and `occupied` counts all slots that were not skipped.
     */
    private static StorageSnapshot snapshot(ContainerRef container, Map<StackKey, SortCategory> categories,
                                            Map<StackKey, ItemStack> samples) {
        Map<StackKey, Integer> counts = new LinkedHashMap<>();
        Map<StackKey, Integer> slots = new HashMap<>();
        Map<String, Integer> labels = new HashMap<>();
        int occupied = 0;
        IItemHandler handler = container.handler();
        for (int slot = 0; slot < handler.getSlots(); slot++) {
            ItemStack stack = handler.getStackInSlot(slot);
            if (stack.m_41619_()) {
                continue;
            }
            occupied++;
            StackKey key = StackKey.of(stack);
            counts.merge(key, stack.m_41613_(), Integer::sum);
            slots.merge(key, 1, Integer::sum);
            // The first stack seen per key supplies the sample; later containers never replace it.
            samples.putIfAbsent(key, stack.m_255036_(1));
            // Each key is resolved once and the category is shared by every container that holds
            // it.
            SortCategory category = categories.computeIfAbsent(key, ignored -> ItemCategoryResolver.resolve(stack));
            if (category.moveAllowed() && !"misc".equals(category.id())) {
                labels.merge(category.id(), 1, Integer::sum);
            }
        }
        return new StorageSnapshot(container, counts, slots, labels, occupied);
    }

    /**
     * Returns null only when nothing held the key. Candidates are the holders, plus compatible and
     * column homes in smart fallback mode. Families must match and column permission is required,
     * except for holders of the key. A non-holder must fit at least 0.64, or match the column with
     * at most 8 occupied slots.
     */
    private static StorageSnapshot chooseHome(StackKey key, String label, ItemStack sample, boolean smart,
                                              List<StorageSnapshot> originalHomes, List<StorageSnapshot> compatibleHomes,
                                              List<StorageSnapshot> columnHomes, WarehouseLayout layout,
                                              WarehouseColumns columns,
                                              Map<StorageSnapshot, String> strictFamilies,
                                              Map<StorageSnapshot, Integer> indexByStorage) {
        if (originalHomes.isEmpty()) {
            return null;
        }
        Set<StorageSnapshot> uniqueCandidates = new LinkedHashSet<>(originalHomes);
        if (smart && RoutingPolicy.allowsCategoryFallback(label)) {
            uniqueCandidates.addAll(compatibleHomes);
            uniqueCandidates.addAll(columnHomes);
        }
        List<StorageSnapshot> candidates = new ArrayList<>();
        // The first holder by position is the reference point for column permission and
        // preference.
        int sourceIndex = indexByStorage.get(originalHomes.get(0));
        String sampleFamily = StrictStackClassifier.family(sample);
        for (StorageSnapshot snapshot : uniqueCandidates) {
            // Empty containers pass regardless of family; occupied ones need exactly the sample's
            // family.
            boolean families = snapshot.occupied() <= 0 || sampleFamily.equals(strictFamilies.get(snapshot));
            if (!families) {
                continue;
            }
            if (smart && !columns.allowsDestination(sourceIndex, indexByStorage.get(snapshot), label)
                    && !snapshot.counts().containsKey(key)) {
                continue;
            }
            boolean exact = snapshot.counts().containsKey(key);
            double fit = snapshot.fit(key, label);
            boolean sameColumnCapacity = columns.matches(indexByStorage.get(snapshot), label) && snapshot.occupied() <= 8;
            if (exact || (smart && RoutingPolicy.allowsCategoryFallback(label)
                    && (fit >= 0.64D || sameColumnCapacity))) {
                candidates.add(snapshot);
            }
        }
        if (candidates.isEmpty()) {
            // The result falls back to the first holder when no candidate survived the filters.
            return originalHomes.get(0);
        }
        StorageSnapshot anchor = originalHomes.get(0);
        int anchorIndex = indexByStorage.get(anchor);
        // The score is rank plus column preference ×2.0 when columns are active. Otherwise layout
        // preference ×0.045 is added only within the anchor's region. The highest score comes
        // first, then the larger count of the key, then the lower position long.
        candidates.sort(Comparator.<StorageSnapshot>comparingDouble(
                        snapshot -> snapshot.rank(key, label)
                                + (columns.active()
                                ? columns.preference(anchorIndex, indexByStorage.get(snapshot), label) * 2.0D
                                : layout.sameRegion(anchorIndex, indexByStorage.get(snapshot))
                                ? layout.preference(indexByStorage.get(snapshot), label) * 0.045D
                                : 0.0D))
                .reversed()
                .thenComparing(Comparator.comparingInt(
                        (StorageSnapshot snapshot) -> snapshot.counts().getOrDefault(key, 0)).reversed())
                .thenComparingLong(snapshot -> snapshot.ref().pos().m_121878_()));
        // The first candidate that accepts the sample wins. Failing that, the first candidate
        // already holding the key wins, and failing that, the first holder.
        for (StorageSnapshot snapshot : candidates) {
            if (canReceiveSample(snapshot.ref().handler(), sample)) {
                return snapshot;
            }
        }
        return candidates.stream()
                .filter(snapshot -> snapshot.counts().containsKey(key))
                .findFirst()
                .orElse(originalHomes.get(0));
    }

    /**
     * Tries a simulated insert into every slot for which `m_41619_` is true, or which matches the
     * sample by `m_150942_` and is below its limit. The result is true as soon as any slot would
     * take part of the sample. A handler that throws counts as unable to receive.
     */
    private static boolean canReceiveSample(IItemHandler handler, ItemStack sample) {
        if (sample == null || sample.m_41619_()) {
            return false;
        }
        try {
            for (int slot = 0; slot < handler.getSlots(); slot++) {
                ItemStack existing = handler.getStackInSlot(slot);
                if (existing.m_41619_() || ItemStack.m_150942_(existing, sample)
                        && existing.m_41613_() < existing.m_41741_()) {
                    // Passing true asks `IItemHandler.insertItem` to simulate, so the handler's
                    // contents are left as they were.
                    ItemStack unused = handler.insertItem(slot, sample, true);
                    if (unused.m_41613_() < sample.m_41613_()) {
                        return true;
                    }
                }
            }
            return false;
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    /**
     * Keys compare by item and tag through record equality, so the same item with equal tags
     * shares one key; a stack without a tag gets a null tag.
     */
    private record StackKey(Item item, CompoundTag tag) {
        static StackKey of(ItemStack stack) {
            CompoundTag tag = stack.m_41783_();
            return new StackKey(stack.m_41720_(), tag == null ? null : tag.m_6426_());
        }
    }

    /**
     * `StorageSnapshot` is a record with value-based equality over its maps, which is why the
     * planning maps above are keyed by identity. `fit` passes the label as both arguments along
     * with the key's slot count, and `rank` combines that fit with the key's item count.
     */
    private record StorageSnapshot(ContainerRef ref, Map<StackKey, Integer> counts, Map<StackKey, Integer> slotCounts,
                                   Map<String, Integer> labels, int occupied) {
        double fit(StackKey key, String label) {
            return RoutingPolicy.contextualFit(labels, occupied, label, label, slotCounts.getOrDefault(key, 0));
        }

        double rank(StackKey key, String label) {
            return RoutingPolicy.rank(fit(key, label), counts.getOrDefault(key, 0));
        }
    }
}
