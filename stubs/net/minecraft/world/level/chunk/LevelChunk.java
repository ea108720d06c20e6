/*
 * Stand-in for Minecraft, which no registry serves here: one 16x16 column of the level and its
 * block entities.
 */
package net.minecraft.world.level.chunk;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;

public final class LevelChunk {
    private final Map<BlockPos, BlockEntity> blockEntities = new LinkedHashMap<>();
    private boolean loaded;

    public Set<BlockPos> getBlockEntitiesPos() {
        return Set.copyOf(blockEntities.keySet());
    }

    public BlockEntity getBlockEntity(BlockPos pos) {
        return blockEntities.get(pos);
    }

    public void setBlockEntity(BlockPos pos, BlockEntity blockEntity) {
        blockEntities.put(pos, blockEntity);
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void setLoaded(boolean loaded) {
        this.loaded = loaded;
    }
}
