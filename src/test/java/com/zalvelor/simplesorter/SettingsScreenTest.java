/*
 * The settings screen, opened by sneak + right-click and clicked through its own buttons: editing,
 * Cancel, Save, Reload Rules, Run Selected and Deposit Now.
 */
package com.zalvelor.simplesorter;

import static com.zalvelor.simplesorter.TestWorld.count;
import static com.zalvelor.simplesorter.TestWorld.stack;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalvelor.simplesorter.client.WandSettingsScreen;
import com.zalvelor.simplesorter.settings.SortingMode;
import com.zalvelor.simplesorter.settings.SortingWandSettings;
import com.zalvelor.simplesorter.sorting.SortCategoryRegistry;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.entity.ChestBlockEntity;

import org.junit.jupiter.api.Test;

/**
 * Every test opens the screen through the wand itself and presses buttons by their label text, so
 * a relabelled button breaks these lookups.
 */
class SettingsScreenTest {
    /**
     * Sneak + right-click opens the screen. Sneaking is released afterwards, so a later
     * right-click in the same test sorts instead of reopening the screen.
     */
    private static Screen open(TestWorld world) {
        world.client.player.setShiftKeyDown(true);
        world.rightClick();
        world.client.player.setShiftKeyDown(false);
        return world.client.gui.screen();
    }

    @Test
    void saveWritesTheEditedSettingsToTheWandAndTheServerAnswersSettingsSaved() {
        TestWorld world = new TestWorld();
        Screen screen = open(world);

        // The radius starts at 16, and "-" gives 12. Clicking the radius label and then "+" ends
        // at 24, so each of those moves one step up. Each toggle is labelled with its current
        // state, and one click turns it off.
        screen.click("Compact Stacks");
        screen.click("-");
        screen.click("Radius: 12 blocks");
        screen.click("+");
        screen.click("Ring on");
        screen.click("Highlights on");
        screen.click("Trails on");
        screen.click("Save");

        // Save closes the screen, and the same settings reach both the server's wand and the
        // client's held stack.
        assertNull(world.client.gui.screen());
        SortingWandSettings expected = new SortingWandSettings(SortingMode.COMPACT_STACKS, 24, false, false, false);
        assertEquals(expected, world.serverSettings());
        assertEquals(expected, SortingWandSettings.readFrom(world.client.player.getMainHandItem()));
        assertEquals("Simple Sorter: wand settings saved.", world.lastMessage());
    }

    @Test
    void cancelClosesAndWritesNothingWhileDefaultsOnlyResetTheWorkingCopy() {
        TestWorld world = new TestWorld(SortingMode.SMART_CATEGORIES, 32);
        Screen screen = open(world);
        // Defaults changes only the screen's working copy. Cancel throws that copy away, so the
        // server keeps Smart Categories at 32 and sends no message.
        screen.click("Defaults");
        screen.click("Cancel");

        assertNull(world.client.gui.screen());
        assertEquals(SortingMode.SMART_CATEGORIES, world.serverSettings().mode());
        assertEquals(32, world.serverSettings().radius());
        assertNull(world.lastMessage());

        screen = open(world);
        // The same Defaults followed by Save does write them.
        screen.click("Defaults");
        screen.click("Save");
        assertEquals(SortingWandSettings.defaults(), world.serverSettings());
    }

    @Test
    void reloadSavesReloadsTheCategoryRulesAndKeepsTheScreenOpen() throws Exception {
        Path rule = TestWorld.GAME_DIR.resolve("config/simplesorter/categories/reload_probe.json");
        TestWorld world = new TestWorld();
        Screen screen = open(world);
        // Picking Player Deposit before reloading shows that the reload also saves the working
        // copy.
        screen.click("Player Deposit");
        // Loads the registry before the probe file exists, so the probe can only appear through
        // Reload Rules.
        SortCategoryRegistry.categories();
        Files.createDirectories(rule.getParent());
        Files.writeString(rule, "{\"id\": \"reload_probe\", \"priority\": 1}");
        try {
            screen.click("Reload Rules");

            assertTrue(SortCategoryRegistry.byId("reload_probe").isPresent());
            assertEquals("Simple Sorter: category rules reloaded.", world.lastMessage());
            assertEquals(SortingMode.PLAYER_DEPOSIT, world.serverSettings().mode());
            assertInstanceOf(WandSettingsScreen.class, world.client.gui.screen());
        } finally {
            // Removes the probe and reloads, so other tests do not see it even when an assertion
            // fails.
            Files.delete(rule);
            SortCategoryRegistry.reload();
        }
    }

    @Test
    void runSelectedSavesSortsInTheChosenModeAndCloses() {
        TestWorld world = new TestWorld();
        ChestBlockEntity a = world.chest(1, 64, 0, stack(Items.COBBLESTONE, 10));
        ChestBlockEntity b = world.chest(3, 64, 0, stack(Items.COBBLESTONE, 62));
        Screen screen = open(world);

        screen.click("Compact Stacks");
        // Saves Compact Stacks and runs it, and 54 of b's 62 fill a to 64. The run costs one
        // durability and puts the wand on cooldown.
        screen.click("Run Selected");

        assertNull(world.client.gui.screen());
        assertEquals(SortingMode.COMPACT_STACKS, world.serverSettings().mode());
        assertEquals(64, count(a, Items.COBBLESTONE));
        assertEquals(8, count(b, Items.COBBLESTONE));
        assertEquals("Simple Sorter: Compact Stacks moved 58 items from 2 stacks. Radius: 16, containers: 2, changed: 2.", world.lastMessage());
        assertEquals(1, world.wand.getDamageValue());
        assertTrue(world.player.getCooldowns().isOnCooldown(world.wand));
    }

    @Test
    void depositNowRunsPlayerDepositAndKeepsTheSavedMode() {
        TestWorld world = new TestWorld(SortingMode.SMART_CATEGORIES, 16);
        ChestBlockEntity a = world.chest(1, 64, 0, stack(Items.COBBLESTONE, 20));
        world.give(1, stack(Items.COBBLESTONE, 10));
        Screen screen = open(world);

        // Deposits the 10 cobblestone from player slot 1 into a, which already holds cobblestone,
        // without changing the saved Smart Categories mode. It also costs one durability.
        screen.click("Deposit Now");

        assertNull(world.client.gui.screen());
        assertEquals(SortingMode.SMART_CATEGORIES, world.serverSettings().mode());
        assertEquals(30, count(a, Items.COBBLESTONE));
        assertTrue(world.player.getInventory().getItem(1).isEmpty());
        assertTrue(world.lastMessage().startsWith("Simple Sorter: Player Deposit moved 10 items"));
        assertEquals(1, world.wand.getDamageValue());
    }
}
