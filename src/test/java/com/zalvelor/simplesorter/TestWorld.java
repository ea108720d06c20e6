/*
 * Test helper: boots the mod once per test run through the stand-in's loader, from
 * fabric.mod.json, then gives each test a new server level with the player at 0 64 0 holding a
 * wand in the main hand, and the client joined to it.
 */
package com.zalvelor.simplesorter;

import com.zalvelor.simplesorter.registry.ModItems;
import com.zalvelor.simplesorter.settings.SortingMode;
import com.zalvelor.simplesorter.settings.SortingWandSettings;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.ChestBlockEntity;

public final class TestWorld {
    public static final Path GAME_DIR;

    static {
        try {
            GAME_DIR = Files.createTempDirectory("simplesorter-test");
            FabricLoader.boot(GAME_DIR);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public final MinecraftServer server = new MinecraftServer();
    public final ServerLevel level = server.overworld();
    public final Player player = new Player(level, 0.5, 64, 0.5);
    public final Minecraft client = Minecraft.getInstance();
    public final ItemStack wand = new ItemStack(ModItems.SORTING_WAND);

    public TestWorld(SortingMode mode, int radius) {
        SortingWandSettings.defaults().withMode(mode).withRadius(radius).writeTo(wand);
        player.getInventory().setItem(0, wand);
        client.joinSingleplayer(player);
    }

    public TestWorld() {
        this(SortingMode.MATCH_EXISTING, 16);
    }

    public static ItemStack stack(Item item, int count) {
        return new ItemStack(item, count);
    }

    public static int count(Container container, Item item) {
        int total = 0;
        for (int slot = 0; slot < container.getContainerSize(); slot++) {
            if (container.getItem(slot).getItem() == item) {
                total += container.getItem(slot).getCount();
            }
        }
        return total;
    }

    /** A chest at the position, its slots filled in order; null leaves a slot empty. */
    public ChestBlockEntity chest(int x, int y, int z, ItemStack... stacks) {
        ChestBlockEntity chest = new ChestBlockEntity();
        for (int slot = 0; slot < stacks.length; slot++) {
            chest.setItem(slot, stacks[slot] == null ? ItemStack.EMPTY : stacks[slot]);
        }
        level.setBlockEntity(new BlockPos(x, y, z), chest);
        return chest;
    }

    /** Puts a stack into the server player's slot and sends the inventory to the client. */
    public void give(int slot, ItemStack stack) {
        player.getInventory().setItem(slot, stack);
        client.syncFromServer();
    }

    public InteractionResult rightClick() {
        return client.rightClick(InteractionHand.MAIN_HAND, false);
    }

    public String lastMessage() {
        return player.overlayMessages().isEmpty() ? null : player.overlayMessages().get(player.overlayMessages().size() - 1).getString();
    }

    public SortingWandSettings serverSettings() {
        return SortingWandSettings.readFrom(player.getMainHandItem());
    }
}
