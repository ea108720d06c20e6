/*
 * The client side driven by key presses, ticks and frames: the two key mappings, the HUD hint,
 * the radius ring and the wand's tooltip.
 */
package com.zalvelor.simplesorter;

import static com.zalvelor.simplesorter.TestWorld.count;
import static com.zalvelor.simplesorter.TestWorld.stack;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalvelor.simplesorter.client.WandSettingsScreen;
import com.zalvelor.simplesorter.registry.ModItems;
import com.zalvelor.simplesorter.settings.SortingMode;
import com.zalvelor.simplesorter.settings.SortingWandSettings;

import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.ChestBlockEntity;

import org.junit.jupiter.api.Test;

/**
 * Each test drives the client only through key presses, ticks and rendered frames, then reads the
 * result from the frame, the particles or the chests.
 */
class ClientHandlerTest {
    /**
     * Renders one GUI frame into a fresh extractor and keeps only the text strings drawn.
     */
    private static List<String> frame(TestWorld world) {
        GuiGraphicsExtractor graphics = new GuiGraphicsExtractor();
        world.client.gui.extractRenderState(graphics);
        return graphics.texts().stream().map(GuiGraphicsExtractor.Text::text).toList();
    }

    @Test
    void openSettingsKeyOpensTheScreenWithAWandInEitherHand() {
        TestWorld world = new TestWorld();
        // Slot 0 is the held slot, so emptying it leaves the wand only in slot 40, the offhand of
        // the player inventory; the key still opens the screen.
        world.give(0, ItemStack.EMPTY);
        world.give(40, new ItemStack(ModItems.SORTING_WAND));

        world.client.options.press("key.simplesorter.open_settings");
        world.client.tick();

        assertInstanceOf(WandSettingsScreen.class, world.client.gui.screen());
        assertTrue(frame(world).contains("Sorting Wand Settings"));
    }

    @Test
    void quickSortKeyRunsTheSavedModeAndPressesWhileAScreenIsOpenAreUsedUp() {
        TestWorld world = new TestWorld(SortingMode.COMPACT_STACKS, 16);
        ChestBlockEntity a = world.chest(1, 64, 0, stack(Items.COBBLESTONE, 10));
        world.chest(3, 64, 0, stack(Items.COBBLESTONE, 62));

        // The press arrives while the settings screen is open and is used up by that tick. Closing
        // the screen and ticking again must not replay it, so a keeps its 10 and no message
        // appears.
        world.client.gui.setScreen(new WandSettingsScreen(world.wand, InteractionHand.MAIN_HAND));
        world.client.options.press("key.simplesorter.quick_sort");
        world.client.tick();
        world.client.gui.setScreen(null);
        world.client.tick();
        assertEquals(10, count(a, Items.COBBLESTONE));
        assertNull(world.lastMessage());

        // A new press with no screen open sorts, and 54 of the 62 in the other chest top a up to
        // 64.
        world.client.options.press("key.simplesorter.quick_sort");
        world.client.tick();
        assertEquals(64, count(a, Items.COBBLESTONE));
        assertTrue(world.lastMessage().startsWith("Simple Sorter: Compact Stacks moved"));
    }

    @Test
    void hudHintShowsKeysModeAndRadiusOnlyWhileAWandIsHeldAndNoScreenIsOpen() {
        TestWorld world = new TestWorld(SortingMode.SMART_CATEGORIES, 24);

        String line1 = "Right Button: sort | Sneak + Right Button: settings | 9: menu | 0: quick sort";
        assertEquals(List.of(line1, "Mode: Smart Categories | Radius: 24"), frame(world));
        GuiGraphicsExtractor graphics = new GuiGraphicsExtractor();
        world.client.gui.extractRenderState(graphics);
        // The box is 6 pixels per character plus 18 wide: 77 * 6 + 18 = 480, the full width of the
        // 480 by 270 screen. So it starts at x 0 and spans y 160 to 184.
        int boxWidth = line1.length() * 6 + 18;
        assertEquals(new GuiGraphicsExtractor.Fill((480 - boxWidth) / 2, 270 - 110, (480 - boxWidth) / 2 + boxWidth, 270 - 86, 0x99000000),
                graphics.fills().get(0));

        // With a screen open, the mode line is not drawn.
        world.client.gui.setScreen(new WandSettingsScreen(world.wand, InteractionHand.MAIN_HAND));
        assertFalse(frame(world).contains("Mode: Smart Categories | Radius: 24"));
        world.client.gui.setScreen(null);

        // Once slot 0 holds a stick, no wand is held and nothing is drawn.
        world.give(0, stack(Items.STICK, 1));
        assertTrue(frame(world).isEmpty());
    }

    @Test
    void radiusRingAddsEndRodParticlesAtTheSavedRadiusEverySixthTick() {
        TestWorld world = new TestWorld(SortingMode.MATCH_EXISTING, 8);
        Level clientLevel = world.client.level;

        // The ring is added only every sixth tick. Ticks one to five add nothing; the sixth adds 8
        // * 6 + 4 = 52 end rod particles, each exactly 8 blocks from (0.5, 0.5) in x and z.
        for (int tick = 1; tick <= 5; tick++) {
            world.client.tick();
        }
        assertTrue(clientLevel.particles().isEmpty());
        world.client.tick();

        assertEquals(8 * 6 + 4, clientLevel.particles().size());
        assertTrue(clientLevel.particles().stream().allMatch(p -> p.options() == ParticleTypes.END_ROD
                && Math.abs(Math.hypot(p.x() - 0.5, p.z() - 0.5) - 8) < 1.0E-9));

        // The toggle is written to the server's stack, so syncFromServer must copy it across
        // before the client ticks can see it. The list is then cleared, and six ticks, one full
        // cycle, add nothing.
        world.serverSettings().withShowRadius(false).writeTo(world.player.getMainHandItem());
        world.client.syncFromServer();
        clientLevel.particles().clear();
        for (int tick = 1; tick <= 6; tick++) {
            world.client.tick();
        }
        assertTrue(clientLevel.particles().isEmpty());
    }

    @Test
    void tooltipShowsModeRadiusAndTheThreeVisualToggles() {
        ItemStack wand = new ItemStack(ModItems.SORTING_WAND);
        // The three booleans after the radius are the ring, highlight and trail toggles, in that
        // order, as the expected tooltip line shows.
        new SortingWandSettings(SortingMode.PLAYER_DEPOSIT, 24, true, false, true).writeTo(wand);

        List<String> lines = wand.getTooltipLines().stream().map(Component::getString).toList();

        assertEquals(List.of("Sorting Wand", "Sorts the items in the containers around you.", "Mode: Player Deposit",
                "Radius: 24 blocks", "Radius ring: on, highlights: off, item trails: on", "Right-click to sort.",
                "Sneak + right-click to open the settings."), lines);
    }
}
