/*
 * Plans a warehouse-wide rearrangement of item stacks across a list of containers, then moves the
 * stacks in checked, reversible batches. Session drives everything through repeated step calls.
 * Early calls snapshot each container within a slot and time budget, run an
 * AdaptiveWarehousePlanner.Search, re-check every snapshot against the live inventory, and split
 * the stack-to-slot plan into independent components. Later calls commit one component at a time:
 * every stack is extracted first, then every stack is inserted, and the result is compared with an
 * expected layout and an InventoryConservation ledger. A failed component is rolled back into its
 * source inventories, and items are dropped in the world only as a last resort.
 */
package com.zalvelor.simplesorter.sorting;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Static entry points only; all state lives in the Session returned by begin.
 */
public final class WarehouseVacuumSorter {
    private static final Logger LOG = LoggerFactory.getLogger("SimpleSorter/WandBuffer");
    /**
     * snapshotEligible excludes containers with zero slots or more than this many slots from
     * planning.
     */
    private static final int MAX_SLOTS_PER_CHEST = 108;

    private WarehouseVacuumSorter() {
    }

    /**
     * Every container passes the access check in this session.
     */
    public static Session begin(List<ContainerRef> containers) {
        return new Session(containers, ref -> true);
    }

    /**
     * The predicate is tested while snapshotting, while validating, before each component commit,
     * and in eligibleForCompaction, so a container that loses access mid-run causes its components
     * to be rejected.
     */
    public static Session begin(List<ContainerRef> containers, Predicate<ContainerRef> access) {
        return new Session(containers, access);
    }

    /**
     * Per-container planning state. sequence is the container's index in planningChests, and the
     * planner and the transfer decomposition use that index as the chest id. snapshot holds copies
     * of the stacks read during planning, and layout records which entry the plan reserved for
     * each slot.
     */
    private static final class Chest {
        final ContainerRef ref; final int sequence; final ItemStack[] snapshot; final Entry[] layout;
        /**
         * votes counts snapshot stacks per legacy family, including fixed ones; in this code only
         * its emptiness is read, to count empty eligible chests.
         */
        final Map<String, Integer> votes = new HashMap<>();
        final Map<String, Integer> allocatedFamilies = new HashMap<>();
        /**
         * Slots whose stacks must stay where they are. A chest with any such slot is never added
         * to the eligible set.
         */
        final Set<Integer> pinnedSlots = new HashSet<>(); int placed;
        Chest(ContainerRef ref, int sequence) { this.ref=ref; this.sequence=sequence; snapshot=new ItemStack[ref.slots()]; layout=new Entry[ref.slots()]; }
        /**
         * placed counts reserve calls, so this equals the number of null layout slots only while
         * each slot is reserved at most once.
         */
        int freeSlots() { return layout.length - placed; }
        /**
         * Links the entry and the chest in both directions, so commitComponent can reach the
         * destination slot directly from the entry.
         */
        void reserve(int slot, Entry entry) { layout[slot]=entry; allocatedFamilies.merge(entry.family,1,Integer::sum); placed++; entry.destination=this; entry.destinationSlot=slot; }
    }

    /**
     * One non-empty stack seen while snapshotting. Fixed stacks are still entries, with movable
     * false, so the planner knows they occupy their slot.
     */
    private static final class Entry {
        final Chest source; final int sourceSlot; final ItemStack original; final String family; final SemanticItemProfile semantic; final boolean movable; Chest destination; int destinationSlot=-1;
        /**
         * Holds items that are out of every inventory during a commit or rollback. It is measured
         * from slot changes and emptied again by rollback.
         */
        ItemStack carried=ItemStack.f_41583_;
        Entry(Chest source,int sourceSlot,ItemStack original,SemanticItemProfile semantic,boolean movable) { this.source=source; this.sourceSlot=sourceSlot; this.original=original; this.semantic=semantic; this.movable=movable; family=semantic.legacyFamily(); }
    }

    /**
     * The number of items observePlacement saw land in a destination slot, so rollback can take
     * back exactly that many, newest first.
     */
    private record Placement(Entry entry, Chest chest, int slot, int count) {}

