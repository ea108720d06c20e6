/*
 * Finds item containers around a point, nearest first. scanRadius turns a radius into a cube.
 * scanBoxInRadius gathers block entity positions from loaded chunks inside that box and keeps
 * those inside the sphere, capped at the 160 closest. It then wraps each distinct, non-empty
 * Container in a ContainerItemHandler and returns it as a ContainerRef.
 */
package com.zalvelor.simplesorter.sorting;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.level.block.entity.BlockEntity;

public final class ContainerScanner {
    private ContainerScanner() {
    }

    public static List<ContainerRef> scanRadius(ServerLevel level, BlockPos center, int radius) {
        // A radius below 1, including zero or negative values, is treated as 1, so the scan always
        // covers at least the neighbouring blocks.
        int safeRadius = Math.max(1, radius);
        int minX = center.getX() - safeRadius;
        int maxX = center.getX() + safeRadius;
        int minY = center.getY() - safeRadius;
        int maxY = center.getY() + safeRadius;
        int minZ = center.getZ() - safeRadius;
        int maxZ = center.getZ() + safeRadius;

        return scanBoxInRadius(level, new BlockPos(minX, minY, minZ), new BlockPos(maxX, maxY, maxZ), center, safeRadius);
    }

    public static List<ContainerRef> scanBoxInRadius(ServerLevel level, BlockPos min, BlockPos max, BlockPos center, int radius) {
        List<ContainerRef> result = new ArrayList<>();
        // The set compares by identity, so the same container object is listed only once even if
        // it is reached through more than one position.
        Set<Object> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        int radiusSquared = radius * radius;
        for (BlockPos pos : collectCandidatePositions(level, min, max, center, radiusSquared)) {
            // Candidates were already filtered to the box and sphere. Here they are also checked
            // against the world's height limits and for a loaded chunk before the block entity is
            // read.
            if (!level.isInWorldBounds(pos) || !isInsideRadius(center, pos, radiusSquared) || !level.hasChunkAt(pos)) {
                continue;
            }

            BlockEntity blockEntity = level.getBlockEntity(pos);
            if (blockEntity instanceof Container container && container.getContainerSize() > 0) {
                Object identity = container;
                IItemHandler handler = new ContainerItemHandler(container);
                if (handler.getSlots() > 0 && seen.add(identity)) {
                    result.add(new ContainerRef(pos.immutable(), handler, identity, level));
                }
            }
        }

        return result;
    }

    private static List<BlockPos> collectCandidatePositions(ServerLevel level, BlockPos min, BlockPos max, BlockPos center, int radiusSquared) {
        List<BlockPos> positions = new ArrayList<>();
        // floorDiv keeps negative coordinates in the right chunk: x = -1 gives chunk -1, which
        // spans blocks -16 to -1, where plain division would give 0.
        int minChunkX = Math.floorDiv(min.getX(), 16);
        int maxChunkX = Math.floorDiv(max.getX(), 16);
        int minChunkZ = Math.floorDiv(min.getZ(), 16);
        int maxChunkZ = Math.floorDiv(max.getZ(), 16);

        for (int chunkX = minChunkX; chunkX <= maxChunkX; chunkX++) {
            for (int chunkZ = minChunkZ; chunkZ <= maxChunkZ; chunkZ++) {
                // chunkX << 4 is the chunk's lowest block coordinate. Chunks that are not loaded
                // are skipped, so their block entities are never read.
                BlockPos probe = new BlockPos(chunkX << 4, center.getY(), chunkZ << 4);
                if (!level.hasChunkAt(probe)) {
                    continue;
                }

                for (BlockPos pos : level.getChunk(chunkX, chunkZ).getBlockEntitiesPos()) {
                    if (pos.getX() >= min.getX() && pos.getX() <= max.getX()
                            && pos.getY() >= min.getY() && pos.getY() <= max.getY()
                            && pos.getZ() >= min.getZ() && pos.getZ() <= max.getZ()
                            && isInsideRadius(center, pos, radiusSquared)) {
                        positions.add(pos.immutable());
                    }
                }
            }
        }

        // Sorting by squared distance before truncating keeps the 160 nearest positions. The later
        // filters can still drop some, so fewer may be returned.
        positions.sort(Comparator.comparingDouble(pos -> pos.distSqr(center)));
        return positions.subList(0, Math.min(positions.size(), 160));
    }

    private static boolean isInsideRadius(BlockPos center, BlockPos pos, int radiusSquared) {
        int dx = pos.getX() - center.getX();
        int dy = pos.getY() - center.getY();
        int dz = pos.getZ() - center.getZ();
        // The check uses squared Euclidean distance and is inclusive. With radius 5 (25), an
        // offset of (3, 4, 0) gives 25 and is inside, while (3, 4, 1) gives 26 and is outside.
        return dx * dx + dy * dy + dz * dz <= radiusSquared;
    }
}
