/*
 * The wand's right-click as the game runs it, client side then server side: the four sorting
 * modes, wear, cooldown and the settings screen on sneak.
 */
package com.zalvelor.simplesorter;

import static com.zalvelor.simplesorter.TestWorld.count;
import static com.zalvelor.simplesorter.TestWorld.stack;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalvelor.simplesorter.client.WandSettingsScreen;
import com.zalvelor.simplesorter.registry.ModItems;
import com.zalvelor.simplesorter.settings.SortingMode;
import com.zalvelor.simplesorter.settings.SortingWandSettings;

import net.minecraft.core.particles.ItemParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.entity.ChestBlockEntity;

import org.junit.jupiter.api.Test;

/**
 * Runs wand uses through TestWorld's client right-click, then checks what the server world holds:
 * chest slots, wand damage, the particles the level recorded and the last overlay message. Every
 * test builds its own TestWorld, so chests, cooldown and damage never carry over from one test to
 * the next. The no-argument TestWorld means Match Existing with a radius of 16. The chests sit a
 * few blocks from the player at 0 64 0, inside that radius.
 */
class WandUseTest {
    @Test
    void matchExistingMovesStacksToContainersHoldingTheSameItemThenCompactsWearsAndCoolsDown() {
        TestWorld world = new TestWorld();
        ChestBlockEntity a = world.chest(1, 64, 0, stack(Items.COBBLESTONE, 10), null, stack(Items.OAK_LOG, 4));
        ChestBlockEntity b = world.chest(3, 64, 0, stack(Items.COBBLESTONE, 30));
        ChestBlockEntity c = world.chest(0, 64, -5, stack(Items.OAK_LOG, 6), null, null, stack(Items.COBBLESTONE, 5));

        assertEquals(InteractionResult.SUCCESS_SERVER, world.rightClick());

        // All cobblestone ends in c as 45, that is 10 from a, 30 from b and the 5 already in c.
        // a's 4 logs join c's 6. c is compacted as well, so its cobblestone ends in slot 1
        // although it started in slot 3.
        assertTrue(a.getItem(0).isEmpty() && a.getItem(2).isEmpty() && b.getItem(0).isEmpty());
        assertEquals("10 minecraft:oak_log", c.getItem(0).toString());
        assertEquals("45 minecraft:cobblestone", c.getItem(1).toString());
        // The happy-villager particle marks the containers and the cobblestone item particle marks
        // the transfer; visualTogglesOffSendNoParticles turns both settings off.
        assertTrue(world.level.particles().stream().anyMatch(p -> p.options() == ParticleTypes.HAPPY_VILLAGER));
        assertTrue(world.level.particles().stream().anyMatch(p -> p.options() instanceof ItemParticleOption item && item.item() == Items.COBBLESTONE));
        assertEquals(1, world.wand.getDamageValue());

        // The 3 new cobblestone give the next use something to move. A FAIL one tick after the
        // first use, with the count still 3 and damage still 1, shows that the cooldown blocked
        // it.
        a.setItem(0, stack(Items.COBBLESTONE, 3));
        world.level.tick();
        assertEquals(InteractionResult.FAIL, world.rightClick());
        assertEquals(3, count(a, Items.COBBLESTONE));
        assertEquals(1, world.wand.getDamageValue());

        // This loop adds 49 ticks, 50 since the first use, and then the use goes through: c's 45
        // plus a's 3 makes 48, and damage rises to 2.
        for (int tick = 1; tick < 50; tick++) {
            world.level.tick();
        }
        world.rightClick();
        assertEquals(48, count(c, Items.COBBLESTONE));
        assertEquals(2, world.wand.getDamageValue());
    }

