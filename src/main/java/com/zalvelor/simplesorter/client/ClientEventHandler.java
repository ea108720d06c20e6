/*
 * Drives the sorting wand on the client, once per tick and once per HUD frame. Both paths look for
 * a wand in the main hand, then in the off hand, and stop when neither hand holds one. The tick
 * path drains the two key mappings, with or without a wand. One opens the settings screen; the
 * other sends a run request built from the settings stored on the stack. If radius display is on, the tick path then draws a
 * particle ring at the configured radius every sixth tick. The HUD path draws a two-line hint box
 * near the bottom of the screen, but only while no screen is open.
 */
package com.zalvelor.simplesorter.client;

import com.zalvelor.simplesorter.network.ClientNetwork;
import com.zalvelor.simplesorter.network.WandActionPayload;
import com.zalvelor.simplesorter.registry.ModItems;
import com.zalvelor.simplesorter.settings.SortingWandSettings;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public final class ClientEventHandler {
    /**
     * ARGB colours for the hint box: opaque text colours, and a black background with alpha 0x99,
     * about 60% opacity.
     */
    private static final int HUD_TEXT = 0xFFEDE2CC;
    private static final int HUD_MUTED = 0xFFB5AA9B;
    private static final int HUD_BG = 0x99000000;

    private ClientEventHandler() {}

    /**
     * Called at the end of every client tick. Without a level and a player there is nothing to
     * inspect, so it returns at once.
     */
    public static void onClientTick(Minecraft minecraft) {
        if (minecraft.level == null || minecraft.player == null) {
            return;
        }

        var player = minecraft.player;
        HeldWand heldWand = getHeldWandWithHand(player);
        if (heldWand.stack().isEmpty()) {
            // Presses without a wand are used up here, so they don't all fire once a wand is held.
            while (ClientKeyMappings.OPEN_SETTINGS.consumeClick() || ClientKeyMappings.QUICK_SORT.consumeClick()) {
            }
            return;
        }

        // Key presses are handled before the showRadius check, so both keys work even when the
        // radius ring is turned off.
        handleKeybinds(minecraft, player, heldWand);

        SortingWandSettings settings = SortingWandSettings.readFrom(heldWand.stack());
        if (!settings.showRadius()) {
            return;
        }

        // Uses the player's tick counter. At 20 ticks per second, the ring is redrawn about three
        // times a second instead of every tick.
        if (player.tickCount % 6 != 0) {
            return;
        }

        showSortingRadius(minecraft, player, settings.radius());
    }

    public static void onRenderGui(GuiGraphicsExtractor graphics) {
        Minecraft minecraft = Minecraft.getInstance();
        // No hints while any screen is open, including the wand settings screen, so the box never
        // draws over a menu.
        if (minecraft.level == null || minecraft.player == null || ClientScreenAccess.hasScreen(minecraft)) {
            return;
        }

        HeldWand heldWand = getHeldWandWithHand(minecraft.player);
        if (heldWand.stack().isEmpty()) {
            return;
        }

        drawWandHints(minecraft, graphics, heldWand.stack());
    }

    private static void handleKeybinds(Minecraft minecraft, Player player, HeldWand heldWand) {
        // consumeClick is looped until false, so every queued press is used up in this tick and
        // none carries over to a later one.
        while (ClientKeyMappings.OPEN_SETTINGS.consumeClick()) {
            ClientScreenOpener.openWandSettings(heldWand.stack(), heldWand.hand());
        }

        while (ClientKeyMappings.QUICK_SORT.consumeClick()) {
            // Quick-sort presses are still consumed while a screen is open but do nothing, so they
            // don't fire as soon as the screen closes.
            if (!ClientScreenAccess.hasScreen(minecraft)) {
                SortingWandSettings settings = SortingWandSettings.readFrom(heldWand.stack());
                // The mode sent is the one already saved on the stack, so quick sort always
                // repeats the last saved choice.
                ClientNetwork.send(WandActionPayload.run(heldWand.hand(), settings, settings.mode()));
            }
        }
    }

    private static void drawWandHints(Minecraft minecraft, GuiGraphicsExtractor graphics, ItemStack stack) {
        SortingWandSettings settings = SortingWandSettings.readFrom(stack);
        int screenWidth = minecraft.getWindow().getGuiScaledWidth();
        int screenHeight = minecraft.getWindow().getGuiScaledHeight();
        // The top of the hint text sits 106 scaled pixels above the bottom edge. The box runs from
        // y-4 to y+20, covering two 10-pixel text lines.
        int y = screenHeight - 106;
        Component useKey = minecraft.options.keyUse.getTranslatedKeyMessage();
        Component menuKey = ClientKeyMappings.OPEN_SETTINGS.getTranslatedKeyMessage();
        Component quickKey = ClientKeyMappings.QUICK_SORT.getTranslatedKeyMessage();
        // The use key is passed twice because the translation takes four arguments and its first
        // two both name the use key.
        Component line1 = Component.translatable(
                "hud.simplesorter.wand_hint.line1",
                useKey,
                useKey,
                menuKey,
                quickKey
        );
        Component line2 = Component.translatable(
                "hud.simplesorter.wand_hint.line2",
                Component.translatable(settings.mode().translationKey()),
                settings.radius()
        );
        int width1 = minecraft.font.width(line1);
        int width2 = minecraft.font.width(line2);
        // The box is 18 pixels wider than the longer line, giving 9 pixels of padding on each
        // side. Example: lines of 200 and 150 pixels on a 480-wide screen give a box 218 wide at x
        // = 131.
        int boxWidth = Math.max(width1, width2) + 18;
        int x = (screenWidth - boxWidth) / 2;
        graphics.fill(x, y - 4, x + boxWidth, y + 20, HUD_BG);
        graphics.centeredText(minecraft.font, line1, screenWidth / 2, y, HUD_TEXT);
        graphics.centeredText(minecraft.font, line2, screenWidth / 2, y + 10, HUD_MUTED);
    }

    /**
     * The main hand wins when both hands hold a wand. EMPTY carries MAIN_HAND only as a filler;
     * callers check that the stack is empty before they use the hand.
     */
    private static HeldWand getHeldWandWithHand(Player player) {
        if (isWand(player.getMainHandItem())) {
            return new HeldWand(player.getMainHandItem(), InteractionHand.MAIN_HAND);
        }
        if (isWand(player.getOffhandItem())) {
            return new HeldWand(player.getOffhandItem(), InteractionHand.OFF_HAND);
        }
        return HeldWand.EMPTY;
    }

    private static boolean isWand(ItemStack stack) {
        return !stack.isEmpty() && stack.getItem() == ModItems.SORTING_WAND;
    }

    /**
     * Draws a ring at the player's feet, lifted 0.06 so the particles are not buried in the
     * ground. It uses at least 32 particles: radius 4 gives 32 (4 × 6 = 24 is below the floor),
     * and radius 10 gives 60. Four extra particles sit 0.7 higher at the ring's east, west, south
     * and north points.
     */
    private static void showSortingRadius(Minecraft minecraft, Player player, int configuredRadius) {
        double centerX = player.getX();
        double centerY = player.getY() + 0.06D;
        double centerZ = player.getZ();
        double radius = configuredRadius;
        int particles = Math.max(32, configuredRadius * 6);

        for (int i = 0; i < particles; i++) {
            // Spaces the particles at equal angles around the full circle. With 32 particles, each
            // step is 2π/32.
            double angle = Math.PI * 2.0D * i / particles;
            double x = centerX + Math.cos(angle) * radius;
            double z = centerZ + Math.sin(angle) * radius;
            addRadiusParticle(minecraft, x, centerY, z);
        }

        addRadiusParticle(minecraft, centerX + radius, centerY + 0.7D, centerZ);
        addRadiusParticle(minecraft, centerX - radius, centerY + 0.7D, centerZ);
        addRadiusParticle(minecraft, centerX, centerY + 0.7D, centerZ + radius);
        addRadiusParticle(minecraft, centerX, centerY + 0.7D, centerZ - radius);
    }

    private static void addRadiusParticle(Minecraft minecraft, double x, double y, double z) {
        // END_ROD particles with a small upward velocity of 0.01, so each point drifts slowly
        // upward.
        minecraft.level.addParticle(ParticleTypes.END_ROD, x, y, z, 0.0D, 0.01D, 0.0D);
    }

    /**
     * Pairs the wand stack with the hand holding it, so both the screen and the run payload can
     * name the right hand.
     */
    private record HeldWand(ItemStack stack, InteractionHand hand) {
        private static final HeldWand EMPTY = new HeldWand(ItemStack.EMPTY, InteractionHand.MAIN_HAND);
    }
}
