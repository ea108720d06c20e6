/*
 * Reorganises items among the containers found within a radius of the player, in one of four modes
 * chosen from sanitised wand settings. sortAroundPlayer scans once and hands the same container
 * list to one mode method. Each mode walks source slots, picks ordered destination containers,
 * lets InventoryMover move the items, and then runs a cleanup pass over every container. A
 * tracking listener built per run collects every move and the positions it touched, and these feed
 * both the visual effects and the changed-container count in the returned SortingResult.
 * Smart-category mode first profiles each container, gives it a category role and builds ranked
 * target lists per category before any item moves.
 */
package com.zalvelor.simplesorter.sorting;

import com.zalvelor.simplesorter.registry.ModItems;
import com.zalvelor.simplesorter.settings.SortingWandSettings;
import com.zalvelor.simplesorter.visual.SortingVisuals;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * Stateless: every call builds its own lists, maps and listener, so nothing carries over between
 * sorts.
 */
public final class SortingManager {

    // Если контейнер хотя бы на 60% забит одним типом предметов,
    // то он считается сильной целью для этой роли.
    private static final double STRONG_TARGET_CONFIDENCE = 0.60D;

    /**
     * Only static methods are used, so no instance is ever created.
     */
    private SortingManager() {
    }

    /**
     * Entry point for one wand use. Settings are sanitised first, so the radius and mode used
     * below, and reported back, come from the cleaned copy. With no containers in range it returns
     * a result with zero scanned containers, which SortingResult.used() reports as unused, and no
     * mode method runs.
     */
    public static SortingResult sortAroundPlayer(ServerLevel level, Player player, SortingWandSettings settings) {
        SortingWandSettings safeSettings = settings.sanitized();
        int radius = safeSettings.radius();
        List<ContainerRef> containers = ContainerScanner.scanRadius(level, player.blockPosition(), radius);

        if (containers.isEmpty()) {
            return new SortingResult(0, 0, 0, 0, 0, radius, safeSettings.mode().id());
        }

        // The switch expression must cover every mode constant, so a new mode without a case here
        // would not compile.
        return switch (safeSettings.mode()) {
            case SMART_CATEGORIES -> sortSmartCategories(level, containers, radius, safeSettings);
            case COMPACT_STACKS -> sortCompactStacks(level, containers, radius, safeSettings);
            case MATCH_EXISTING -> sortMatchExisting(level, containers, radius, safeSettings);
            case PLAYER_DEPOSIT -> sortPlayerDeposit(level, player, containers, radius, safeSettings);
        };
    }

    /**
     * Moves each movable stack into other containers that already hold the same item with the same
     * components. A stack with no such container elsewhere is counted as a miss and left in place.
     */
    private static SortingResult sortMatchExisting(
            ServerLevel level,
            List<ContainerRef> containers,
            int radius,
            SortingWandSettings settings
    ) {
        int movedItems = 0;
        int movedStacks = 0;
        int noTargetStacks = 0;
        List<MoveRecord> moves = new ArrayList<>();
        Set<BlockPos> changedContainers = new HashSet<>();
        MoveListener moveListener = trackingListener(moves, changedContainers);

        for (ContainerRef source : containers) {
            IItemHandler sourceHandler = source.handler();

            for (int slot = 0; slot < sourceHandler.getSlots(); slot++) {
                ItemStack stack = sourceHandler.getStackInSlot(slot);

                if (!canMove(stack)) {
                    continue;
                }

                // Destinations exclude the source itself and are ordered by how many matching
                // items each already holds.
                List<ContainerRef> destinations = containersContainingExactStack(containers, stack, source);

                if (destinations.isEmpty()) {
                    noTargetStacks++;
                    continue;
                }

                int moved = InventoryMover.moveSlotToTargets(source, slot, destinations, moveListener);

                // movedStacks counts source slots that gave up at least one item, whether or not
                // the slot was emptied.
                if (moved > 0) {
                    movedItems += moved;
                    movedStacks++;
                }
            }
        }

        // Cleanup runs after all slot moves and goes through the same listener, so its moves also
        // reach the effects and the changed set. Its whole item total counts as a single extra
        // stack.
        int cleanedItems = cleanUpContainers(containers, moveListener);

        if (cleanedItems > 0) {
            movedItems += cleanedItems;
            movedStacks++;
        }

        playEffects(level, changedContainers, moves, settings, movedItems);

        // The role count slot of the result carries the number of distinct positions touched by
        // moves.
        return new SortingResult(containers.size(), movedItems, movedStacks, countNonEmptyContainers(changedContainers), noTargetStacks, radius, settings.mode().id());
    }