    @Test
    void visualTogglesOffSendNoParticles() {
        TestWorld world = new TestWorld();
        // serverSettings reads the main-hand stack, and the changed settings are written back onto
        // world.wand, the stack TestWorld put in slot 0.
        world.serverSettings().withShowContainerHighlights(false).withShowTransferParticles(false).writeTo(world.wand);
        world.chest(1, 64, 0, stack(Items.COBBLESTONE, 10));
        ChestBlockEntity b = world.chest(3, 64, 0, stack(Items.COBBLESTONE, 30));

        world.rightClick();

        // The sort itself still runs, 30 plus 10 in b, so turning the toggles off removes only the
        // particles.
        assertEquals(40, count(b, Items.COBBLESTONE));
        assertTrue(world.level.particles().isEmpty());
    }

    @Test
    void smartCategoriesSendsEachStackToItsCategorysContainer() {
        TestWorld world = new TestWorld(SortingMode.SMART_CATEGORIES, 16);
        ChestBlockEntity mixed = world.chest(1, 64, 0, stack(Items.BREAD, 5), stack(Items.COBBLESTONE, 10), stack(Items.APPLE, 4));
        ChestBlockEntity food = world.chest(3, 64, 0, stack(Items.BREAD, 20));
        ChestBlockEntity blocks = world.chest(0, 64, -5, stack(Items.COBBLESTONE, 30));
        ChestBlockEntity empty = world.chest(0, 64, 6);

        world.rightClick();

        // Apple has no chest of its own, yet it follows bread into food, so stacks go by category
        // rather than by item. Food gets 20 plus 5 bread in slot 0 and the 4 apples in slot 1, and
        // blocks gets 30 plus 10 cobblestone.
        assertTrue(mixed.getItem(0).isEmpty() && mixed.getItem(1).isEmpty() && mixed.getItem(2).isEmpty());
        assertEquals("25 minecraft:bread", food.getItem(0).toString());
        assertEquals("4 minecraft:apple", food.getItem(1).toString());
        assertEquals(40, count(blocks, Items.COBBLESTONE));
        // With a food chest and a blocks chest already present, the empty chest in range receives
        // nothing.
        assertTrue(empty.getItem(0).isEmpty());
        assertEquals(1, world.wand.getDamageValue());
    }

    @Test
    void compactStacksOnlyTopsUpPartialStacksElsewhere() {
        TestWorld world = new TestWorld(SortingMode.COMPACT_STACKS, 16);
        ChestBlockEntity a = world.chest(1, 64, 0, stack(Items.COBBLESTONE, 10), stack(Items.OAK_LOG, 5));
        ChestBlockEntity b = world.chest(3, 64, 0, stack(Items.COBBLESTONE, 62), null, stack(Items.BREAD, 3));

        world.rightClick();

        // A tops B up to 64 and keeps 8, where Match Existing would open B's empty slot; then B's
        // full stack tops up A's 8. Stacks with no partial match elsewhere stay.
        assertEquals("64 minecraft:cobblestone", a.getItem(0).toString());
        assertEquals("5 minecraft:oak_log", a.getItem(1).toString());
        assertEquals("8 minecraft:cobblestone", b.getItem(0).toString());
        // No bread left b, yet it moved from slot 2 to slot 1, so b's slots are compacted after
        // the top-ups.
        assertEquals("3 minecraft:bread", b.getItem(1).toString());
        assertEquals(1, world.wand.getDamageValue());
    }