    /**
     * Stateful driver whose step method is called repeatedly until it returns true. Planning
     * buffers are filled first, then replaced by components, which are committed in order.
     */
    public static final class Session {
        private final List<ContainerRef> containers;
        /**
         * planned becomes true when planning finishes or throws. unsafe is never reset once set,
         * and it stops every later transfer.
         */
        private List<List<Entry>> components=List.of(); private boolean planned; private boolean unsafe;
        private final Predicate<ContainerRef> access;
        private final List<Chest> planningChests=new ArrayList<>(); private final List<Entry> planningEntries=new ArrayList<>();
        /**
         * Resume cursors that let the snapshot and validation passes spread over several step
         * calls.
         */
        private int snapshotIndex, validationIndex; private AdaptiveWarehousePlanner.Search search;
        private final Set<ContainerRef> eligible=new HashSet<>();
        /**
         * processed is reused as a progress value: the snapshot index during planning, then a
         * proportional share of containers during the commit phase.
         */
        private int componentIndex, totalComponents, processedEntries, totalEntries, activeInventories, semanticGroups; private long beforeCost, afterCost;
        private int processed, movedItems, moves, skippedChests, pinnedSlots, eligibleEmpty, eligibleSlots, rejectedBatches; private final Map<String,Integer> pinReasons=new TreeMap<>();
        private String lastFailure="none";
        /**
         * The container list is copied, so later changes to the caller's list do not affect the
         * session.
         */
        private Session(List<ContainerRef> containers, Predicate<ContainerRef> access) { this.containers=List.copyOf(containers); this.access=access; }
        /**
         * moves counts stacks that changed container, while rejectedBatches counts rejected
         * components and planning aborts, so attemptedTransfers adds the two units together.
         */
        public int movedItems(){return movedItems;} public int movedOperations(){return moves;} public int attemptedTransfers(){return moves+rejectedBatches;} public int rejectedTransfers(){return rejectedBatches;} public int skippedChests(){return skippedChests;} public int pinnedSlots(){return pinnedSlots;}
        /**
         * eligibleForCompaction is true only for a container with no fixed slots that still passes
         * access, while the session is not unsafe and the eligible set has not been cleared by a
         * planning failure or drift. batchCount is 1 for any non-empty list.
         */
        public String eligibilitySummary(){ return (containers.size()-skippedChests)+" eligible / "+containers.size()+" scanned; "+eligibleEmpty+" empty eligible; "+eligibleSlots+" eligible slots; "+pinnedSlots+" fixed slots; reasons "+pinReasons; } public String lastFailure(){return lastFailure;} public int currentChestIndex(){return processed;} public int batchCount(){return containers.isEmpty()?0:1;} public int totalComponents(){return totalComponents;} public int completedComponents(){return componentIndex;} public int activeInventories(){return activeInventories;} public int semanticGroups(){return semanticGroups;} public long beforeCost(){return beforeCost;} public long afterCost(){return afterCost;} public int assignmentMissingFamilies(){return 0;} public boolean eligibleForCompaction(ContainerRef ref){return !unsafe && eligible.contains(ref) && access.test(ref);} public boolean unsafe(){return unsafe;} public boolean isPlanning(){return !planned;} public void refreshContainer(int ignored){}
        public record Quality(int mixed, int occupied, int score) {}
        /**
         * Reads the live contents of each valid container and scores it with SemanticChestQuality.
         * The overall score is a slot-weighted average: 10 occupied slots scoring 80 plus 30
         * scoring 40 gives (800+1200)/40 = 50. With no occupied slots the score is 100. A
         * container that throws is logged and skipped.
         */
        public Quality quality(){int mixed=0;int occupied=0;long sum=0,slots=0;for(ContainerRef ref:containers){try{if(!ref.isValid())continue;List<SemanticItemProfile> p=new ArrayList<>();for(int s=0;s<ref.slots();s++){ItemStack x=ref.handler().getStackInSlot(s);if(!x.m_41619_())p.add(StrictStackClassifier.profile(x));}var q=SemanticChestQuality.evaluate(p);if(q.occupied()==0)continue;occupied++;if(q.mixed())mixed++;slots+=q.occupied();sum+=(long)q.score()*q.occupied();}catch(RuntimeException e){LOG.warn("Cannot inspect chest quality at {}",ref.pos(),e);}}return new Quality(mixed,occupied,(int)(slots==0?100:Math.round((double)sum/slots)));}
        /**
         * Both scans read live contents and count stacks whose profile group is "unknown".
         * Examples are sorted by count descending, then by id, and cut to limit; a negative limit
         * yields an empty string.
         */
        public int unresolvedMixedChests(){return quality().mixed();} public int unknownFamilySlots(){int count=0;for(ContainerRef ref:containers){try{for(int s=0;s<ref.slots();s++){ItemStack x=ref.handler().getStackInSlot(s);if(!x.m_41619_()&&"unknown".equals(StrictStackClassifier.profile(x).group()))count++;}}catch(RuntimeException e){LOG.warn("Cannot inspect unknown items at {}",ref.pos(),e);}}return count;} public String unknownIdExamples(int limit){Map<String,Integer>n=new HashMap<>();for(ContainerRef ref:containers){try{for(int s=0;s<ref.slots();s++){ItemStack x=ref.handler().getStackInSlot(s);if(!x.m_41619_()&&"unknown".equals(StrictStackClassifier.profile(x).group()))n.merge(BuiltInRegistries.f_257033_.m_7981_(x.m_41720_()).toString(),1,Integer::sum);}}catch(RuntimeException e){LOG.warn("Cannot inspect item IDs at {}",ref.pos(),e);}}return n.entrySet().stream().sorted(Comparator.<Map.Entry<String,Integer>>comparingInt(Map.Entry::getValue).reversed().thenComparing(Map.Entry::getKey)).limit(Math.max(0,limit)).map(e->e.getKey()+" ("+e.getValue()+")").collect(Collectors.joining(", "));}

