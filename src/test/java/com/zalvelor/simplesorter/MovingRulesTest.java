/*
 * How stacks move between containers and inside one: partial stacks first, full targets, counts
 * and compaction.
 */
package com.zalvelor.simplesorter;

import static com.zalvelor.simplesorter.TestWorld.count;
import static com.zalvelor.simplesorter.TestWorld.stack;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalvelor.simplesorter.settings.SortingMode;
import com.zalvelor.simplesorter.sorting.ContainerItemHandler;
import com.zalvelor.simplesorter.sorting.ContainerRef;
import com.zalvelor.simplesorter.sorting.InventoryMover;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.entity.ChestBlockEntity;

import org.junit.jupiter.api.Test;

class MovingRulesTest {
    /**
     * Wraps a chest that is never placed in the level. The position is only a label, and the chest
     * serves as both the handled inventory and the identity.
     */
    private static ContainerRef ref(TestWorld world, int x, ChestBlockEntity chest) {
        return new ContainerRef(new BlockPos(x, 64, 0), new ContainerItemHandler(chest), chest, world.level);
    }

    /**
     * The 50 in slot 5 of the second target are topped up to 64 first, taking 14 of the 20, even
     * though that target is listed second. Only the remaining 6 go into slot 0 of the first
     * target.
     */
    @Test
    void partialStacksInEveryTargetAreToppedUpBeforeAnyEmptySlotIsUsed() {
        TestWorld world = new TestWorld();
        ChestBlockEntity source = new ChestBlockEntity();
        source.setItem(0, stack(Items.COBBLESTONE, 20));
        ChestBlockEntity first = new ChestBlockEntity();
        ChestBlockEntity second = new ChestBlockEntity();
        second.setItem(5, stack(Items.COBBLESTONE, 50));

        // The last argument may be null, as it is in every call here.
        int moved = InventoryMover.moveSlotToTargets(ref(world, 0, source), 0, List.of(ref(world, 1, first), ref(world, 2, second)), null);

        assertEquals(20, moved);
        assertEquals(64, second.getItem(5).getCount());
        assertEquals(6, first.getItem(0).getCount());
    }

    @Test
    void aFullTargetTakesNothing() {
        TestWorld world = new TestWorld();
        ChestBlockEntity source = new ChestBlockEntity();
        source.setItem(0, stack(Items.COBBLESTONE, 20));
        ChestBlockEntity full = new ChestBlockEntity();
        // Every slot holds a full stack, so there is no partial stack to top up and no empty slot.
        // The move reports 0 and the source keeps all 20.
        for (int slot = 0; slot < full.getContainerSize(); slot++) {
            full.setItem(slot, stack(Items.COBBLESTONE, 64));
        }

        assertEquals(0, InventoryMover.moveSlotToTargets(ref(world, 0, source), 0, List.of(ref(world, 1, full)), null));
        assertEquals(20, source.getItem(0).getCount());
    }

    @Test
    void compactionMergesMatchingStacksThenShiftsStacksForward() {
        TestWorld world = new TestWorld();
        ChestBlockEntity chest = new ChestBlockEntity();
        chest.setItem(0, stack(Items.COBBLESTONE, 10));
        chest.setItem(2, stack(Items.OAK_LOG, 20));
        chest.setItem(3, stack(Items.COBBLESTONE, 30));
        chest.setItem(6, stack(Items.BREAD, 4));

        // The 30 cobblestone in slot 3 merge into slot 0 for 40. The remaining stacks then move
        // forward in their order: oak log from slot 2 to 1 and bread from 6 to 2.
        InventoryMover.cleanUpContainer(ref(world, 0, chest), null);

        assertEquals("40 minecraft:cobblestone", chest.getItem(0).toString());
        assertEquals("20 minecraft:oak_log", chest.getItem(1).toString());
        assertEquals("4 minecraft:bread", chest.getItem(2).toString());
        assertTrue(chest.getItem(3).isEmpty() && chest.getItem(6).isEmpty());
    }

    @Test
    void everySortKeepsTheItemCounts() {
        // Runs every mode on the same layout and checks that no item is created or lost, and that
        // no entity, and so no dropped item, is left in the level.
        for (SortingMode mode : SortingMode.values()) {
            TestWorld world = new TestWorld(mode, 16);
            List<ChestBlockEntity> chests = new ArrayList<>();
            chests.add(world.chest(1, 64, 0, stack(Items.COBBLESTONE, 50), stack(Items.BREAD, 9), stack(Items.OAK_LOG, 33)));
            chests.add(world.chest(-2, 64, 1, stack(Items.COBBLESTONE, 40), stack(Items.IRON_INGOT, 7), stack(Items.DIAMOND_SWORD, 1)));
            chests.add(world.chest(0, 66, 3, stack(Items.OAK_LOG, 64), stack(Items.BREAD, 60), null, stack(Items.IRON_INGOT, 63)));
            chests.add(world.chest(2, 63, -4));
            // Player items in slots 1 and 2 count too, since a mode may deposit them; slot 0 holds
            // the wand.
            world.give(1, stack(Items.IRON_INGOT, 30));
            world.give(2, stack(Items.BREAD, 12));

            world.rightClick();

            // Totals over chests and player: cobblestone 50 + 40, bread 9 + 60 + 12, oak log 33 +
            // 64, iron 7 + 63 + 30, and one sword.
            int[] expected = {90, 81, 97, 100, 1};
            Item[] items = {Items.COBBLESTONE, Items.BREAD, Items.OAK_LOG, Items.IRON_INGOT, Items.DIAMOND_SWORD};
            for (int i = 0; i < items.length; i++) {
                Item item = items[i];
                int total = chests.stream().mapToInt(chest -> count(chest, item)).sum();
                // Only slots 0 to 35, the hotbar and main inventory, are counted.
                for (int slot = 0; slot < 36; slot++) {
                    total += world.player.getInventory().getItem(slot).getItem() == item ? world.player.getInventory().getItem(slot).getCount() : 0;
                }
                assertEquals(expected[i], total, mode + " " + item.getDescriptionId());
            }
            assertTrue(world.level.entities().isEmpty());
        }
    }
}