    @Test
    void playerDepositMovesTheMainInventoryIntoMatchingContainersButNeverTheWand() {
        TestWorld world = new TestWorld(SortingMode.PLAYER_DEPOSIT, 16);
        ChestBlockEntity cobble = world.chest(1, 64, 0, stack(Items.COBBLESTONE, 20));
        ChestBlockEntity bread = world.chest(3, 64, 0, stack(Items.BREAD, 2));
        ChestBlockEntity wands = world.chest(0, 64, -5, world.wand.copy());
        world.give(1, stack(Items.COBBLESTONE, 10));
        world.give(2, stack(Items.BREAD, 3));
        world.give(3, stack(Items.OAK_LOG, 5));
        world.give(36, stack(Items.COBBLESTONE, 7));
        world.give(40, stack(Items.BREAD, 4));

        world.rightClick();

        // Each chest gains exactly the main-inventory stack of its item: 20 plus 10 cobblestone
        // and 2 plus 3 bread.
        assertEquals(30, count(cobble, Items.COBBLESTONE));
        assertEquals(5, count(bread, Items.BREAD));
        // The wands chest holds a copy of the held wand, which is a matching item, yet it still
        // holds just 1. Slot 0 also keeps the very same stack, so the held wand is not deposited.
        assertEquals(1, count(wands, ModItems.SORTING_WAND));
        assertSame(world.wand, world.player.getInventory().getItem(0));
        assertTrue(world.player.getInventory().getItem(1).isEmpty() && world.player.getInventory().getItem(2).isEmpty());
        // No chest holds oak log, so those 5 stay in slot 3.
        assertEquals("5 minecraft:oak_log", world.player.getInventory().getItem(3).toString());
        // Armour and off-hand slots are never a source.
        assertEquals(7, world.player.getInventory().getItem(36).getCount());
        assertEquals(4, world.player.getInventory().getItem(40).getCount());
    }

    @Test
    void theLastUseBreaksTheWandWithTheWandBrokeMessage() {
        TestWorld world = new TestWorld();
        world.chest(1, 64, 0, stack(Items.COBBLESTONE, 10));
        // Starting from damage 127, the cost of this single use breaks the wand.
        world.wand.setDamageValue(127);

        world.rightClick();

        assertTrue(world.player.getMainHandItem().isEmpty());
        // The break text is read as the player's last overlay message.
        assertEquals("Your Sorting Wand broke!", world.lastMessage());
    }

    @Test
    void noContainerInRadiusOrCreativeModeUsesNoDurability() {
        TestWorld world = new TestWorld(SortingMode.MATCH_EXISTING, 8);
        // At x 9 the chest lies beyond the radius of 8, so the use finds no container and costs no
        // durability.
        world.chest(9, 64, 0, stack(Items.COBBLESTONE, 10));
        world.rightClick();
        assertEquals(0, world.wand.getDamageValue());

        TestWorld creative = new TestWorld();
        creative.chest(1, 64, 0, stack(Items.COBBLESTONE, 10));
        // instabuild is the creative-mode ability; with it set, a use with a chest in range still
        // leaves damage at 0.
        creative.player.getAbilities().instabuild = true;
        creative.rightClick();
        assertEquals(0, creative.wand.getDamageValue());
    }

    @Test
    void sneakRightClickOpensTheSettingsScreenForThatHandAndSortsNothing() {
        TestWorld world = new TestWorld();
        ChestBlockEntity a = world.chest(1, 64, 0, stack(Items.COBBLESTONE, 10));
        world.chest(3, 64, 0, stack(Items.COBBLESTONE, 30));
        ItemStack offHandWand = new ItemStack(ModItems.SORTING_WAND);
        // The main hand is emptied and the wand goes to slot 40, the off hand, so the screen must
        // open for that hand.
        world.give(0, ItemStack.EMPTY);
        world.give(40, offHandWand);
        world.client.player.setShiftKeyDown(true);

        world.client.rightClick(InteractionHand.OFF_HAND, true);
        assertInstanceOf(WandSettingsScreen.class, world.client.gui.screen());
        world.client.gui.screen().click("Player Deposit");
        // Save closes the screen and stores Player Deposit on the server's off-hand stack, which
        // readFrom checks below. Chest a keeps its 10 cobblestone, so nothing was sorted.
        world.client.gui.screen().click("Save");

        assertNull(world.client.gui.screen());
        assertEquals(10, count(a, Items.COBBLESTONE));
        assertEquals(SortingMode.PLAYER_DEPOSIT, SortingWandSettings.readFrom(offHandWand).mode());

        // With the shift key still down, a second right-click that passes false as its last
        // argument also opens the screen, and neither use costs durability.
        world.client.rightClick(InteractionHand.OFF_HAND, false);
        assertInstanceOf(WandSettingsScreen.class, world.client.gui.screen());
        assertEquals(0, offHandWand.getDamageValue());
    }
}
