/*
 * Adapts a vanilla Container to the slot-based IItemHandler contract, so the sorting code can
 * preview and perform inserts and extracts the same way for every container. Inserts return
 * whatever did not fit, and extracts return what was or would be removed. With simulate true the
 * container is left untouched; otherwise it is marked changed after each real edit.
 */
package com.zalvelor.simplesorter.sorting;

import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

public record ContainerItemHandler(Container container) implements IItemHandler {
    @Override
    public int getSlots() {
        return container.getContainerSize();
    }

    @Override
    public ItemStack getStackInSlot(int slot) {
        return container.getItem(slot);
    }

    @Override
    public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
        // When nothing can go in, the caller's own stack instance is returned unchanged, so
        // callers compare counts rather than identity.
        if (stack.isEmpty() || !container.canPlaceItem(slot, stack)) {
            return stack;
        }

        ItemStack existing = container.getItem(slot);
        if (!existing.isEmpty() && !ItemStack.isSameItemSameComponents(existing, stack)) {
            return stack;
        }

        // Room is the smaller of the container and item limits, minus what is already there. E.g.
        // limits 64 and 16 with 10 present and 12 offered: capacity 16, can = min(12, 6) = 6, and
        // a copy holding the remaining 6 is returned.
        int capacity = Math.min(container.getMaxStackSize(), stack.getMaxStackSize());
        int can = Math.min(stack.getCount(), Math.max(0, capacity - existing.getCount()));
        if (can <= 0) {
            return stack;
        }

        if (!simulate) {
            if (existing.isEmpty()) {
                container.setItem(slot, stack.copyWithCount(can));
            } else {
                ItemStack add = existing.copy();
                add.grow(can);
                container.setItem(slot, add);
            }
            container.setChanged();
        }

        ItemStack rem = stack.copy();
        rem.shrink(can);
        return rem;
    }

    @Override
    public ItemStack extractItem(int slot, int count, boolean simulate) {
        ItemStack existing = container.getItem(slot);
        if (existing.isEmpty() || count <= 0) {
            return ItemStack.EMPTY;
        }

        int take = Math.min(count, existing.getCount());
        if (simulate) {
            return existing.copyWithCount(take);
        }

        ItemStack out = container.removeItem(slot, take);
        container.setChanged();
        return out;
    }
}
