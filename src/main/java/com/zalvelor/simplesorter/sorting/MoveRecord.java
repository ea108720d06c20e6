/*
 * An immutable record of source and target positions, the moved count and a stack.
 */
package com.zalvelor.simplesorter.sorting;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;

public record MoveRecord(BlockPos sourcePos, BlockPos targetPos, int movedItems, ItemStack visualStack) {
}
