/*
 * Stand-in for Minecraft, which no registry serves here: an item that places a block.
 */
package net.minecraft.world.item;

public class BlockItem extends Item {
    public BlockItem(Properties properties) {
        super(properties);
    }
}
