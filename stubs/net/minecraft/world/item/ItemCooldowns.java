/*
 * Stand-in for Minecraft, which no registry serves here: per-item cooldowns, in game ticks.
 */
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.Map;
import java.util.function.LongSupplier;

public final class ItemCooldowns {
    private final LongSupplier clock;
    private final Map<Item, Long> endTicks = new HashMap<>();

    public ItemCooldowns(LongSupplier clock) {
        this.clock = clock;
    }

    public boolean isOnCooldown(ItemStack stack) {
        // Runs on the level's game time here, whereas Minecraft's cooldowns count their own ticks.
        return endTicks.getOrDefault(stack.getItem(), Long.MIN_VALUE) > clock.getAsLong();
    }

    public void addCooldown(ItemStack stack, int ticks) {
        endTicks.put(stack.getItem(), clock.getAsLong() + ticks);
    }
}