        /**
         * Returns true when the session is finished or stopped. During planning it returns false
         * until prepareStep completes, then true only if there are no components. A planning
         * exception marks the session unsafe and returns true. Commits take whole components; the
         * first one in a call is always taken, so a component larger than slotLimit still makes
         * progress. With a budget of 64 and components of 40 and 30, only the first runs, because
         * 40+30 exceeds 64. timeLimit is compared against System.nanoTime differences.
         */
        public boolean step(ServerLevel level, MoveListener listener, int slotLimit, long timeLimit) {
            if(!planned){try{if(!prepareStep(level,slotLimit,timeLimit))return false;planned=true;}catch(RuntimeException e){planned=true;unsafe=true;eligible.clear();rejectedBatches++;lastFailure="global planning failed: "+e.getClass().getSimpleName();LOG.error("Global warehouse planning failed",e);return true;}if(components.isEmpty())processed=containers.size();return components.isEmpty();}
            // A component whose source or destination fails access is rejected without touching
            // any inventory. An exception out of commitComponent means an audit failed or items
            // were dropped, so unsafe stops all remaining work. Progress is scaled proportionally:
            // 150 of 600 entries over 8 containers gives 2.
            long start=System.nanoTime();int budget=Math.max(1,slotLimit);int used=0;
            while(componentIndex<components.size()){List<Entry> group=components.get(componentIndex);if(used>0&&(used+group.size()>budget||System.nanoTime()-start>=timeLimit))break;componentIndex++;used+=group.size();boolean ok=false;try{boolean allowed=true;for(Entry e:group)if(!access.test(e.source.ref)||!access.test(e.destination.ref)){allowed=false;break;}if(allowed)ok=commitComponent(level,group,listener);}catch(RuntimeException e){unsafe=true;LOG.error("Warehouse component failed audit; stop remaining transfers",e);}if(ok){for(Entry e:group)if(e.source!=e.destination){movedItems+=e.original.m_41613_();moves++;}}else{rejectedBatches++;lastFailure="component changed or inventory refused transfer (see latest.log)";}if(unsafe){eligible.clear();return true;}processedEntries+=group.size();processed=totalEntries==0?containers.size():(int)((long)processedEntries*containers.size()/totalEntries);}return componentIndex>=components.size();
        }

