/*
 * Plans new chest and slot positions for item stacks so that related items share chests while few
 * stacks move. Search tries a fixed series of candidate layouts. First it greedily packs a
 * semantically sorted stack list along several chest orders at two split strengths. Then it packs
 * each semantic run into its own chests, and finally it moves minority groups out of mixed chests.
 * Each packed layout is fitted to the current one by swaps that respect immovable stacks and
 * Accepts, and every candidate is scored by cost. The lowest cost wins, with ties going to fewer
 * moved stacks.
 */
package com.zalvelor.simplesorter.sorting;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public final class AdaptiveWarehousePlanner {
    public record Stack(int chest, int slot, SemanticItemProfile profile, boolean movable){
        /**
         * Takes movability from the profile's moveAllowed flag.
         */
        public Stack(int c,int s,SemanticItemProfile p){this(c,s,p,p.moveAllowed());}
    }
    /**
     * Capacity is the slot count and must be positive; x2 and z2 give the horizontal position used
     * for distances during evacuation.
     */
    public record Storage(int capacity,int x2,int y,int z2){
        public Storage{if(capacity<=0)throw new IllegalArgumentException("capacity");}
    }
    /**
     * Veto callback asked before any stack is placed into a chest slot by repair or evacuate.
     */
    @FunctionalInterface public interface Accepts{boolean test(int stackIndex,int chest,int slot);}
    public record Plan(int[] chestByStack,int[] slotByStack,int movedStacks,long beforeCost,long afterCost,int activeInventories,int groups){
        /**
         * Both arrays are cloned here and again in the accessors, so callers cannot change a
         * plan's arrays.
         */
        public Plan{chestByStack=chestByStack.clone();slotByStack=slotByStack.clone();}
        public int[] chestByStack(){return chestByStack.clone();}public int[] slotByStack(){return slotByStack.clone();}
    }
    private record Address(int chest,int slot){}
    private record Candidate(int[] chest,int[] slot,long cost,int moved){}
    private AdaptiveWarehousePlanner(){}

    public static Plan plan(List<Stack> input,List<Storage> storage,Accepts accepts){return plan(input,storage,accepts,false);}

    public static Plan plan(List<Stack> input,List<Storage> storage,Accepts accepts,boolean spatial){
        Search search=new Search(input,storage,accepts,spatial);
        // advance returns true once every step has run, so the loop body is empty.
        while(!search.advance()){}
        return search.result();
    }

    public static final class Search {
        private final List<Stack> items;private final List<Storage> boxes;private final Accepts accepts;
        private final boolean spatial;
        /**
         * Per chest, the stack index held by each slot, or -1 when the slot is empty.
         */
        private final int[][] original;
        /**
         * Stack indices in semantic order; the k-th address produced by pack or dedicatedPack
         * belongs to sorted.get(k).
         */
        private final List<Integer> sorted=new ArrayList<>();
        private final List<List<Integer>> orders;
        private final long before;
        private Candidate best;
        private int cursor;

        public Search(List<Stack> input,List<Storage> storage,Accepts accepts,boolean spatial){
            items=List.copyOf(input);boxes=List.copyOf(storage);this.accepts=accepts;this.spatial=spatial;
            final int n=items.size(),c=boxes.size();
            int[] home=new int[n],origin=new int[n];original=new int[c][];
            for(int i=0;i<c;i++){original[i]=new int[boxes.get(i).capacity];Arrays.fill(original[i],-1);}String[] keys=new String[n];
            // Rejects a chest or slot out of range and two stacks claiming one slot; otherwise it
            // records each stack's home position and sort key.
            for(int i=0;i<n;i++){var it=items.get(i);if(it.chest<0||it.chest>=c||it.slot<0||it.slot>=original[it.chest].length||original[it.chest][it.slot]>=0)throw new IllegalArgumentException("invalid original slot");original[it.chest][it.slot]=i;home[i]=it.chest;origin[i]=it.slot;sorted.add(i);keys[i]=semanticKey(it.profile);}
            // The unchanged layout with zero moves is the starting best, so a candidate must have
            // a lower cost, or equal cost with fewer moves, to replace it.
            before=cost(items,boxes,home,spatial);best=new Candidate(home.clone(),origin.clone(),before,0);
            // Item id, then original chest and slot, break key ties so the order is deterministic.
            sorted.sort(Comparator.comparing((Integer i)->keys[i]).thenComparing(i->items.get(i).profile.itemId()).thenComparingInt(i->items.get(i).chest).thenComparingInt(i->items.get(i).slot));
            List<Integer> natural=SpatialWarehouseLayout.columnOrder(boxes,false);
            List<List<Integer>> candidates=new ArrayList<>();
            candidates.add(natural);
            List<Integer> capacityFirst=new ArrayList<>(natural);
            capacityFirst.sort(Comparator.comparingInt(i->-boxes.get(i).capacity));
            candidates.add(capacityFirst);
            List<Integer> reverse=new ArrayList<>(natural);
            Collections.reverse(reverse);
            candidates.add(reverse);
            if(spatial){
                candidates.add(SpatialWarehouseLayout.columnOrder(boxes,true));
                candidates.add(SpatialWarehouseLayout.neighborOrder(boxes));
            }
            // Drops duplicate orders but keeps first-seen order; with one chest, natural,
            // capacityFirst and reverse collapse into one entry.
            orders=List.copyOf(new LinkedHashSet<>(candidates));
        }

        public boolean advance(){
            // With 3 orders, ordinary=6 and limit=12: steps 0-5 pack, steps 6-9 are dedicated
            // modes 0-3, and steps 10-11 evacuate with tiers 0 and 1.
            int ordinary=orders.size()*2,limit=ordinary+6;
            if(items.isEmpty()||cursor>=limit)return true;
            if(cursor>=ordinary+4){
                // Evacuation starts from the best layout so far, so it refines earlier results.
                Candidate candidate=evacuate(items,boxes,best,accepts,spatial,cursor-ordinary-4);
                cursor++;
                if(candidate.cost<best.cost||candidate.cost==best.cost&&candidate.moved<best.moved)best=candidate;
                return cursor>=limit;
            }
            List<Address> desired;
            if(cursor<ordinary) {
                List<Integer> order=orders.get(cursor/2);
                // Even steps split chests only at group or cluster changes (strength 3 or more);
                // odd steps also split at form changes.
                int granularity=cursor%2==0?3:2;
                desired=pack(items,boxes,sorted,order,granularity);
            } else {
                int mode=cursor-ordinary;
                // Modes 0 and 1 use tiers 0 and 1, modes 2 and 3 use tier 2, and mode 3 also
                // places the largest runs first.
                desired=dedicatedPack(items,boxes,sorted,orders.get(0),mode<2?mode:2,mode==3);
            }
            cursor++;
            // A short list means packing ran out of room, so the step is skipped.
            if(desired.size()==items.size()){
                Candidate candidate=repair(items,boxes,original,sorted,desired,accepts,spatial);
                if(candidate.cost<best.cost||candidate.cost==best.cost&&candidate.moved<best.moved)best=candidate;
            }
            return cursor>=limit;
        }

        public Plan result(){
            Set<Integer> used=new HashSet<>();Set<String> groups=new HashSet<>();
            for(int i=0;i<items.size();i++){used.add(best.chest[i]);groups.add(items.get(i).profile.group());}
            return new Plan(best.chest,best.slot,best.moved,before,best.cost,used.size(),groups.size());
        }
    }

    private static int occupied(int[] row){int n=0;for(int i:row)if(i>=0)n++;return n;}

    /**
     * Sort key; items without a material use the legacy family after "~", each unknown item keys
     * on its own id, and equipment is prefixed with its purpose.
     */
    private static String semanticKey(SemanticItemProfile p){
        String family=p.hasMaterial()?p.material():"~"+p.legacyFamily();
        if("unknown".equals(p.group()))family=p.itemId();
        if("equipment".equals(p.group()))family=p.purpose()+"/"+family;
        return p.group()+"/"+family+"/"+p.form()+"/"+p.legacyFamily();
    }
    /**
     * Coarser than semanticKey because it ignores form; it drives the spread penalty and tier 2
     * partitions.
     */
    private static String cluster(SemanticItemProfile p){
        if("unknown".equals(p.group()))return"unknown/"+p.itemId();
        if("equipment".equals(p.group()))return p.group()+"/"+p.purpose()+"/"+(p.hasMaterial()?p.material():p.legacyFamily());
        return p.group()+"/"+(p.hasMaterial()?p.material():p.legacyFamily());
    }
    /**
     * Strength of the split between two profiles, from 4 for a group change down to 0 for the same
     * item id.
     */
    private static int boundary(SemanticItemProfile a,SemanticItemProfile b){
        if(!a.group().equals(b.group()))return 4;
        if(!cluster(a).equals(cluster(b)))return 3;
        if(!a.form().equals(b.form()))return 2;
        if(!a.itemId().equals(b.itemId()))return 1;
        return 0;
    }

    /**
     * Fills chests in the given order from slot 0 with consecutive sorted stacks; remaining is the
     * capacity of chests not yet visited.
     */
    private static List<Address> pack(List<Stack> items,List<Storage> boxes,List<Integer> sorted,List<Integer> order,int granularity){
        List<Address> target=new ArrayList<>(items.size());long remaining=boxes.stream().mapToLong(Storage::capacity).sum();int at=0;
        for(int chest:order){int cap=boxes.get(chest).capacity;remaining-=cap;
            // min keeps the leftover within later capacity: with left=10, cap=6 and later capacity
            // 5, min=5 and max=6.
            int left=sorted.size()-at;if(left<=0)break;int max=Math.min(cap,left),min=(int)Math.max(1,left-remaining),take=max,best=0;
            // Picks the latest of the strongest boundaries at or above granularity; if none
            // qualifies, take stays max.
            for(int k=min;k<max;k++){int s=boundary(items.get(sorted.get(at+k-1)).profile,items.get(sorted.get(at+k)).profile);if(s>=granularity&&s>=best){best=s;take=k;}}
            // Filling the chest completely wins when the cut after it is at least as strong as the
            // best inner cut.
            if(max<left&&boundary(items.get(sorted.get(at+max-1)).profile,items.get(sorted.get(at+max)).profile)>=best)take=max;
            for(int slot=0;slot<take;slot++)target.add(new Address(chest,slot));at+=take;
        }return target;
    }

    /**
     * Starts from the original layout and moves each sorted stack to its desired address by
     * swapping with the occupant, for up to three passes or until a pass changes nothing.
     */
    private static Candidate repair(List<Stack> items,List<Storage> boxes,int[][] original,List<Integer> sorted,List<Address> desired,Accepts accepts,boolean spatial){
        int n=items.size(),chest[]=new int[n],slot[]=new int[n];int[][] layout=new int[original.length][];for(int c=0;c<original.length;c++)layout[c]=original[c].clone();
        for(int i=0;i<n;i++){chest[i]=items.get(i).chest;slot[i]=items.get(i).slot;}
        for(int pass=0;pass<3;pass++){int changed=0;for(int k=0;k<n;k++){int i=sorted.get(k);Address dst=desired.get(k);int from=chest[i],s=slot[i];if(from==dst.chest&&s==dst.slot)continue;int j=layout[dst.chest][dst.slot];
            // The move is skipped if either stack is pinned, or if Accepts rejects the mover at
            // the target or the displaced stack at the mover's old slot.
            if(!items.get(i).movable||!items.get(i).profile.moveAllowed()||!accepts.test(i,dst.chest,dst.slot))continue;if(j>=0&&(!items.get(j).movable||!items.get(j).profile.moveAllowed()||!accepts.test(j,from,s)))continue;
            // When the target was empty, j is -1 and the old slot becomes empty.
            layout[dst.chest][dst.slot]=i;chest[i]=dst.chest;slot[i]=dst.slot;layout[from][s]=j;if(j>=0){chest[j]=from;slot[j]=s;}changed++;}
            if(changed==0)break;}
        int moved=0;for(int i=0;i<n;i++)if(chest[i]!=items.get(i).chest||slot[i]!=items.get(i).slot)moved++;
        return new Candidate(chest,slot,cost(items,boxes,chest,spatial),moved);
    }

    /**
     * Ranks layouts lexicographically. For example, a chest holding 3 stacks of group A and 2 of B
     * adds 2 foreign slots, and each such slot outweighs any realistic family or purity total.
     */
    private static long cost(List<Stack> items,List<Storage> boxes,int[] assigned,boolean spatial){
        List<List<SemanticItemProfile>> contents=new ArrayList<>();for(int i=0;i<boxes.size();i++)contents.add(new ArrayList<>());
        for(int i=0;i<items.size();i++)contents.get(assigned[i]).add(items.get(i).profile);
        Map<String,Set<Integer>> spread=new HashMap<>();Map<String,Set<SpatialWarehouseLayout.Column>> columns=new HashMap<>();Map<String,Set<SpatialWarehouseLayout.Column>> relatedColumns=new HashMap<>();
        long result=0,foreignSlots=0,differentFamilySlots=0;
        for(int c=0;c<contents.size();c++){List<SemanticItemProfile> row=contents.get(c);int n=row.size();if(n==0)continue;
            Map<String,Integer> groupCounts=new HashMap<>(),familyCounts=new HashMap<>();for(var p:row){groupCounts.merge(p.group(),1,Integer::sum);familyCounts.merge(p.group()+"/"+p.legacyFamily(),1,Integer::sum);}
            foreignSlots+=n-groupCounts.values().stream().mapToInt(Integer::intValue).max().orElse(0);
            differentFamilySlots+=n-familyCounts.values().stream().mapToInt(Integer::intValue).max().orElse(0);
            long purity=0;Map<SemanticItemProfile,Integer> frequency=new LinkedHashMap<>();for(var p:row)frequency.merge(p,1,Integer::sum);
            // Pairs within one distinct profile count as count*(count-1)/2 and pairs across
            // profiles as the product of counts, each weighted by 100 minus affinity.
            List<Map.Entry<SemanticItemProfile,Integer>> distinct=new ArrayList<>(frequency.entrySet());for(int i=0;i<distinct.size();i++){SemanticItemProfile p=distinct.get(i).getKey();long count=distinct.get(i).getValue();String key=cluster(p);spread.computeIfAbsent(key,k->new HashSet<>()).add(c);
                if(spatial&&!"unknown".equals(p.group())){var column=SpatialWarehouseLayout.column(boxes.get(c));columns.computeIfAbsent(key,k->new HashSet<>()).add(column);relatedColumns.computeIfAbsent(p.group(),k->new HashSet<>()).add(column);}
                purity+=count*(count-1)/2*(100-p.affinity(p));for(int j=0;j<i;j++)purity+=count*distinct.get(j).getValue()*(100-p.affinity(distinct.get(j).getKey()));}
            // Dividing by n-1 scales purity to chest size; a single stack adds nothing, which also
            // avoids dividing by zero.
            if(n>1)result+=2*purity/(n-1);
        }
        // A cluster spread over k chests costs 12*(k-1).
        for(var set:spread.values())result+=12L*Math.max(0,set.size()-1);
        if(spatial){
            for(var set:columns.values())result+=SpatialWarehouseLayout.dispersion(set,24,3);
            for(var set:relatedColumns.values())result+=SpatialWarehouseLayout.dispersion(set,3,1);
        }
        return foreignSlots*1_000_000_000_000L+differentFamilySlots*10_000_000L+result;
    }

    /** Tries to move non-dominant groups into inventories that hold only their own group. */
    private static Candidate evacuate(List<Stack> items,List<Storage> boxes,Candidate base,Accepts accepts,boolean spatial,int tier){
        int[] chest=base.chest.clone(),slot=base.slot.clone();int c=boxes.size();
        int[][] layout=new int[c][];for(int i=0;i<c;i++){layout[i]=new int[boxes.get(i).capacity];Arrays.fill(layout[i],-1);}for(int i=0;i<items.size();i++)layout[chest[i]][slot[i]]=i;
        long probes=0;
        for(int source:SpatialWarehouseLayout.columnOrder(boxes,false)){
            // TreeMap keeps keys ordered so ties sort deterministically.
            Map<String,List<Integer>> groups=new TreeMap<>();for(int i:layout[source])if(i>=0)groups.computeIfAbsent(partition(items.get(i).profile,tier),k->new ArrayList<>()).add(i);
            if(groups.size()<2)continue;
            // Sorted smallest first; the loop skips the last, largest group, which stays in the
            // source chest.
            ArrayList<Map.Entry<String,List<Integer>>> minorities=new ArrayList<>(groups.entrySet());minorities.sort(Comparator.comparingInt((Map.Entry<String,List<Integer>> e)->e.getValue().size()).thenComparing(Map.Entry::getKey));
            // A group is moved whole or not at all, so any pinned member keeps all of it in place.
            for(int g=0;g<minorities.size()-1;g++){var group=minorities.get(g);List<Integer> ids=group.getValue();if(ids.stream().anyMatch(i->!items.get(i).movable||!items.get(i).profile.moveAllowed()))continue;
                int chosen=-1;int[] targets=null;long bestRank=Long.MAX_VALUE;
                // A target qualifies only if every stack already in it shares the group's
                // partition key; empty chests also qualify.
                for(int dst=0;dst<c;dst++)if(dst!=source){int empty=0,occupied=0;boolean related=true;for(int i:layout[dst]){if(i<0)empty++;else{occupied++;if(!partition(items.get(i).profile,tier).equals(group.getKey())){related=false;break;}}}
                    if(related&&empty>=ids.size()){
                        long distance=Math.abs((long)boxes.get(source).x2-boxes.get(dst).x2)+Math.abs((long)boxes.get(source).z2-boxes.get(dst).z2);
                        // Empty chests add 1,000,000 so partly used matching chests come first,
                        // then leftover slots count 1,000 each, then distance is capped at 999; 4
                        // free slots for 3 stacks at distance 10 gives 1,010.
                        long rank=(occupied==0?1_000_000L:0)+1_000L*(empty-ids.size())+Math.min(999,distance);
                        // Only a strictly better rank is tried, so the earlier chest wins ties.
                        if(rank>=bestRank)continue;
                        int[] candidate=new int[ids.size()];boolean[] used=new boolean[layout[dst].length];boolean fits=true;
                        // Slot checks share a budget of 500,000 across the whole call; when it is
                        // exceeded, the moves made so far are returned.
                        for(int k=0;k<candidate.length;k++){int found=-1;for(int s=0;s<used.length;s++)if(layout[dst][s]<0&&!used[s]){if(++probes>500_000L)return makeCandidate(items,boxes,chest,slot,spatial);if(accepts.test(ids.get(k),dst,s)){found=s;break;}}if(found<0){fits=false;break;}used[found]=true;candidate[k]=found;}
                        if(fits){chosen=dst;targets=candidate;bestRank=rank;}
                    }
                }
                if(chosen>=0)for(int k=0;k<ids.size();k++){int i=ids.get(k);layout[source][slot[i]]=-1;layout[chosen][targets[k]]=i;chest[i]=chosen;slot[i]=targets[k];}
            }
        }
        return makeCandidate(items,boxes,chest,slot,spatial);
    }

    private static Candidate makeCandidate(List<Stack> items,List<Storage> boxes,int[] chest,int[] slot,boolean spatial){
        int moved=0;for(int i=0;i<items.size();i++)if(chest[i]!=items.get(i).chest||slot[i]!=items.get(i).slot)moved++;
        return new Candidate(chest,slot,cost(items,boxes,chest,spatial),moved);
    }
    private static String partition(SemanticItemProfile p,int tier){
        // Tier 0 groups by group, tier 1 adds legacy family, and higher tiers also add the
        // cluster.
        if(tier==0)return p.group();if(tier==1)return p.group()+"/"+p.legacyFamily();
        return p.group()+"/"+p.legacyFamily()+"/"+cluster(p);
    }

    /** Assigns each semantic run to inventories, preferring ones owned only by that run, then empty ones, then the closest capacity fit. */
    private static List<Address> dedicatedPack(List<Stack> items,List<Storage> boxes,List<Integer> sorted,List<Integer> order,int tier,boolean largestFirst){
        // Pinned stacks keep their slots and mark their chest as owned by their partition key, and
        // movable stacks are collected into runs per key.
        int c=boxes.size(),n=items.size();Address[] dest=new Address[n];
        List<ArrayDeque<Integer>> free=new ArrayList<>();List<Set<String>> owners=new ArrayList<>();boolean[][] pinned=new boolean[c][];
        for(int k=0;k<c;k++){pinned[k]=new boolean[boxes.get(k).capacity];owners.add(new HashSet<>());}
        Map<String,List<Integer>> groups=new LinkedHashMap<>();
        for(int i:sorted){var item=items.get(i);String key=partition(item.profile,tier);if(!item.movable||!item.profile.moveAllowed()){dest[i]=new Address(item.chest,item.slot);pinned[item.chest][item.slot]=true;owners.get(item.chest).add(key);}
            else groups.computeIfAbsent(key,k->new ArrayList<>()).add(i);}
        // Each chest's free slots, excluding pinned ones, are queued in ascending order.
        for(int k=0;k<c;k++){ArrayDeque<Integer> q=new ArrayDeque<>();for(int s=0;s<pinned[k].length;s++)if(!pinned[k][s])q.add(s);free.add(q);}
        List<Map.Entry<String,List<Integer>>> runs=new ArrayList<>(groups.entrySet());
        // Without largestFirst, runs keep the order in which their keys first appear in sorted.
        if(largestFirst)runs.sort(Comparator.comparingInt((Map.Entry<String,List<Integer>> e)->e.getValue().size()).reversed().thenComparing(Map.Entry::getKey));
        for(var run:runs){String key=run.getKey();List<Integer> ids=run.getValue();int at=0;
            while(at<ids.size()){int remaining=ids.size()-at,best=-1,bestClass=Integer.MAX_VALUE,bestFit=Integer.MAX_VALUE;
                for(int k:order){int available=free.get(k).size();if(available==0)continue;Set<String> set=owners.get(k);int kind=set.size()==1&&set.contains(key)?0:set.isEmpty()?1:set.contains(key)?2:3;
                    // If the chest holds the rest, fit is the slots left over; otherwise 100,000
                    // minus available favors bigger chests: remaining 5 with 8 free gives 3, with
                    // 3 free gives 99,997.
                    int fit=available>=remaining?available-remaining:100_000-available;if(kind<bestClass||(kind==bestClass&&fit<bestFit)){best=k;bestClass=kind;bestFit=fit;}}
                // No chest with free slots left means the layout fails, and advance discards the
                // empty list.
                if(best<0)return List.of();ArrayDeque<Integer> q=free.get(best);owners.get(best).add(key);
                while(at<ids.size()&&!q.isEmpty())dest[ids.get(at++)]=new Address(best,q.removeFirst());
            }
        }
        // Results follow the sorted order so that repair can pair them by position.
        List<Address> result=new ArrayList<>(n);for(int i:sorted){if(dest[i]==null)return List.of();result.add(dest[i]);}return result;
    }
}