    /**
     * Only tops up partial stacks. Destinations are containers elsewhere holding a matching stack
     * with room left, ranked by that room, and merging goes through mergeSlotIntoExistingStacks
     * instead of moveSlotToTargets.
     */
    private static SortingResult sortCompactStacks(
            ServerLevel level,
            List<ContainerRef> containers,
            int radius,
            SortingWandSettings settings
    ) {
        int movedItems = 0;
        int movedStacks = 0;
        int noTargetStacks = 0;
        List<MoveRecord> moves = new ArrayList<>();
        Set<BlockPos> changedContainers = new HashSet<>();
        MoveListener moveListener = trackingListener(moves, changedContainers);

        for (ContainerRef source : containers) {
            IItemHandler sourceHandler = source.handler();

            for (int slot = 0; slot < sourceHandler.getSlots(); slot++) {
                ItemStack stack = sourceHandler.getStackInSlot(slot);

                if (!canMove(stack)) {
                    continue;
                }

                // A matching container whose matching stacks are all full does not qualify, so it
                // is never chosen here.
                List<ContainerRef> destinations = containersContainingPartialExactStack(containers, stack, source);

                if (destinations.isEmpty()) {
                    noTargetStacks++;
                    continue;
                }

                int moved = InventoryMover.mergeSlotIntoExistingStacks(source, slot, destinations, moveListener);

                if (moved > 0) {
                    movedItems += moved;
                    movedStacks++;
                }
            }
        }

        int cleanedItems = cleanUpContainers(containers, moveListener);

        if (cleanedItems > 0) {
            movedItems += cleanedItems;
            movedStacks++;
        }

        playEffects(level, changedContainers, moves, settings, movedItems);

        return new SortingResult(containers.size(), movedItems, movedStacks, countNonEmptyContainers(changedContainers), noTargetStacks, radius, settings.mode().id());
    }


    /**
     * Deposits from the player's own inventory into nearby containers that already hold the exact
     * item, like match-existing mode but with the player as the only source.
     */
    private static SortingResult sortPlayerDeposit(
            ServerLevel level,
            Player player,
            List<ContainerRef> containers,
            int radius,
            SortingWandSettings settings
    ) {
        int movedItems = 0;
        int movedStacks = 0;
        int noTargetStacks = 0;
        List<MoveRecord> moves = new ArrayList<>();
        Set<BlockPos> changedContainers = new HashSet<>();
        MoveListener moveListener = trackingListener(moves, changedContainers);

        Inventory inventory = player.getInventory();
        // Caps the scan at the main inventory size from InventoryMover, or at the real container
        // size if that is smaller, so slots beyond that bound are never read.
        int maxSlot = Math.min(InventoryMover.PLAYER_MAIN_INVENTORY_SLOTS, inventory.getContainerSize());

        for (int slot = 0; slot < maxSlot; slot++) {
            ItemStack stack = inventory.getItem(slot);

            // The sorting wand itself is never deposited, and neither are empty or disallowed
            // stacks.
            if (!canMove(stack) || stack.getItem() == ModItems.SORTING_WAND) {
                continue;
            }

            // A null source turns off the self-exclusion, since no container is the origin here.
            List<ContainerRef> destinations = containersContainingExactStack(containers, stack, null);

            if (destinations.isEmpty()) {
                noTargetStacks++;
                continue;
            }

            int moved = InventoryMover.movePlayerSlotToTargets(player, slot, destinations, moveListener);

            if (moved > 0) {
                movedItems += moved;
                movedStacks++;
            }
        }

        int cleanedItems = cleanUpContainers(containers, moveListener);

        if (cleanedItems > 0) {
            movedItems += cleanedItems;
            movedStacks++;
        }

        playEffects(level, changedContainers, moves, settings, movedItems);

        return new SortingResult(containers.size(), movedItems, movedStacks, countNonEmptyContainers(changedContainers), noTargetStacks, radius, settings.mode().id());
    }

