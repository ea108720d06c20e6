/*
 * Checks that moving items between slots keeps the same totals: snapshot copies each slot of a
 * handler, count folds stacks into totals keyed by their tag minus Count, and requireEqual throws
 * when two such tallies differ, so callers tally before and after a rearrangement.
 */
package com.zalvelor.simplesorter.sorting;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;

public final class InventoryConservation {
    private InventoryConservation() {
    }

    public static CompoundTag identity(ItemStack stack) {
        // Any Count entry is dropped, so stacks that differ only in that entry share one key.
        CompoundTag key = stack.m_41739_(new CompoundTag());
        key.m_128473_("Count");
        return key;
    }

    public static boolean sameIdentity(ItemStack a, ItemStack b) {
        return !a.m_41619_() && !b.m_41619_() && identity(a).equals(identity(b));
    }

    public static Map<CompoundTag, Long> count(Iterable<ItemStack> stacks) {
        Map<CompoundTag, Long> result = new HashMap<>();
        for (ItemStack stack : stacks) {
            if (!stack.m_41619_()) {
                // Counts are summed as long to avoid int overflow in large totals.
                result.merge(identity(stack), (long) stack.m_41613_(), Long::sum);
            }
        }
        return result;
    }

    public static List<ItemStack> snapshot(IItemHandler handler) {
        List<ItemStack> items = new ArrayList<>(handler.getSlots());
        for (int i = 0; i < handler.getSlots(); i++) {
            items.add(handler.getStackInSlot(i).m_41777_());
        }
        return items;
    }

    public static void requireEqual(Map<CompoundTag, Long> before, Map<CompoundTag, Long> after, String context) {
        if (!before.equals(after)) throw new IllegalStateException("Item/NBT conservation mismatch: " + context);
    }
}