        /**
         * Runs three resumable phases, one per call: snapshot, search, then validate and build
         * components. Returns true when planning is done, including the case where there is
         * nothing to rearrange and components stays empty.
         */
        private boolean prepareStep(ServerLevel level, int slotLimit, long timeLimit) {
            List<Chest> chests=planningChests;List<Entry> entries=planningEntries;long start=System.nanoTime();int read=0;
            // Each batch reads at least one container, and read counts at least one slot per
            // container. The phase always returns false, even after the last container, so the
            // search starts on the next call.
            if(snapshotIndex<containers.size()){while(snapshotIndex<containers.size()&&(read==0||(read<Math.max(1,slotLimit)&&System.nanoTime()-start<timeLimit))){ContainerRef ref=containers.get(snapshotIndex++);Chest chest=access.test(ref)?snapshotEligible(level,ref,chests.size(),entries):null;if(chest==null){skippedChests++;LOG.warn("Planning excluded inventory {} (invalid, inaccessible or unsupported)",ref.pos());}else{chests.add(chest);eligibleSlots+=chest.layout.length;if(chest.votes.isEmpty())eligibleEmpty++;if(chest.pinnedSlots.isEmpty())eligible.add(ref);}read+=Math.max(1,ref.slots());}processed=snapshotIndex;return false;}
            if(search==null)LOG.info("Planning input: {} eligible inventories, {} empty, {} slots, {} fixed slots, reasons {}",chests.size(),eligibleEmpty,eligibleSlots,pinnedSlots,pinReasons);
            // With fewer than two chests or no stacks there is nothing to move, and step then
            // finishes because components is empty.
            if(chests.size()<2||entries.isEmpty())return true;
            // x and z are the sum of the chest's position and its partner's, or twice its own
            // position when there is no partner, so single chests and double chests share one
            // coordinate scale; y is the chest's own y. The insertion check looks up
            // entries.get(item), so the planner's item indices must follow entries order.
            if(search==null){List<AdaptiveWarehousePlanner.Storage> boxes=new ArrayList<>();for(Chest chest:chests){BlockPos p=chest.ref.pos();BlockPos q=chest.ref.partnerPos();boxes.add(new AdaptiveWarehousePlanner.Storage(chest.layout.length,p.m_123341_()+(q==null?p.m_123341_():q.m_123341_()),p.m_123342_(),p.m_123343_()+(q==null?p.m_123343_():q.m_123343_())));}List<AdaptiveWarehousePlanner.Stack> items=new ArrayList<>();for(Entry e:entries)items.add(new AdaptiveWarehousePlanner.Stack(e.source.sequence,e.sourceSlot,e.semantic,e.movable));search=new AdaptiveWarehousePlanner.Search(items,boxes,(item,chestIndex,slot)->canInsertAfterExtraction(chests.get(chestIndex).ref.handler(),slot,entries.get(item).original),true);return false;}
            // search.advance is called once per step until it reports completion.
            if(!search.advance())return false;
            // Re-check every snapshot before committing to the plan; any drift aborts planning.
            while(validationIndex<chests.size()&&(read==0||(read<Math.max(1,slotLimit)&&System.nanoTime()-start<timeLimit))){Chest chest=chests.get(validationIndex++);if(!access.test(chest.ref)||!unchanged(level,List.of(chest))){rejectedBatches++;lastFailure="inventory changed during planning at "+chest.ref.pos();eligible.clear();return true;}read+=chest.snapshot.length;}
            // The plan is applied only after every chest has been rechecked, possibly across
            // several calls.
            if(validationIndex<chests.size())return false;
            // Both plan arrays are indexed by entry position: owners[i] is a chest index in
            // chests, and slots[i] is a slot in that chest.
            AdaptiveWarehousePlanner.Plan plan=search.result();int[] owners=plan.chestByStack();int[] slots=plan.slotByStack();List<WarehouseTransferComponents.Slot> sources=new ArrayList<>();List<WarehouseTransferComponents.Slot> targets=new ArrayList<>();
            // Every entry is reserved, including fixed ones and those that stay in place. Sources
            // and targets both use chest sequence numbers, which equal indices in chests, so a
            // given slot has the same key on both sides.
            for(int i=0;i<entries.size();i++){Entry e=entries.get(i);chests.get(owners[i]).reserve(slots[i],e);sources.add(new WarehouseTransferComponents.Slot(e.source.sequence,e.sourceSlot));targets.add(new WarehouseTransferComponents.Slot(owners[i],slots[i]));}
            // Each decomposed component is a list of entry indices. totalEntries sums their sizes
            // for progress scaling.
            beforeCost=plan.beforeCost();afterCost=plan.afterCost();activeInventories=plan.activeInventories();semanticGroups=plan.groups();List<List<Entry>> jobs=new ArrayList<>();for(List<Integer> component:WarehouseTransferComponents.decompose(sources,targets)){List<Entry> group=new ArrayList<>();for(int i:component)group.add(entries.get(i));jobs.add(List.copyOf(group));totalEntries+=group.size();}
            // The planning lists are cleared, but the Chest and Entry objects stay reachable
            // through components. processed restarts at 0 for the commit phase.
            components=List.copyOf(jobs);totalComponents=components.size();LOG.info("Global plan: {} eligible inventories, {} stacks, {} semantic groups, {} active inventories, cost {} -> {}, {} components",chests.size(),entries.size(),semanticGroups,activeInventories,beforeCost,afterCost,totalComponents);planningChests.clear();planningEntries.clear();search=null;processed=0;return true;
        }

