/*
 * Groups a container's position, handler, identity object and level; size reports the handler's
 * slot count.
 */
package com.zalvelor.simplesorter.sorting;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

public record ContainerRef(BlockPos pos, IItemHandler handler, Object identity, ServerLevel level) {
    public int size() {
        return handler.getSlots();
    }
}
