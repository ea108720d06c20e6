/*
 * How Smart Categories gives containers their roles before anything moves.
 */
package com.zalvelor.simplesorter;

import static com.zalvelor.simplesorter.TestWorld.count;
import static com.zalvelor.simplesorter.TestWorld.stack;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.zalvelor.simplesorter.settings.SortingMode;

import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.entity.ChestBlockEntity;

import org.junit.jupiter.api.Test;

/**
 * Checks which chest each category claims in Smart Categories mode, seen through where one wand
 * use leaves the items, with the player at 0 64 0 and a radius of 16.
 */
class SmartRolesTest {
    @Test
    void emptyContainersTakeTheWantedCategoriesAndASourceFirstInItsCategoryKeepsItsItems() {
        TestWorld world = new TestWorld(SortingMode.SMART_CATEGORIES, 16);
        ChestBlockEntity mixed = world.chest(1, 64, 0, stack(Items.BREAD, 20), stack(Items.COBBLESTONE, 10));
        ChestBlockEntity firstEmpty = world.chest(3, 64, 0);
        ChestBlockEntity secondEmpty = world.chest(0, 64, -5);

        world.rightClick();

        // mixed keeps its 20 bread and only its 10 cobblestone leave, landing in secondEmpty
        // rather than the nearer firstEmpty.
        assertEquals(20, count(mixed, Items.BREAD));
        assertEquals(0, count(mixed, Items.COBBLESTONE));
        assertEquals(0, count(firstEmpty, Items.BREAD) + count(firstEmpty, Items.COBBLESTONE));
        assertEquals(10, count(secondEmpty, Items.COBBLESTONE));
    }

    @Test
    void aWantedCategoryWithNoContainerTakesOverAWeaklyFocusedOne() {
        TestWorld world = new TestWorld(SortingMode.SMART_CATEGORIES, 16);
        ChestBlockEntity mixed = world.chest(1, 64, 0, stack(Items.BREAD, 20), stack(Items.COBBLESTONE, 15));
        ChestBlockEntity food = world.chest(3, 64, 0, stack(Items.BREAD, 30));

        world.rightClick();

        // Blocks has no chest of its own, so it claims mixed: its 20 bread join food's 30 for 50,
        // and its 15 cobblestone stay.
        assertEquals(0, count(mixed, Items.BREAD));
        assertEquals(15, count(mixed, Items.COBBLESTONE));
        assertEquals(50, count(food, Items.BREAD));
    }
}