        /**
         * Returns null for a container on another level, an invalid one, one whose slot count is
         * outside 1..108, or one that throws while being read; in that last case entries is left
         * untouched, because local is appended only at the end. Fixed-slot reasons are checked in
         * priority order: category forbids moving, cannot reinsert into its own slot, then
         * simulated extraction differs or throws.
         */
        private Chest snapshotEligible(ServerLevel level, ContainerRef ref, int sequence, List<Entry> entries) {
            if(!valid(level,ref)||ref.slots()<=0||ref.slots()>MAX_SLOTS_PER_CHEST)return null;Chest chest=new Chest(ref,sequence);List<Entry> local=new ArrayList<>();try{for(int slot=0;slot<ref.slots();slot++){ItemStack live=ref.handler().getStackInSlot(slot);ItemStack stack=live.m_41619_()?ItemStack.f_41583_:live.m_41777_();chest.snapshot[slot]=stack;if(stack.m_41619_())continue;var resolution=ItemCategoryResolver.resolveDetailed(stack);SemanticItemProfile semantic=StrictStackClassifier.profile(stack,resolution);String reason=null;if(!resolution.category().moveAllowed())reason="protected";else if(!canInsertAfterExtraction(ref.handler(),slot,stack))reason="cannot reinsert";else try{ItemStack simulated=ref.handler().extractItem(slot,stack.m_41613_(),true);if(!sameStackAndCount(stack,simulated))reason="extraction simulation differs";}catch(RuntimeException ex){reason="extraction simulation threw";LOG.debug("Cannot simulate extraction {}:{}",ref.pos(),slot,ex);}if(reason!=null){chest.pinnedSlots.add(slot);pinnedSlots++;pinReasons.merge(reason,1,Integer::sum);LOG.debug("Fixed slot {}:{} {} ({})",ref.pos(),slot,semantic.itemId(),reason);}chest.votes.merge(semantic.legacyFamily(),1,Integer::sum);local.add(new Entry(chest,slot,stack,semantic,reason==null));}}catch(RuntimeException e){LOG.warn("Skipping incompatible inventory at {}",ref.pos(),e);return null;}entries.addAll(local);return chest;
        }

        /**
         * Prefers the entry's own slot when it is still free in its source chest. Otherwise it
         * takes the lowest free slot that accepts the stack, and returns -1 when the chest is full
         * or no slot accepts it.
         */
        private static int firstCompatibleSlot(Chest chest, Entry entry) {
            if(chest.freeSlots()==0)return-1;if(chest==entry.source&&chest.layout[entry.sourceSlot]==null&&canInsertAfterExtraction(chest.ref.handler(),entry.sourceSlot,entry.original))return entry.sourceSlot;for(int slot=0;slot<chest.layout.length;slot++)if(chest.layout[slot]==null&&canInsertAfterExtraction(chest.ref.handler(),slot,entry.original))return slot;return-1;
        }

        /**
         * Fixed slots are compared only by count and item, while other slots must match fully
         * through sameStackAndCount. Any invalid chest counts as changed.
         */
        private static boolean unchanged(ServerLevel level, List<Chest> chests){for(Chest chest:chests){if(!valid(level,chest.ref))return false;for(int slot=0;slot<chest.snapshot.length;slot++){ItemStack live=chest.ref.handler().getStackInSlot(slot);if(chest.pinnedSlots.contains(slot)){if(chest.snapshot[slot].m_41613_()!=live.m_41613_()||!chest.snapshot[slot].m_150930_(live.m_41720_()))return false;continue;}if(!sameStackAndCount(chest.snapshot[slot],live)){LOG.warn("Planning snapshot changed at {} slot {}",chest.ref.pos(),slot);return false;}}}return true;}
        /**
         * Level identity is compared, so a reference to a different level instance fails.
         */
        private static boolean valid(ServerLevel level, ContainerRef ref){return ref.level()==level&&ref.isValid();}

