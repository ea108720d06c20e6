/*
 * The mod's start through fabric.mod.json: what the main and client entrypoints register, JEI's
 * call of the plugin and the recipe check once the server has started.
 */
package com.zalvelor.simplesorter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalvelor.simplesorter.item.SortingWandItem;
import com.zalvelor.simplesorter.registry.ModItems;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import mezz.jei.library.JeiStarter;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;

/**
 * Each test builds a TestWorld first, even where the object is not kept, and every lookup after it
 * relies on that construction having run.
 */
class BootTest {
    @Test
    void bootRegistersTheWandItsTabListingPayloadsAndKeyMappings() {
        // No containers are placed and the radius is 16, which the quick sort at the end reports.
        TestWorld world = new TestWorld();

        Item wand = BuiltInRegistries.ITEM.getValue(Identifier.parse("simplesorter:sorting_wand"));
        assertInstanceOf(SortingWandItem.class, wand);
        // The wand does not stack and has 128 durability, one point of which each sort costs.
        assertEquals(1, new ItemStack(wand).getMaxStackSize());
        assertEquals(128, new ItemStack(wand).getMaxDamage());
        assertTrue(CreativeModeTabs.listing(CreativeModeTabs.TOOLS_AND_UTILITIES).contains(wand));
        // Both payloads the client sends need a serverbound codec registered at boot.
        assertNotNull(PayloadTypeRegistry.serverboundPlay().codec(Identifier.parse("simplesorter:wand_settings")));
        assertNotNull(PayloadTypeRegistry.serverboundPlay().codec(Identifier.parse("simplesorter:wand_action")));
        // A key press is acted on in the next client tick, so each press is followed by tick()
        // before the result is checked.
        world.client.options.press("key.simplesorter.open_settings");
        world.client.tick();
        assertNotNull(world.client.gui.screen());
        // The screen is closed first because a quick_sort press made while a screen is open is
        // used up without sorting.
        world.client.gui.setScreen(null);
        world.client.options.press("key.simplesorter.quick_sort");
        world.client.tick();
        assertEquals("Simple Sorter: no containers found in 16 block radius.", world.lastMessage());
    }

    @Test
    void jeiCallsThePluginWhichAddsTheWandsFourInfoLines() {
        new TestWorld();

        // start() runs the registered plugin and returns the info lines per item; getString drops
        // the styling so only the text is compared.
        List<String> info = JeiStarter.start().get(ModItems.SORTING_WAND).stream().map(Component::getString).toList();

        assertEquals(List.of("The Sorting Wand sorts the items in the containers around you.",
                "Right-click to sort in the saved mode; each use costs one durability.",
                "Sneak + right-click to choose the mode, the radius and the visual effects.",
                "Category rules are JSON files in config/simplesorter/categories."), info);
    }

    @Test
    void serverStartLogsWhetherTheCoalAndCharcoalRecipesArePresent() {
        new TestWorld();
        // Each start() repeats the recipe check, so the one server is started three times, with
        // one recipe fewer each time.
        MinecraftServer server = new MinecraftServer();
        assertTrue(logOfStart(server).contains("INFO SimpleSorter/Recipes - Sorting Wand crafting recipes registered: coal=true, charcoal=true."));

        // With only the coal recipe gone the line stays INFO with coal=false; one remaining recipe
        // is enough to avoid the warning.
        server.getRecipeManager().remove(Identifier.parse("simplesorter:sorting_wand"));
        String oneLeft = logOfStart(server);
        assertTrue(oneLeft.contains("coal=false, charcoal=true"));
        assertFalse(oneLeft.contains("WARN"));

        server.getRecipeManager().remove(Identifier.parse("simplesorter:sorting_wand_charcoal"));
        assertTrue(logOfStart(server).contains("WARN SimpleSorter/Recipes - Sorting Wand crafting recipes are missing"));
    }

    /**
     * Captures what one start writes to System.err, where the check's log lines go. The original
     * stream is restored in finally, so a start that throws cannot leave later output landing in
     * this buffer. UTF-8 is used on both ends, which keeps the text intact.
     */
    private static String logOfStart(MinecraftServer server) {
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setErr(new PrintStream(log, true, StandardCharsets.UTF_8));
        try {
            server.start();
        } finally {
            System.setErr(err);
        }
        return log.toString(StandardCharsets.UTF_8);
    }
}
