/*
 * Stand-in for Minecraft, which no registry serves here: the server's level, holding block
 * entities by position in 16x16 chunks that the host can load and unload, within the world's
 * height limits.
 */
package net.minecraft.server.level;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.chunk.LevelChunk;

public final class ServerLevel extends Level {
    private static final int MIN_Y = -64;
    private static final int MAX_Y = 320;

    private final Map<Long, LevelChunk> chunks = new HashMap<>();

    public ServerLevel() {
        super(false);
    }

    public boolean isInWorldBounds(BlockPos pos) {
        return pos.getY() >= MIN_Y && pos.getY() < MAX_Y;
    }

    public boolean hasChunkAt(BlockPos pos) {
        LevelChunk chunk = chunks.get(chunkKey(pos.getX() >> 4, pos.getZ() >> 4));
        return chunk != null && chunk.isLoaded();
    }

    public LevelChunk getChunk(int chunkX, int chunkZ) {
        return chunks.computeIfAbsent(chunkKey(chunkX, chunkZ), key -> new LevelChunk());
    }

    public BlockEntity getBlockEntity(BlockPos pos) {
        return getChunk(pos.getX() >> 4, pos.getZ() >> 4).getBlockEntity(pos);
    }

    public void sendParticles(ParticleOptions options, double x, double y, double z, int count,
                              double xDist, double yDist, double zDist, double speed) {
        particles().add(new Particle(options, x, y, z, count));
    }

    /** Host side: places a block entity, which loads its chunk. */
    public void setBlockEntity(BlockPos pos, BlockEntity blockEntity) {
        LevelChunk chunk = getChunk(pos.getX() >> 4, pos.getZ() >> 4);
        chunk.setBlockEntity(pos, blockEntity);
        chunk.setLoaded(true);
    }

    /** Host side: the chunk stays in memory, as the game keeps it for a while, but counts as unloaded. */
    public void unloadChunk(int chunkX, int chunkZ) {
        getChunk(chunkX, chunkZ).setLoaded(false);
    }

    private static long chunkKey(int chunkX, int chunkZ) {
        return ((long) chunkX << 32) ^ (chunkZ & 0xFFFFFFFFL);
    }
}
