/*
 * Slot-indexed storage; insert returns the unplaced part, extract the removed part, and simulate
 * only previews.
 */
package com.zalvelor.simplesorter.sorting;

import net.minecraft.world.item.ItemStack;

public interface IItemHandler {
    int getSlots();

    ItemStack getStackInSlot(int slot);

    ItemStack insertItem(int slot, ItemStack stack, boolean simulate);

    ItemStack extractItem(int slot, int amount, boolean simulate);
}
