/*
 * Moves item stacks between warehouse containers so that each family ends up in the chests the
 * assignment planner marks as its home. A Session snapshots every container's family tallies once
 * and feeds them to WarehouseFamilyPlan and WarehouseAssignmentPlanner. It then walks the source
 * chests slot by slot over repeated passes, trying home targets in a cached priority order and
 * moving one slot at a time through InventoryMover. Work is split into step calls that are bounded
 * by a slot count and a nanosecond deadline. Cursor fields and a pending candidate index let the
 * next call resume exactly where time ran out, and tallies are refreshed around every move.
 */
package com.zalvelor.simplesorter.sorting;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/** Server-side warehouse reorganizer that moves one slot at a time. */
public final class WarehouseReorganizer {
    /**
     * Upper bound on full sweeps over all containers; the session also ends earlier when a whole
     * sweep moves nothing.
     */
    private static final int MAX_PASSES = 3;
    /**
     * Cap on successful moves per session; once it is reached, the next loop iteration marks the
     * session done.
     */
    private static final int MAX_OPERATIONS = 4096;
    /**
     * Only the first 384 entries of a candidate list are tried for one stack, even when the list
     * for its pool is longer.
     */
    private static final int MAX_TARGETS_PER_STACK = 384;

    private WarehouseReorganizer() {}

    /**
     * movedItems sums the amounts InventoryMover reports, while movedOperations counts only calls
     * that moved at least one item.
     */
    public record Result(int movedItems, int movedOperations) {}