        /**
         * Judged as if the slot were empty: the slot must accept the item, and the count must fit
         * both the slot limit and the stack's own limit. For a double chest whose first half has
         * 27 slots, slot 30 is checked as slot 3 of the second half. Any other handler type always
         * fails, so its stacks are fixed as "cannot reinsert".
         */
        private static boolean canInsertAfterExtraction(IItemHandler handler, int slot, ItemStack stack){if(handler instanceof ContainerItemHandler container)return container.container().m_7013_(slot,stack)&&stack.m_41613_()<=Math.min(container.container().m_6893_(),stack.m_41741_());if(handler instanceof ForgeItemHandlerAdapter forge)return forge.delegate().isItemValid(slot,stack)&&stack.m_41613_()<=Math.min(forge.delegate().getSlotLimit(slot),stack.m_41741_());if(handler instanceof DoubleChestItemHandler both)return slot<both.first().getSlots()?canInsertAfterExtraction(both.first(),slot,stack):canInsertAfterExtraction(both.second(),slot-both.first().getSlots(),stack);return false;}
        /**
         * Two empty stacks are equal. Otherwise both must be non-empty with equal counts and pass
         * both identity checks.
         */
        private static boolean sameStackAndCount(ItemStack a, ItemStack b){return a.m_41619_()?b.m_41619_():!b.m_41619_()&&a.m_41613_()==b.m_41613_()&&ItemStack.m_150942_(a,b)&&InventoryConservation.sameIdentity(a,b);}
        /**
         * First pass, with no changes to inventories: every touched chest must be valid with an
         * unchanged slot count, each source must still hold the original stack, each destination
         * must accept it, and a simulated extraction must return the whole stack. expected takes
         * one copy of the live rows per chest, in first-touched order.
         */
        private static boolean commitComponent(ServerLevel level, List<Entry> displaced, MoveListener listener){Map<Chest,ItemStack[]>expected=new LinkedHashMap<>();for(Entry e:displaced){for(Chest chest:List.of(e.source,e.destination)){if(!valid(level,chest.ref)||chest.ref.slots()!=chest.layout.length)return false;expected.computeIfAbsent(chest,c->{var row=new ItemStack[c.layout.length];for(int i=0;i<row.length;i++)row[i]=c.ref.handler().getStackInSlot(i).m_41777_();return row;});}if(!sameStackAndCount(expected.get(e.source)[e.sourceSlot],e.original))return false;if(!canInsertAfterExtraction(e.destination.ref.handler(),e.destinationSlot,e.original))return false;if(!sameStackAndCount(e.original,e.source.ref.handler().extractItem(e.sourceSlot,e.original.m_41613_(),true)))return false;}
        // Item totals before the transfer; checked again after commit or rollback.
        List<ItemStack> auditBefore=new ArrayList<>();for(ItemStack[] row:expected.values())Collections.addAll(auditBefore,row);var ledger=InventoryConservation.count(auditBefore);
        // The expected layout clears all sources before filling destinations, so a slot vacated by
        // one entry can receive another. For example, stone at A0 going to B1 while dirt at B1
        // goes to A0 ends with dirt at A0 and stone at B1. A destination that is not vacated
        // inside the component fails before any change. Every extraction runs before any insertion
        // for the same reason. Afterwards every slot of every touched chest must equal expected
        // and the ledger must balance. Any exception triggers rollback, and a rollback mismatch or
        // dropped items propagate to step as unsafe.
        for(Entry e:displaced)expected.get(e.source)[e.sourceSlot]=ItemStack.f_41583_;for(Entry e:displaced){var row=expected.get(e.destination);if(!row[e.destinationSlot].m_41619_())return false;row[e.destinationSlot]=e.original.m_41777_();}List<Placement> placed=new ArrayList<>();boolean success=false;try{for(Entry entry:displaced){IItemHandler source=entry.source.ref.handler();ItemStack before=source.getStackInSlot(entry.sourceSlot).m_41777_();if(!sameStackAndCount(before,entry.original))throw new IllegalStateException("Source no longer matches snapshot at "+entry.source.ref.pos()+":"+entry.sourceSlot);ItemStack reported;try{reported=source.extractItem(entry.sourceSlot,entry.original.m_41613_(),false);}catch(RuntimeException exception){entry.carried=observedRemoval(entry,before);throw exception;}entry.carried=observedRemoval(entry,before);if(!sameStackAndCount(reported,entry.carried)||!sameStackAndCount(entry.carried,entry.original))throw new IllegalStateException("Extraction did not remove the expected stack at "+entry.source.ref.pos()+":"+entry.sourceSlot);}for(Entry entry:displaced){IItemHandler destination=entry.destination.ref.handler();if(!destination.getStackInSlot(entry.destinationSlot).m_41619_())throw new IllegalStateException("Destination unexpectedly occupied at "+entry.destination.ref.pos()+":"+entry.destinationSlot);ItemStack before=entry.carried.m_41777_();ItemStack reported;try{reported=destination.insertItem(entry.destinationSlot,before.m_41777_(),false);}catch(RuntimeException exception){observePlacement(entry,before,placed);throw exception;}observePlacement(entry,before,placed);if(!sameStackAndCount(reported,entry.carried))throw new IllegalStateException("Insertion remainder disagrees with actual chest at "+entry.destination.ref.pos()+":"+entry.destinationSlot);if(!entry.carried.m_41619_())throw new IllegalStateException("Inventory rejected buffer item at "+entry.destination.ref.pos()+":"+entry.destinationSlot);}for(var check:expected.entrySet()){Chest chest=check.getKey();for(int slot=0;slot<check.getValue().length;slot++)if(!sameStackAndCount(check.getValue()[slot],chest.ref.handler().getStackInSlot(slot)))throw new IllegalStateException("Unexpected inventory mutation at "+chest.ref.pos()+":"+slot);}InventoryConservation.requireEqual(ledger,auditLive(expected.keySet(),List.of()),"successful component");success=true;}catch(RuntimeException exception){LOG.error("Wand buffer transaction failed; restoring original chest contents",exception);}finally{if(!success){List<ItemStack> recovered=rollback(level,displaced,placed);InventoryConservation.requireEqual(ledger,auditLive(expected.keySet(),recovered),"component rollback");if(!recovered.isEmpty())throw new IllegalStateException("Emergency recovery dropped items; stop and inspect warehouse");}}
        // Listeners hear only about fully committed cross-chest moves. A listener exception is
        // logged and does not undo the move.
        if(!success)return false;for(Entry entry:displaced)if(entry.source!=entry.destination)try{listener.onMove(new MoveRecord(entry.source.ref.pos(),entry.destination.ref.pos(),entry.original.m_41613_(),entry.original.m_41777_()));}catch(RuntimeException e){LOG.warn("Transfer visual failed after committed move",e);}return true;}

