/*
 * Stand-in for Minecraft, which no registry serves here: a stack lying in the level.
 */
package net.minecraft.world.entity.item;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public final class ItemEntity {
    private final double x;
    private final double y;
    private final double z;
    private final ItemStack item;

    public ItemEntity(Level level, double x, double y, double z, ItemStack item) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.item = item;
    }

    @Override
    public String toString() {
        return item + " at " + x + ", " + y + ", " + z;
    }
}