    /**
     * Per-container tally of stack families, counted in slots rather than item amounts and rebuilt
     * from scratch by refresh.
     */
    private static final class ChestState {
        private final Map<String, Integer> families = new HashMap<>();
        /**
         * Filled only for slots whose family is "misc", keyed by item id string.
         */
        private final Map<String, Integer> unknownItemIds = new HashMap<>();
        private int occupied;
        /**
         * Clears every tally first, so a refresh after a move reflects the container exactly. The
         * shared cache means each Item's category is resolved once, from the first stack of that
         * item seen anywhere in the session.
         */
        void refresh(ContainerRef ref, Map<Item, SortCategory> cache) {
            families.clear(); unknownItemIds.clear(); occupied = 0;
            IItemHandler inventory = ref.handler();
            for (int slot = 0; slot < inventory.getSlots(); slot++) {
                ItemStack stack = inventory.getStackInSlot(slot);
                // Slots for which m_41619_ returns true are neither counted as occupied nor given
                // a family.
                if (stack.m_41619_()) continue;
                occupied++;
                SortCategory category = cache.computeIfAbsent(stack.m_41720_(), item -> ItemCategoryResolver.resolve(stack));
                String family = StrictStackClassifier.family(stack, category);
                families.merge(family, 1, Integer::sum);
                if ("misc".equals(family)) {
                    // Builds the id string from the item's key in BuiltInRegistries.f_257033_.
                    String id = BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_()).toString();
                    unknownItemIds.merge(id, 1, Integer::sum);
                }
            }
        }
        /**
         * Mixed means two or more distinct families, so a chest holding one family in many slots
         * is not mixed.
         */
        boolean mixed() { return families.size() > 1; }
        /**
         * Every occupied slot must carry the family, and an empty chest is never pure. Example:
         * with 4 occupied slots, {wood:4} is pure for wood but {wood:3, misc:1} is not.
         */
        boolean pure(String family) { return occupied > 0 && families.getOrDefault(family, 0) == occupied; }
        boolean empty() { return occupied == 0; }
        /**
         * Picks the family with the most slots. On a tie a non-misc family wins, then the
         * alphabetically smaller key, so {stone:3, misc:3, wood:1} gives stone. An empty chest
         * gives an empty string.
         */
        String majority() { return families.entrySet().stream()
                .sorted(Comparator.<Map.Entry<String, Integer>>comparingInt(Map.Entry::getValue)
                        .reversed().thenComparing(e -> "misc".equals(e.getKey()) ? 1 : 0)
                        .thenComparing(Map.Entry::getKey))
                .map(Map.Entry::getKey).findFirst().orElse(""); }
        /**
         * A null family or "locked" is refused before StrictChestAdmission sees the live tallies
         * and the claim.
         */
        boolean canAccept(String family, String claim) {
            if (family == null || "locked".equals(family)) return false;
            return StrictChestAdmission.canReceive(family, families, occupied, claim);
        }
        /**
         * Immutable copy, so the planners keep the counts from construction time even after
         * refresh rewrites the live map.
         */
        Map<String, Integer> frozenVotes() { return Map.copyOf(families); }
    }

    /** Resumable state that lets the reorganization run in small time-bounded steps. */
    public static final class Session {
        private final List<ContainerRef> containers;
        private final List<ChestState> states;
        private final WarehouseFamilyPlan plan;
        private final WarehouseAssignmentPlanner assignments;
        /**
         * Identity map keyed by Item and shared with every ChestState refresh, so category
         * resolution happens once per item type.
         */
        private final Map<Item, SortCategory> itemCategoryCache = new IdentityHashMap<>();
        /**
         * Candidate target order per "region:family" pool, computed when first needed and then
         * reused unchanged for the rest of the session.
         */
        private final Map<String, List<Integer>> candidateOrder = new HashMap<>();
        /**
         * Scan cursor: container index, next slot, current pass and items moved during this pass.
         */
        private int sourceIndex, slotIndex, pass, movedThisPass;
        /**
         * pendingSource and pendingSlot are -1 when no stack is part-way through its candidate
         * list; pendingCandidate is the candidate index to resume from.
         */
        private int movedItems, operations, attemptedTransfers, rejectedTransfers, pendingSource = -1, pendingSlot = -1, pendingCandidate;
        private boolean done;

        /**
         * Copies the container list so indexes stay stable. Each state is refreshed at once and
         * its snapshot goes to both planners, so plan and assignments describe the warehouse as it
         * was at construction.
         */
        public Session(List<ContainerRef> all) {
            containers = List.copyOf(all); states = new ArrayList<>(containers.size());
            List<WarehouseFamilyPlan.Node> nodes = new ArrayList<>(containers.size());
            List<WarehouseAssignmentPlanner.Node> targetNodes = new ArrayList<>(containers.size());
            for (ContainerRef ref : containers) {
                ChestState state = new ChestState(); state.refresh(ref, itemCategoryCache); states.add(state);
                // The family-plan node takes three int values read from the block position plus
                // the frozen tallies; the assignment node takes the slot count instead.
                BlockPos p = ref.pos(); nodes.add(new WarehouseFamilyPlan.Node(p.m_123341_(), p.m_123342_(), p.m_123343_(), state.frozenVotes()));
                targetNodes.add(new WarehouseAssignmentPlanner.Node(ref.handler().getSlots(), state.frozenVotes()));
            }
            plan = WarehouseFamilyPlan.analyze(nodes);
            // Assignments are built from the finished family plan, so the two analyze calls must
            // run in this order.
            assignments = WarehouseAssignmentPlanner.analyze(targetNodes, plan);
        }
        public boolean isDone() { return done; }
        public int movedItems() { return movedItems; } public int movedOperations() { return operations; }
        public int attemptedTransfers() { return attemptedTransfers; } public int rejectedTransfers() { return rejectedTransfers; }
        public int examinedPasses() { return pass + 1; }
        public int assignmentMissingFamilies() { return assignments.withoutHome().size(); }
        public int scannedChests() { return containers.size(); }
        public int currentChestIndex() { return sourceIndex; }
        /**
         * Out-of-range indexes are silently ignored.
         */
        public void refreshContainer(int index) { if (index >= 0 && index < containers.size()) states.get(index).refresh(containers.get(index), itemCategoryCache); }
        public int unresolvedMixedChests() { int n = 0; for (ChestState state : states) if (state.mixed()) n++; return n; }
        /**
         * Sums misc slots across all chests, using each chest's tallies as of its last refresh.
         */
        public int unknownFamilySlots() { int n = 0; for (ChestState state : states) n += state.families.getOrDefault("misc", 0); return n; }
        /**
         * Merges the per-chest id counts and orders them by total descending, then by id. At most
         * maxEntries entries are kept, and a negative value counts as zero. Example: {a:2, b:5}
         * with maxEntries 1 gives "b (5)".
         */
        public String unknownIdExamples(int maxEntries) {
            Map<String, Integer> merged = new HashMap<>();
            for (ChestState state : states) {
                for (Map.Entry<String, Integer> e : state.unknownItemIds.entrySet()) merged.merge(e.getKey(), e.getValue(), Integer::sum);
            }
            return merged.entrySet().stream()
                    .sorted(Comparator.<Map.Entry<String, Integer>>comparingInt(Map.Entry::getValue).reversed().thenComparing(Map.Entry::getKey))
                    .limit(Math.max(0, maxEntries))
                    .map(entry -> entry.getKey() + " (" + entry.getValue() + ")")
                    .collect(Collectors.joining(", "));
        }
        /** @return true only after the entire operation is complete. */
        public boolean step(ServerLevel level, MoveListener listener, int maxSlots, long maxNanos) {
            if (done) return true;
            // The deadline is checked before each slot and before each target attempt, so a call
            // stops at the first check past it rather than in the middle of a move.
            long deadline = System.nanoTime() + maxNanos;
            for (int checkedSlots = 0; checkedSlots < maxSlots && System.nanoTime() < deadline && !done; ) {
                if (operations >= MAX_OPERATIONS) { done = true; break; }
                if (sourceIndex >= containers.size()) {
                    // A sweep over all containers has just finished. The session stops at
                    // MAX_PASSES or when the sweep moved nothing, with pass still naming the last
                    // sweep; otherwise the cursor resets and another sweep starts.
                    if (pass + 1 >= MAX_PASSES || movedThisPass == 0) { done = true; break; }
                    pass++; movedThisPass = 0; sourceIndex = 0; slotIndex = 0; continue;
                }
                ContainerRef source = containers.get(sourceIndex);
                // Containers in another level, or no longer valid, are skipped whole.
                if (!valid(level, source)) { sourceIndex++; slotIndex = 0; continue; }
                IItemHandler handler = source.handler();
                if (slotIndex >= handler.getSlots()) { sourceIndex++; slotIndex = 0; continue; }
                // The cursor advances before the slot is processed, so a skipped or finished slot
                // moves on. Only a deadline hit inside the candidate loop rewinds it.
                int activeSlot = slotIndex++; checkedSlots++;
                // Resumes from the saved candidate only if this is the exact slot that ran out of
                // time; any other slot starts at the first candidate. The marker is cleared as the
                // slot is taken, so a slot skipped below cannot leave it stale.
                int startAt = pendingSource == sourceIndex && pendingSlot == activeSlot ? pendingCandidate : 0;
                pendingSource = -1; pendingSlot = -1; pendingCandidate = 0;
                // Refreshing at slot 0 gives each chest current tallies at the start of its scan
                // in every pass.
                if (activeSlot == 0) states.get(sourceIndex).refresh(source, itemCategoryCache);
                ItemStack stack = handler.getStackInSlot(activeSlot); if (stack.m_41619_()) continue;
                SortCategory category = itemCategoryCache.computeIfAbsent(stack.m_41720_(), item -> ItemCategoryResolver.resolve(stack));
                if (!category.moveAllowed()) continue;
                String family = StrictStackClassifier.family(stack, category);
                if ("locked".equals(family)) continue;
                ChestState sourceState = states.get(sourceIndex);
                // Skips stacks already in one of their family's homes, and stacks whose region has
                // no home for that family.
                if (assignments.isHome(sourceIndex, family) || assignments.homes(plan.region(sourceIndex), family).isEmpty()) continue;
                String pool = plan.region(sourceIndex) + ":" + family;
                // A candidate list is shared by every source in the same region and family, so its
                // order reflects chest states from when the pool was first seen.
                List<Integer> choices = candidateOrder.computeIfAbsent(pool, ignored -> candidateIndices(sourceIndex, family));
                for (int choiceIndex = startAt; choiceIndex < choices.size() && choiceIndex < MAX_TARGETS_PER_STACK; choiceIndex++) {
                    if (System.nanoTime() >= deadline) {
                        // Rewinding slotIndex makes the next step revisit this slot, and the saved
                        // index skips candidates already tried.
                        pendingSource = sourceIndex; pendingSlot = activeSlot; pendingCandidate = choiceIndex; slotIndex = activeSlot; return false;
                    }
                    // Rechecks home status and excludes the source, so a stack is never moved back
                    // into its own chest.
                    int targetIndex = choices.get(choiceIndex); if (!assignments.isHome(targetIndex, family) || targetIndex == sourceIndex) continue;
                    ContainerRef target = containers.get(targetIndex); if (!valid(level, target)) continue;
                    // The target is refreshed before the locked check, so a "locked" stack added
                    // since the last scan is seen.
                    ChestState targetState = states.get(targetIndex); targetState.refresh(target, itemCategoryCache);
                    if (targetState.families.containsKey("locked")) continue;
                    attemptedTransfers++;
                    // Only one target is passed, so each attempt is made and counted on its own; a
                    // result of zero counts as rejected.
                    int moved = InventoryMover.moveSlotToTargets(source, activeSlot, List.of(target), listener);
                    if (moved <= 0) { rejectedTransfers++; continue; }
                    // Both tallies are rebuilt after a move, so later candidate checks and the
                    // next stack see the new contents.
                    sourceState.refresh(source, itemCategoryCache);
                    targetState.refresh(target, itemCategoryCache);
                    movedItems += moved; movedThisPass += moved; operations++;
                    // Stops once the slot is empty; after a partial move the remainder falls
                    // through to the next candidate.
                    if (handler.getStackInSlot(activeSlot).m_41619_()) break;
                }
            }
            // Returns false when the slot budget or the deadline ran out before completion.
            return done;
        }

        /**
         * Orders a pool's home chests by plan priority descending, where priority also depends on
         * whether the chest is already pure for the family. Ties go to the chest holding more
         * slots of the family, then to the smaller m_121878_ of its position. Example: two
         * equal-priority homes holding 5 and 2 wood slots are tried 5 first.
         */
        private List<Integer> candidateIndices(int source, String family) {
            List<Integer> result = new ArrayList<>(assignments.homes(plan.region(source), family));
            result.sort(Comparator.comparingInt((Integer i) -> plan.priority(i, family, states.get(i).pure(family))).reversed()
                    .thenComparing(Comparator.<Integer>comparingInt(i -> states.get(i).families.getOrDefault(family, 0)).reversed())
                    .thenComparingLong(i -> containers.get(i).pos().m_121878_()));
            return List.copyOf(result);
        }
        /**
         * A container counts only if it belongs to the level passed to step and reports isValid.
         */
        private static boolean valid(ServerLevel level, ContainerRef ref) { return ref.level() == level && ref.isValid(); }
    }

    public static Session begin(List<ContainerRef> containers) { return new Session(containers); }
    /**
     * Runs a single bounded step of 120 slots and 4_000_000 nanoseconds, then returns whatever
     * totals that step reached.
     */
    public static Result organize(List<ContainerRef> containers, MoveListener listener) {
        // An empty list returns zeros before get(0) could fail.
        if (containers.isEmpty()) return new Result(0, 0);
        Session session = begin(containers);
        session.step(containers.get(0).level(), listener, 120, 4_000_000L);
        return new Result(session.movedItems(), session.movedOperations());
    }
}