    /**
     * Profiles, roles and target lists are computed once from the contents before any move, so
     * they do not shift while items move during the run.
     */
    private static SortingResult sortSmartCategories(
            ServerLevel level,
            List<ContainerRef> containers,
            int radius,
            SortingWandSettings settings
    ) {
        Map<ContainerRef, ChestProfile> profiles = analyzeContainers(containers);
        Map<ContainerRef, String> roles = assignRoles(containers, profiles);
        Map<String, List<ContainerRef>> targets = buildTargetMap(roles, profiles);

        int movedItems = 0;
        int movedStacks = 0;
        int noTargetStacks = 0;
        List<MoveRecord> moves = new ArrayList<>();
        Set<BlockPos> changedContainers = new HashSet<>();
        MoveListener moveListener = trackingListener(moves, changedContainers);

        for (ContainerRef source : containers) {
            IItemHandler sourceHandler = source.handler();

            for (int slot = 0; slot < sourceHandler.getSlots(); slot++) {
                ItemStack stack = sourceHandler.getStackInSlot(slot);

                if (!canMove(stack)) {
                    continue;
                }

                // A category that got no role yields null from the map; selectDestinations treats
                // that as no destination.
                SortCategory itemCategory = ItemCategoryResolver.resolve(stack);
                List<ContainerRef> categoryTargets = targets.get(itemCategory.id());
                List<ContainerRef> destinations = selectDestinations(source, categoryTargets);

                if (destinations.isEmpty()) {
                    noTargetStacks++;
                    continue;
                }

                int moved = InventoryMover.moveSlotToTargets(source, slot, destinations, moveListener);

                if (moved > 0) {
                    movedItems += moved;
                    movedStacks++;
                }
            }
        }

        int cleanedItems = cleanUpContainers(containers, moveListener);

        if (cleanedItems > 0) {
            movedItems += cleanedItems;
            movedStacks++;
        }

        playEffects(level, changedContainers, moves, settings, movedItems);

        // Reports the larger of two numbers: the non-misc category roles in use and the positions
        // touched by moves.
        return new SortingResult(
                containers.size(),
                movedItems,
                movedStacks,
                Math.max(countUsefulRoles(targets), countNonEmptyContainers(changedContainers)),
                noTargetStacks,
                radius,
                settings.mode().id()
        );
    }

    /**
     * Sums the items each container's cleanup moved, in scan order.
     */
    private static int cleanUpContainers(List<ContainerRef> containers, MoveListener moveListener) {
        int moved = 0;

        for (ContainerRef container : containers) {
            moved += InventoryMover.cleanUpContainer(container, moveListener);
        }

        return moved;
    }

    /**
     * Each move record is kept in order for the effects, and both of its end positions go into a
     * set, so a container touched by many moves is counted once.
     */
    private static MoveListener trackingListener(
            List<MoveRecord> moves,
            Set<BlockPos> changedContainers
    ) {
        return record -> {
            moves.add(record);
            changedContainers.add(record.sourcePos());
            changedContainers.add(record.targetPos());
        };
    }

    private static void playEffects(
            ServerLevel level,
            Set<BlockPos> changedContainers,
            List<MoveRecord> moves,
            SortingWandSettings settings,
            int movedItems
    ) {
        // No effects play when the run moved nothing; cleanup items are already included in
        // movedItems by the time this is called.
        if (movedItems <= 0) {
            return;
        }

        SortingVisuals.playSortingEffects(
                level,
                changedContainers,
                moves,
                settings
        );
    }

