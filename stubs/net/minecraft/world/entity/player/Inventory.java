/*
 * Stand-in for Minecraft, which no registry serves here: a player's 41 slots, 0 to 35 the main
 * inventory (0 to 8 the hotbar), 36 to 39 armour and 40 the off hand.
 */
package net.minecraft.world.entity.player;

import java.util.Arrays;

import net.minecraft.world.item.ItemStack;

public final class Inventory {
    public static final int MAIN_SIZE = 36;
    public static final int OFFHAND_SLOT = 40;

    private final ItemStack[] items = new ItemStack[41];
    /** The hotbar slot in the main hand. */
    public int selected;

    public Inventory() {
        Arrays.fill(items, ItemStack.EMPTY);
    }

    public int getContainerSize() {
        return items.length;
    }

    public ItemStack getItem(int slot) {
        return items[slot];
    }

    public void setItem(int slot, ItemStack stack) {
        items[slot] = stack;
    }

    public ItemStack removeItem(int slot, int count) {
        ItemStack taken = items[slot].split(count);
        if (items[slot].isEmpty()) {
            items[slot] = ItemStack.EMPTY;
        }
        return taken;
    }

    /** Tops up matching stacks of the main inventory, then fills its empty slots; what is added leaves the stack. */
    public boolean add(ItemStack stack) {
        for (int slot = 0; slot < MAIN_SIZE && !stack.isEmpty(); slot++) {
            ItemStack current = items[slot];
            if (!current.isEmpty() && ItemStack.isSameItemSameComponents(current, stack)) {
                int moved = Math.min(stack.getCount(), current.getMaxStackSize() - current.getCount());
                if (moved > 0) {
                    current.grow(moved);
                    stack.shrink(moved);
                }
            }
        }
        for (int slot = 0; slot < MAIN_SIZE && !stack.isEmpty(); slot++) {
            if (items[slot].isEmpty()) {
                items[slot] = stack.split(stack.getCount());
            }
        }
        return stack.isEmpty();
    }
}
