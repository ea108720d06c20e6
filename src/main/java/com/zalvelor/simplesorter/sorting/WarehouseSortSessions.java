/*
 * Runs at most one gradual warehouse-sorting job per player on the server tick, bounding each
 * tick's work by slot, container and nanosecond budgets. start checks the request and stores a Job
 * in the shared ACTIVE map. On each level's END phase, tick advances that level's jobs and removes
 * any that finish, throw or lose their player. A Job alternates a WarehouseVacuumSorter session
 * with a per-container compaction pass, repeating rounds while anything still changes, then plays
 * effects, refreshes labels, consumes a wand use and reports results; stopping the server drops
 * every job.
 */
package com.zalvelor.simplesorter.sorting;

import com.zalvelor.simplesorter.item.SortingWandItem;
import com.zalvelor.simplesorter.label.AutoLabelService;
import com.zalvelor.simplesorter.registry.ModItems;
import com.zalvelor.simplesorter.settings.SortingWandSettings;
import com.zalvelor.simplesorter.visual.SortingVisuals;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.slf4j.LoggerFactory;

@Mod.EventBusSubscriber(modid = "simplesorter", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class WarehouseSortSessions {
    /**
     * Keyed by player UUID, so one player owns at most one job; it is a plain HashMap touched only
     * from these static handlers.
     */
    private static final Map<UUID, Job> ACTIVE = new HashMap<>();
    // Keep the main server thread responsive. Chests are processed gradually.
    private static final long SORT_TIME_PER_TICK_NS = 4_000_000L;
    /**
     * Passed to session.step together with the time budget above, once per tick.
     */
    private static final int SORT_SLOTS_PER_TICK = 120;
    /**
     * The compaction loop ends at whichever comes first, five containers or five milliseconds, but
     * always processes at least one eligible container.
     */
    private static final int COMPACT_CONTAINERS_PER_TICK = 5;
    private static final long COMPACT_TIME_PER_TICK_NS = 5_000_000L;
    /**
     * At 80 ticks a status line is shown roughly every four seconds at the standard 20 ticks per
     * second.
     */
    private static final int STATUS_INTERVAL_TICKS = 80;
    /**
     * 2,400 ticks, which at 20 ticks per second is two minutes of job time.
     */
    private static final int MAX_JOB_TICKS = 20 * 60 * 2;

    private WarehouseSortSessions() {
    }

    /**
     * Two refs clash if they share a position, either position equals the other's partner, or both
     * have the same non-null partner, so both halves of a paired container count as one. Only jobs
     * in the same level are compared.
     */
    public static boolean conflicts(ServerLevel level, List<ContainerRef> refs) {
        for (Job other : ACTIVE.values()) {
            if (other.level != level) continue;
            for (ContainerRef a : refs) {
                for (ContainerRef b : other.containers) {
                    if (a.pos().equals(b.pos()) || a.pos().equals(b.partnerPos())
                            || b.pos().equals(a.partnerPos())
                            || (a.partnerPos() != null && a.partnerPos().equals(b.partnerPos()))) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public static boolean isRunning(UUID player) {
        return ACTIVE.containsKey(player);
    }

    /**
     * Checks run in a fixed order: existing job, empty list (returns false with no message), then
     * overlap with another job.
     */
    public static boolean start(ServerLevel level, ServerPlayer player, List<ContainerRef> containers,
                                ItemStack wand, SortingWandSettings settings) {
        UUID id = player.m_20148_();
        if (ACTIVE.containsKey(id)) {
            player.m_5661_(Component.m_237113_("Simple Sorter: sorting is already in progress."), true);
            return false;
        }
        if (containers.isEmpty()) {
            return false;
        }
        if (conflicts(level, containers)) {
            player.m_5661_(Component.m_237113_("Simple Sorter: these chests are already being sorted."), true);
            return false;
        }
        // Compares the main-hand stack with wand by reference; any other case falls back to
        // OFF_HAND without checking what that hand holds.
        InteractionHand hand = player.m_21120_(InteractionHand.MAIN_HAND) == wand
                ? InteractionHand.MAIN_HAND : InteractionHand.OFF_HAND;
        // Creating the Job begins the first sorter session at once.
        Job job = new Job(level, player, hand, containers, settings);
        ACTIVE.put(id, job);
        player.m_5661_(Component.m_237113_("Simple Sorter: organizing " + containers.size()
                + " containers (radius " + settings.radius() + "). One click is enough."), true);
        return true;
    }

    @SubscribeEvent
    public static void tick(TickEvent.LevelTickEvent event) {
        // Every level fires its own tick event, so jobs from other levels are skipped in the loop
        // below.
        if (event.phase != TickEvent.Phase.END || !(event.level instanceof ServerLevel level) || ACTIVE.isEmpty()) {
            return;
        }
        // Removals are collected and applied after the loop, because removing entries while
        // iterating the entrySet would throw ConcurrentModificationException.
        List<UUID> finished = new ArrayList<>();
        for (Map.Entry<UUID, Job> entry : ACTIVE.entrySet()) {
            Job job = entry.getValue();
            if (job.level != level) continue;
            ServerPlayer player = level.m_7654_().m_6846_().m_11259_(entry.getKey());
            // The job is dropped with no message if the player is offline, is now in another
            // level, or fails the last check.
            if (player == null || player.m_284548_() != level || !player.m_6084_()) {
                finished.add(entry.getKey());
                continue;
            }
            try {
                if (job.advance(player)) {
                    finished.add(entry.getKey());
                }
            } catch (RuntimeException err) {
                LoggerFactory.getLogger("SimpleSorter/SortSessions")
                        .error("Auto-organize interrupted by a modded inventory", err);
                player.m_5661_(Component.m_237113_(
                        "Simple Sorter: stopped because a storage inventory failed. Check latest.log."), true);
                finished.add(entry.getKey());
            }
        }
        for (UUID id : finished) {
            ACTIVE.remove(id);
        }
    }

    @SubscribeEvent
    public static void stopping(ServerStoppingEvent event) {
        // Jobs are discarded without effects, labels or a final report.
        ACTIVE.clear();
    }

    /**
     * Holds one player's progress across ticks; advance is its only entry point and returns true
     * when the job should be removed.
     */
    private static final class Job {
        private final ServerLevel level;
        private final InteractionHand hand;
        private final List<ContainerRef> containers;
        private final SortingWandSettings settings;
        /**
         * Replaced by a fresh session at the start of each refinement round.
         */
        private WarehouseVacuumSorter.Session session;
        private static final int MAX_ROUNDS = 4;
        /**
         * Starts at 1 because the constructor's session counts as the first round, so at most
         * MAX_ROUNDS sessions run.
         */
        private int rounds = 1;
        private int totalMoved;
        private int totalRejected;
        private int totalTransactions;
        private int totalCompleted;
        /**
         * Value of compactedItems when the current round began, used to detect compaction done in
         * this round.
         */
        private int compactedAtRoundStart;
        private boolean convergenceLimited;
        private String lastFailure = "none";
        private final Set<BlockPos> changed = new HashSet<>();
        private final List<MoveRecord> visualMoves = new ArrayList<>();
        /**
         * Every move adds both ends to changed, but visualMoves keeps at most 96 moves and skips
         * moves that stay within the same position.
         */
        private final MoveListener listener = move -> {
            changed.add(move.sourcePos());
            changed.add(move.targetPos());
            if (visualMoves.size() < 96 && !move.sourcePos().equals(move.targetPos())) {
                visualMoves.add(move);
            }
        };
        private int compactIndex;
        private int compactedItems;
        private boolean compaction;
        private int ticks;

        private Job(ServerLevel level, ServerPlayer player, InteractionHand hand,
                    List<ContainerRef> containers, SortingWandSettings settings) {
            this.level = level;
            this.hand = hand;
            // The immutable copy fixes the order that compactIndex and
            // session.refreshContainer(current) rely on.
            this.containers = List.copyOf(containers);
            this.settings = settings;
            // The access predicate captures this player, who may be checked again as the session
            // scans containers.
            this.session = WarehouseVacuumSorter.begin(containers,
                    ref -> ContainerScanner.canAccess(level, player, ref));
        }

        /**
         * Per tick the order is: wand check, time limit, status line, then one slice of either
         * sorting or compaction.
         */
        private boolean advance(ServerPlayer player) {
            ticks++;
            ItemStack held = player.m_21120_(hand);
            // The wand is checked by item type every tick, in the hand chosen at start.
            if (held.m_41619_() || held.m_41720_() != ModItems.SORTING_WAND.get()) {
                player.m_5661_(Component.m_237113_("Simple Sorter: stopped (wand no longer held)."), true);
                return true;
            }
            if (ticks > MAX_JOB_TICKS) {
                player.m_5661_(Component.m_237113_("Simple Sorter: sorting stopped after the safety "
                        + "time limit. Already transferred items remain safe. Start another sort if needed."), false);
                return true;
            }
            // For example, at ticks 80 and 160 a status line appears; the chest index shown is
            // one-based and capped at the container count.
            if (ticks % STATUS_INTERVAL_TICKS == 0) {
                String phase = compaction
                        ? "packing containers " + compactIndex + "/" + containers.size()
                        : (session.isPlanning() ? "planning warehouse " : "applying plan ")
                            + Math.min(session.currentChestIndex() + 1, containers.size()) + "/" + containers.size();
                player.m_5661_(Component.m_237113_("Simple Sorter: " + phase + "; transferred "
                        + (totalMoved + session.movedItems()) + " items between chests. Job still running."), true);
            }
            if (!compaction) {
                // step returns true once the session's planning and applying are complete; an
                // unsafe session ends the job before any compaction.
                if (session.step(level, listener, SORT_SLOTS_PER_TICK, SORT_TIME_PER_TICK_NS)) {
                    if (session.unsafe()) {
                        player.m_5661_(Component.m_237113_("Simple Sorter: stopped by inventory safety "
                                + "audit. Check latest.log."), false);
                        return true;
                    }
                    compaction = true;
                }
                // Compaction begins on the next tick, so it never shares a tick's budget with
                // sorting.
                return false;
            }

            int done = 0;
            long deadline = System.nanoTime() + COMPACT_TIME_PER_TICK_NS;
            while (compactIndex < containers.size() && done < COMPACT_CONTAINERS_PER_TICK
                    && (done == 0 || System.nanoTime() < deadline)) {
                int current = compactIndex++;
                ContainerRef container = containers.get(current);
                // Invalid or ineligible containers are skipped and do not count toward done, so
                // one tick may pass over many of them.
                if (container.isValid() && session.eligibleForCompaction(container)) {
                    if (InventoryMover.needsCompaction(container)) {
                        // Item counts are taken before and after cleanup; if requireEqual throws,
                        // the exception reaches tick's catch and the job stops.
                        Map<CompoundTag, Long> audit = InventoryConservation.count(InventoryConservation.snapshot(container.handler()));
                        compactedItems += InventoryMover.cleanUpContainer(container, listener);
                        InventoryConservation.requireEqual(audit,
                                InventoryConservation.count(InventoryConservation.snapshot(container.handler())),
                                "compaction at " + container.pos());
                    }
                    // Every eligible container is refreshed in the session, even if it needed no
                    // compaction.
                    session.refreshContainer(current);
                    done++;
                }
            }
            // Everything below runs only after every container has been visited.
            if (compactIndex < containers.size()) {
                return false;
            }

            // Totals are added up before the session may be replaced by the next round's session.
            totalMoved += session.movedItems();
            totalRejected += session.rejectedTransfers();
            totalTransactions += session.totalComponents();
            totalCompleted += session.completedComponents();
            if (session.rejectedTransfers() > 0) {
                lastFailure = session.lastFailure();
            }
            // A round counts as changed if it planned any transfer components or compacted more
            // items; for example, zero components but 10 newly compacted items still counts.
            boolean changedThisRound = session.totalComponents() > 0 || compactedItems > compactedAtRoundStart;
            // Another round runs only while no rejection has occurred in any round and fewer than
            // 4 rounds have run; if round 4 still changes things, convergenceLimited is set.
            if (changedThisRound && totalRejected == 0 && rounds < MAX_ROUNDS) {
                rounds++;
                compactedAtRoundStart = compactedItems;
                session = WarehouseVacuumSorter.begin(containers,
                        ref -> ContainerScanner.canAccess(level, player, ref));
                compaction = false;
                compactIndex = 0;
                return false;
            }
            convergenceLimited = changedThisRound && totalRejected == 0 && rounds >= MAX_ROUNDS;

            // Items moved between chests plus items compacted within chests; effects and the wand
            // use depend on this being positive.
            int count = totalMoved + compactedItems;
            if (count > 0) {
                SortingVisuals.playSortingEffects(level, changed, visualMoves, settings);
            }
            // The wand is read again, so labels are refreshed and a use consumed only if it is
            // still in the hand.
            ItemStack wand = player.m_21120_(hand);
            if (!wand.m_41619_() && wand.m_41720_() == ModItems.SORTING_WAND.get()) {
                AutoLabelService.refresh(level, player, wand, settings, containers);
                if (count > 0) {
                    SortingWandItem.consumeUse(wand, player);
                }
            }
            // Quality, unknown-slot and skipped-chest figures come from the last session only,
            // while the moved and rejected totals cover every round.
            WarehouseVacuumSorter.Session.Quality quality = session.quality();
            int unresolved = quality.mixed();
            int unknown = session.unknownFamilySlots();
            player.m_5661_(Component.m_237113_("Simple Sorter completed: " + totalMoved
                    + " items transferred BETWEEN chests; " + compactedItems
                    + " items compacted WITHIN chests. Coherence: " + quality.score()
                    + "%; mixed: " + unresolved + "/" + quality.occupied()
                    + "; unknown slots: " + unknown + ". "
                    + (convergenceLimited ? "Refinement limit reached. " : "")
                    + (totalRejected > 0 ? "Rejected transactions: " + totalRejected + ". "
                    + lastFailure + ". " : "") + (session.skippedChests() > 0
                    ? "Restricted inventories: " + session.skippedChests() + ". " : "") ), false);
            player.m_5661_(Component.m_237113_("Simple Sorter planning: " + session.eligibilitySummary()), false);
            LoggerFactory.getLogger("SimpleSorter/SortSessions")
                    .info("Refinement rounds {}, transactions {}/{}, mixed {}/{}, coherence {}, limited {}",
                    rounds, totalCompleted, totalTransactions, unresolved, quality.occupied(),
                    quality.score(), convergenceLimited);
            if (unknown > 0) {
                player.m_5661_(Component.m_237113_("Simple Sorter unknown item IDs: "
                        + session.unknownIdExamples(8)), false);
            }
            return true;
        }
    }
}