    /**
     * Empty stacks are never moved. Otherwise the resolved category decides, so categories with
     * moveAllowed false stay where they are in every mode.
     */
    private static boolean canMove(ItemStack stack) {
        if (stack.isEmpty()) {
            return false;
        }

        return ItemCategoryResolver.resolve(stack).moveAllowed();
    }

    /**
     * Collects every scanned container other than the source that holds at least one item with the
     * same item and components as stack. It orders them by total matching count, largest first,
     * and breaks ties by x, then y, then z. Example: if A holds 40 matching items and B holds 12,
     * A is tried before B.
     */
    private static List<ContainerRef> containersContainingExactStack(
            List<ContainerRef> containers,
            ItemStack stack,
            ContainerRef source
    ) {
        List<ContainerRef> result = new ArrayList<>();

        for (ContainerRef ref : containers) {
            if (source != null && sameContainer(ref, source)) {
                continue;
            }

            if (!containsExactStack(ref.handler(), stack)) {
                continue;
            }

            result.add(ref);
        }

        result.sort(Comparator
                .comparingInt((ContainerRef ref) -> countExactStack(ref.handler(), stack))
                .reversed()
                .thenComparingInt(ref -> ref.pos().getX())
                .thenComparingInt(ref -> ref.pos().getY())
                .thenComparingInt(ref -> ref.pos().getZ()));

        return result;
    }

    /**
     * Like the exact variant, but ranks by free room in non-full matching stacks. Example with a
     * limit of 64: matching stacks of 60 and 10 give 4 + 54 = 58, while a container with only full
     * stacks scores 0 and is dropped.
     */
    private static List<ContainerRef> containersContainingPartialExactStack(
            List<ContainerRef> containers,
            ItemStack stack,
            ContainerRef source
    ) {
        List<ContainerRef> result = new ArrayList<>();

        for (ContainerRef ref : containers) {
            if (source != null && sameContainer(ref, source)) {
                continue;
            }

            if (!containsPartialExactStack(ref.handler(), stack)) {
                continue;
            }

            result.add(ref);
        }

        result.sort(Comparator
                .comparingInt((ContainerRef ref) -> countPartialExactStack(ref.handler(), stack))
                .reversed()
                .thenComparingInt(ref -> ref.pos().getX())
                .thenComparingInt(ref -> ref.pos().getY())
                .thenComparingInt(ref -> ref.pos().getZ()));

        return result;
    }

    private static boolean containsExactStack(IItemHandler handler, ItemStack stack) {
        return countExactStack(handler, stack) > 0;
    }

    /**
     * Counts items, not slots: each matching slot adds its full count.
     */
    private static int countExactStack(IItemHandler handler, ItemStack stack) {
        int count = 0;

        for (int slot = 0; slot < handler.getSlots(); slot++) {
            ItemStack other = handler.getStackInSlot(slot);

            if (other.isEmpty()) {
                continue;
            }

            if (ItemStack.isSameItemSameComponents(other, stack)) {
                count += other.getCount();
            }
        }

        return count;
    }

    private static boolean containsPartialExactStack(IItemHandler handler, ItemStack stack) {
        return countPartialExactStack(handler, stack) > 0;
    }

    private static int countPartialExactStack(IItemHandler handler, ItemStack stack) {
        int count = 0;

        for (int slot = 0; slot < handler.getSlots(); slot++) {
            ItemStack other = handler.getStackInSlot(slot);

            if (other.isEmpty()) {
                continue;
            }

            // Full stacks add no room and are skipped before the item comparison.
            if (other.getCount() >= other.getMaxStackSize()) {
                continue;
            }

            if (ItemStack.isSameItemSameComponents(other, stack)) {
                count += other.getMaxStackSize() - other.getCount();
            }
        }

        return count;
    }

    /**
     * Returns the number of distinct positions touched by moves, or zero for a null set.
     */
    private static int countNonEmptyContainers(Set<BlockPos> changedContainers) {
        return changedContainers == null ? 0 : changedContainers.size();
    }

