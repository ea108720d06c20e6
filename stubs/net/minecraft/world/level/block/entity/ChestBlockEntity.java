/*
 * Stand-in for Minecraft, which no registry serves here: a chest, a container of 27 slots.
 */
package net.minecraft.world.level.block.entity;

import java.util.Arrays;

import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

/**
 * An out-of-range slot throws here, while the game's chest gives an empty stack for it.
 */
public final class ChestBlockEntity extends BlockEntity implements Container {
    private final ItemStack[] items = new ItemStack[27];

    public ChestBlockEntity() {
        Arrays.fill(items, ItemStack.EMPTY);
    }

    @Override
    public int getContainerSize() {
        return items.length;
    }

    @Override
    public ItemStack getItem(int slot) {
        return items[slot];
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        items[slot] = stack;
    }

    @Override
    public ItemStack removeItem(int slot, int count) {
        ItemStack taken = items[slot].split(count);
        if (items[slot].isEmpty()) {
            items[slot] = ItemStack.EMPTY;
        }
        return taken;
    }
}
