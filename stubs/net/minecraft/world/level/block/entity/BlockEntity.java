/*
 * Stand-in for Minecraft, which no registry serves here: something that a block holds.
 */
package net.minecraft.world.level.block.entity;

public abstract class BlockEntity {
    public void setChanged() {
        // The stand-in keeps its world in memory and saves nothing, so there is nothing to mark.
    }
}