    /**
     * One profile per scanned container, keyed by the ContainerRef object itself, so later lookups
     * must use the same instances.
     */
    private static Map<ContainerRef, ChestProfile> analyzeContainers(List<ContainerRef> containers) {
        Map<ContainerRef, ChestProfile> result = new HashMap<>();

        for (ContainerRef ref : containers) {
            result.put(ref, analyzeContainer(ref.handler()));
        }

        return result;
    }

    /**
     * Scores only stacks whose category allows moving, weighting each by category.weight of its
     * count, but counts every non-empty slot as occupied. A container holding only unmovable items
     * therefore scores zero and comes back as ChestProfile.empty(). It is then handled like an
     * empty container when roles are assigned.
     */
    private static ChestProfile analyzeContainer(IItemHandler container) {
        Map<String, Integer> scores = new HashMap<>();
        int totalScore = 0;
        int occupiedSlots = 0;

        for (int slot = 0; slot < container.getSlots(); slot++) {
            ItemStack stack = container.getStackInSlot(slot);

            if (stack.isEmpty()) {
                continue;
            }

            occupiedSlots++;

            SortCategory category = ItemCategoryResolver.resolve(stack);

            if (!category.moveAllowed()) {
                continue;
            }

            int weight = category.weight(stack.getCount());
            scores.merge(category.id(), weight, Integer::sum);
            totalScore += weight;
        }

        if (occupiedSlots == 0 || totalScore <= 0) {
            return ChestProfile.empty();
        }

        return new ChestProfile(scores, totalScore, occupiedSlots);
    }

    /**
     * Gives every container one category id as its role. Categories with a positive total score
     * across all profiles are ranked highest first; if there are none, every container becomes
     * misc. Otherwise non-empty containers take their own primary category, empty ones are handed
     * ranked categories, and top categories left without a container may take one over from a
     * duplicated role.
     */
    private static Map<ContainerRef, String> assignRoles(
            List<ContainerRef> containers,
            Map<ContainerRef, ChestProfile> profiles
    ) {
        Map<ContainerRef, String> roles = new HashMap<>();
        Map<String, Integer> globalScores = buildGlobalScores(profiles);

        // Equal scores keep the HashMap's iteration order, since the sort is stable.
        List<String> desiredCategories = globalScores.entrySet()
                .stream()
                .filter(entry -> entry.getValue() > 0)
                .sorted(Map.Entry.<String, Integer>comparingByValue().reversed())
                .map(Map.Entry::getKey)
                .toList();

        if (desiredCategories.isEmpty()) {
            for (ContainerRef ref : containers) {
                roles.put(ref, "misc");
            }

            return roles;
        }

        List<ContainerRef> emptyContainers = new ArrayList<>();

        // Сначала назначаем роли для контейнеров, которые уже не пустые.
        for (ContainerRef ref : containers) {
            ChestProfile profile = profiles.get(ref);

            if (profile.isEmpty()) {
                emptyContainers.add(ref);
                continue;
            }

            // A profile with no primary category falls back to misc.
            String primary = profile.primaryCategoryId().orElse("misc");
            roles.put(ref, primary);
        }

        // Пустые контейнеры заполняем желаемыми категориями по порядку важности.
        assignEmptyContainers(emptyContainers, desiredCategories, roles);

        // Теперь проверяем, чтобы каждая желаемая категория была покрыта.
        coverMissingDesiredCategories(containers, profiles, roles, desiredCategories);

        return roles;
    }

    /**
     * Hands empty containers the ranked categories one each, then wraps round from the top for any
     * left over. Example: five empty containers and categories [a, b] get a, b, a, b, a.
     * desiredCategories is never empty here, because assignRoles returns before calling when it
     * is.
     */
    private static void assignEmptyContainers(
            List<ContainerRef> emptyContainers,
            List<String> desiredCategories,
            Map<ContainerRef, String> roles
    ) {
        if (emptyContainers.isEmpty()) {
            return;
        }

        int index = 0;

        for (String category : desiredCategories) {
            if (index >= emptyContainers.size()) {
                break;
            }

            roles.put(emptyContainers.get(index), category);
            index++;
        }

        int categoryIndex = 0;

        while (index < emptyContainers.size()) {
            String category = desiredCategories.get(categoryIndex % desiredCategories.size());
            roles.put(emptyContainers.get(index), category);
            index++;
            categoryIndex++;
        }
    }