        /**
         * Measures the removal from the live slot instead of trusting the returned value. If the
         * slot held 64 before and 20 now, 44 were removed. A different item or a larger count left
         * behind throws.
         */
        private static ItemStack observedRemoval(Entry entry, ItemStack before){ItemStack now=entry.source.ref.handler().getStackInSlot(entry.sourceSlot);int remaining=0;if(!now.m_41619_()){if(!ItemStack.m_150942_(now,before)||now.m_41613_()>before.m_41613_())throw new IllegalStateException("Source transformed the stack unexpectedly at "+entry.source.ref.pos());remaining=now.m_41613_();}int removed=before.m_41613_()-remaining;return removed==0?ItemStack.f_41583_:before.m_255036_(removed);}
        /**
         * The destination was checked empty before insertion, so the live count is what went in.
         * If 64 were carried and the slot now shows 40, a Placement of 40 is recorded and 24 stay
         * carried.
         */
        private static void observePlacement(Entry entry, ItemStack before, List<Placement> placed){ItemStack now=entry.destination.ref.handler().getStackInSlot(entry.destinationSlot);int inserted=0;if(!now.m_41619_()){if(!ItemStack.m_150942_(now,before)||now.m_41613_()>before.m_41613_())throw new IllegalStateException("Destination transformed the stack at "+entry.destination.ref.pos());inserted=now.m_41613_();}if(inserted>0)placed.add(new Placement(entry,entry.destination,entry.destinationSlot,inserted));int remaining=before.m_41613_()-inserted;entry.carried=remaining==0?ItemStack.f_41583_:before.m_255036_(remaining);}
        /**
         * Recovered drops are counted with the live contents, so items dropped in the world still
         * balance against the pre-transfer ledger.
         */
        private static Map<CompoundTag,Long> auditLive(Set<Chest> chests, List<ItemStack> recovered){List<ItemStack> stacks=new ArrayList<>(recovered);for(Chest chest:chests)stacks.addAll(InventoryConservation.snapshot(chest.ref.handler()));return InventoryConservation.count(stacks);}

