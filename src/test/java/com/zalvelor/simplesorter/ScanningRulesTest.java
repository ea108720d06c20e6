/*
 * Which containers a sort finds around the player.
 */
package com.zalvelor.simplesorter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.zalvelor.simplesorter.sorting.ContainerRef;
import com.zalvelor.simplesorter.sorting.ContainerScanner;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.ChestBlockEntity;

import org.junit.jupiter.api.Test;

class ScanningRulesTest {
    private static final BlockPos CENTER = new BlockPos(0, 64, 0);

    @Test
    void theSphereIsInclusiveAndUnloadedChunksAndWorldBoundsAreSkipped() {
        TestWorld world = new TestWorld();
        // (3, 68, 0) is exactly 5 blocks from CENTER and is found. (3, 68, 1) has squared distance
        // 26 > 25 and is not. (-20, 64, 0) lies in chunk x -2, which gets unloaded.
        world.chest(3, 68, 0);
        world.chest(3, 68, 1);
        world.chest(-20, 64, 0);
        world.level.unloadChunk(-2, 0);
        world.chest(0, 60, 0);

        List<BlockPos> found = ContainerScanner.scanRadius(world.level, CENTER, 5).stream().map(ContainerRef::pos).toList();
        // Results come nearest first: squared distance 16 before 25.
        assertEquals(List.of(new BlockPos(0, 60, 0), new BlockPos(3, 68, 0)), found);
        assertEquals(List.of(), ContainerScanner.scanRadius(world.level, new BlockPos(-20, 64, 0), 4));
        assertEquals(List.of(), ContainerScanner.scanRadius(world.level, new BlockPos(0, -70, 0), 12));
    }

    @Test
    void onlyTheNearest160AreKeptAndOneContainerIsListedOnce() {
        TestWorld world = new TestWorld();
        // The 169 chests in a 13 by 13 layer, plus one chest entity set at both y 65 and y 66,
        // make 171 positions. Keeping the nearest 160 and then merging the shared chest's two
        // positions leaves 159.
        for (int x = -6; x <= 6; x++) {
            for (int z = -6; z <= 6; z++) {
                world.chest(x, 64, z);
            }
        }
        ChestBlockEntity shared = world.chest(0, 65, 0);
        world.level.setBlockEntity(new BlockPos(0, 66, 0), shared);

        List<ContainerRef> found = ContainerScanner.scanRadius(world.level, CENTER, 16);

        assertEquals(159, found.size());
        assertSame(shared, found.stream().filter(ref -> ref.pos().getY() > 64).findFirst().orElseThrow().identity());
        assertEquals(1, found.stream().filter(ref -> ref.pos().getY() > 64).count());
        // The last entry is the farthest, so the list is ordered by distance.
        assertEquals(found.stream().mapToDouble(ref -> ref.pos().distSqr(CENTER)).max().orElseThrow(),
                found.get(found.size() - 1).pos().distSqr(CENTER));
    }
}