    /**
     * Only the top min(container count, category count) categories are checked. With three
     * containers and five categories, just the three highest-scoring ones can claim a container. A
     * category with no eligible candidate stays uncovered.
     */
    private static void coverMissingDesiredCategories(
            List<ContainerRef> containers,
            Map<ContainerRef, ChestProfile> profiles,
            Map<ContainerRef, String> roles,
            List<String> desiredCategories
    ) {
        int maxRoles = Math.min(containers.size(), desiredCategories.size());

        for (int i = 0; i < maxRoles; i++) {
            String desired = desiredCategories.get(i);

            // Skips categories already held by any container, including ones assigned in earlier
            // iterations of this loop.
            if (roles.containsValue(desired)) {
                continue;
            }

            Optional<ContainerRef> candidate = findReassignCandidate(desired, profiles, roles);

            if (candidate.isPresent()) {
                roles.put(candidate.get(), desired);
            }
        }
    }

    /**
     * Looks for a container that can give up its role. Its current role must be held by more than
     * one container, so taking it never leaves that role without a container. It must also either
     * already score in the desired category or have confidence below STRONG_TARGET_CONFIDENCE.
     * Among those it prefers the highest score in the desired category, then the lowest score in
     * its current role, then the fewest occupied slots. Role counts are rebuilt on each call, so
     * earlier reassignments are reflected.
     */
    private static Optional<ContainerRef> findReassignCandidate(
            String desiredCategory,
            Map<ContainerRef, ChestProfile> profiles,
            Map<ContainerRef, String> roles
    ) {
        Map<String, Integer> roleCounts = new HashMap<>();

        roles.values().forEach(role -> roleCounts.merge(role, 1, Integer::sum));

        return roles.keySet()
                .stream()
                .filter(ref -> roleCounts.getOrDefault(roles.get(ref), 0) > 1)
                .filter(ref -> profiles.get(ref).scoreFor(desiredCategory) > 0
                        || profiles.get(ref).confidence() < STRONG_TARGET_CONFIDENCE)
                .max(Comparator
                        .comparingInt((ContainerRef ref) -> profiles.get(ref).scoreFor(desiredCategory))
                        .thenComparing(ref -> -profiles.get(ref).scoreFor(roles.get(ref)))
                        .thenComparing(ref -> -profiles.get(ref).occupiedSlots()));
    }

    /**
     * Sums each category's score over all containers, reading each profile through copyScores().
     */
    private static Map<String, Integer> buildGlobalScores(Map<ContainerRef, ChestProfile> profiles) {
        Map<String, Integer> result = new HashMap<>();

        for (ChestProfile profile : profiles.values()) {
            for (Map.Entry<String, Integer> entry : profile.copyScores().entrySet()) {
                result.merge(entry.getKey(), entry.getValue(), Integer::sum);
            }
        }

        return result;
    }

    /**
     * Groups containers by role into per-category lists, each sorted best target first with
     * targetComparator.
     */
    private static Map<String, List<ContainerRef>> buildTargetMap(
            Map<ContainerRef, String> roles,
            Map<ContainerRef, ChestProfile> profiles
    ) {
        Map<String, List<ContainerRef>> result = new LinkedHashMap<>();

        for (Map.Entry<ContainerRef, String> entry : roles.entrySet()) {
            result.computeIfAbsent(entry.getValue(), ignored -> new ArrayList<>()).add(entry.getKey());
        }

        for (Map.Entry<String, List<ContainerRef>> entry : result.entrySet()) {
            String category = entry.getKey();

            entry.getValue().sort(targetComparator(category, profiles));
        }

        return result;
    }