        /**
         * Undoes recorded placements, then returns whatever is still carried to its source chest.
         * Returns the stacks that had to be dropped, for the audit.
         */
        private static List<ItemStack> rollback(ServerLevel level, List<Entry> entries, List<Placement> placed){
            List<ItemStack> recoveredDrops=new ArrayList<>();
            // Placements are undone newest first. A slot that is empty or holds a different item
            // is skipped. The amount recovered comes from the measured slot change, capped at the
            // placed count, and is added back to carried.
            for(int i=placed.size()-1;i>=0;i--){Placement move=placed.get(i);try{IItemHandler handler=move.chest.ref.handler();ItemStack before=handler.getStackInSlot(move.slot).m_41777_();if(before.m_41619_()||!ItemStack.m_150942_(before,move.entry.original)){LOG.error("Rollback destination was modified externally: {} slot {}",move.chest.ref.pos(),move.slot);continue;}try{handler.extractItem(move.slot,Math.min(move.count,before.m_41613_()),false);}catch(RuntimeException e){LOG.error("Rollback extraction threw; measuring actual slot delta",e);}ItemStack after=handler.getStackInSlot(move.slot);int actualLeft=after.m_41619_()?0:after.m_41613_();if(!after.m_41619_()&&!ItemStack.m_150942_(after,before)){LOG.error("Rollback changed destination type: {}",move.chest.ref.pos());continue;}int recovered=Math.min(move.count,before.m_41613_()-actualLeft);if(recovered>0){if(move.entry.carried.m_41619_())move.entry.carried=move.entry.original.m_255036_(recovered);else move.entry.carried.m_41769_(recovered);}}catch(RuntimeException e){LOG.error("Could not recover placed stack at {} slot {}",move.chest.ref.pos(),move.slot,e);}}
            // Each carried stack goes back to its original slot first, then to any other slot of
            // the source chest, then is dropped above the source. carried is cleared in every
            // case, including when the drop is refused.
            for(Entry entry:entries){if(entry.carried.m_41619_())continue;ItemStack remaining=entry.carried.m_41777_();var handler=entry.source.ref.handler();remaining=restoreToSlot(handler,entry.sourceSlot,remaining);for(int slot=0;!remaining.m_41619_()&&slot<entry.source.ref.slots();slot++)if(slot!=entry.sourceSlot)remaining=restoreToSlot(handler,slot,remaining);if(!remaining.m_41619_()){if(emergencyDrop(level,entry.source.ref.pos(),remaining))recoveredDrops.add(remaining.m_41777_());else LOG.error("Emergency item entity rejected at {}",entry.source.ref.pos());}entry.carried=ItemStack.f_41583_;}
            return recoveredDrops;
        }

        /**
         * Returns the part of the stack the slot did not accept. If the slot held 10 matching
         * items and shows 64 after inserting 64, 54 were accepted and 10 are returned.
         */
        private static ItemStack restoreToSlot(IItemHandler handler,int slot,ItemStack stack){
            if(stack.m_41619_())return ItemStack.f_41583_;
            int originalCount=countMatching(handler.getStackInSlot(slot),stack);
            try{handler.insertItem(slot,stack.m_41777_(),false);}catch(RuntimeException e){LOG.error("Inventory threw while restoring slot {}",slot,e);}
            // Measure what the slot actually accepted instead of trusting the returned remainder.
            int afterCount=countMatching(handler.getStackInSlot(slot),stack);
            // The change is clamped to 0..count, so a slot that lost items or grew too much cannot
            // produce a negative or oversized remainder.
            int accepted=Math.max(0,Math.min(stack.m_41613_(),afterCount-originalCount));
            int rest=stack.m_41613_()-accepted;
            return rest==0?ItemStack.f_41583_:stack.m_255036_(rest);
        }

        /**
         * Only a non-empty live stack that passes the same item check as the sample counts;
         * anything else is 0.
         */
        private static int countMatching(ItemStack live,ItemStack sample){return !live.m_41619_()&&ItemStack.m_150942_(live,sample)?live.m_41613_():0;}
        /**
         * Spawns the stack centred on the block and one block above it, and returns whether the
         * level accepted the entity. An empty stack counts as dropped.
         */
        private static boolean emergencyDrop(ServerLevel level, BlockPos origin, ItemStack stack){if(stack.m_41619_())return true;LOG.error("EMERGENCY RECOVERY: dropping {} x {} at {} after inventory rollback failure",stack.m_41613_(),BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_()),origin);ItemEntity entity=new ItemEntity(level,origin.m_123341_()+0.5,origin.m_123342_()+1.0,origin.m_123343_()+0.5,stack.m_41777_());entity.m_32060_();return level.m_7967_(entity);}
    }

}