    /**
     * Orders candidates for one category: lower targetPriority first, then higher score in that
     * category, then more occupied slots, then fewer free slots, and finally x, y, z, so equal
     * candidates keep a fixed order. Free slots are read from the live handler when the sort runs.
     */
    private static Comparator<ContainerRef> targetComparator(
            String category,
            Map<ContainerRef, ChestProfile> profiles
    ) {
        return Comparator
                .comparingInt((ContainerRef ref) -> targetPriority(category, profiles.get(ref)))
                .thenComparing(
                        ref -> profiles.get(ref).scoreFor(category),
                        Comparator.reverseOrder()
                )
                .thenComparing(
                        ref -> profiles.get(ref).occupiedSlots(),
                        Comparator.reverseOrder()
                )
                .thenComparingInt(ref -> countFreeSlots(ref.handler()))
                .thenComparingInt(ref -> ref.pos().getX())
                .thenComparingInt(ref -> ref.pos().getY())
                .thenComparingInt(ref -> ref.pos().getZ());
    }

    /**
     * Ranks how well a container fits a category, lower being better. It returns 0 when the
     * category is the primary one with confidence at or above the threshold, 1 when the profile is
     * empty or missing, 2 when the category is primary but below the threshold, 3 when the
     * container merely holds some of the category, and 4 otherwise. Example: a primary match at
     * confidence 0.75 gives 0 and at 0.40 gives 2, so an empty container ranks between them.
     */
    private static int targetPriority(String category, ChestProfile profile) {
        if (profile == null || profile.isEmpty()) {
            return 1;
        }

        Optional<String> primary = profile.primaryCategoryId();

        if (primary.isPresent()
                && primary.get().equals(category)
                && profile.confidence() >= STRONG_TARGET_CONFIDENCE) {
            return 0;
        }

        if (primary.isPresent() && primary.get().equals(category)) {
            return 2;
        }

        if (profile.scoreFor(category) > 0) {
            return 3;
        }

        return 4;
    }

    /**
     * Keeps items moving only toward better-ranked targets. If the source is first in the list it
     * is already the best place, so nothing moves. If it appears later, only targets ranked above
     * it qualify; if it is not a target at all, every target qualifies. Example: the list [A, B,
     * S, C] with source S yields [A, B].
     */
    private static List<ContainerRef> selectDestinations(
            ContainerRef source,
            List<ContainerRef> orderedTargets
    ) {
        if (orderedTargets == null || orderedTargets.isEmpty()) {
            return List.of();
        }

        int sourceIndex = indexOfSameContainer(orderedTargets, source);

        if (sourceIndex == 0) {
            return List.of();
        }

        List<ContainerRef> result = new ArrayList<>();
        int limit = sourceIndex > 0 ? sourceIndex : orderedTargets.size();

        for (int i = 0; i < limit; i++) {
            ContainerRef target = orderedTargets.get(i);

            if (!sameContainer(target, source)) {
                result.add(target);
            }
        }

        return result;
    }

    /**
     * Returns the first index whose entry counts as the same container, or -1.
     */
    private static int indexOfSameContainer(List<ContainerRef> refs, ContainerRef source) {
        for (int i = 0; i < refs.size(); i++) {
            if (sameContainer(refs.get(i), source)) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Two refs count as one container if they are the same object, share the identity object or
     * handler instance, or sit at equal positions.
     */
    private static boolean sameContainer(ContainerRef a, ContainerRef b) {
        return a == b
                || a.identity() == b.identity()
                || a.handler() == b.handler()
                || a.pos().equals(b.pos());
    }

    private static int countFreeSlots(IItemHandler container) {
        int free = 0;

        for (int slot = 0; slot < container.getSlots(); slot++) {
            if (container.getStackInSlot(slot).isEmpty()) {
                free++;
            }
        }

        return free;
    }

    /**
     * Counts categories other than misc that have at least one container assigned.
     */
    private static int countUsefulRoles(Map<String, List<ContainerRef>> targets) {
        Set<String> useful = new HashSet<>();

        for (Map.Entry<String, List<ContainerRef>> entry : targets.entrySet()) {
            if (!entry.getKey().equals("misc") && !entry.getValue().isEmpty()) {
                useful.add(entry.getKey());
            }
        }

        return useful.size();
    }
}
