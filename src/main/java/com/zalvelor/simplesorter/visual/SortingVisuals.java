/*
 * Spawns server-side particles that show what a sort changed. playSortingEffects reads two toggles
 * from the sanitized settings, marks each changed container with highlightContainer and draws each
 * move with drawItemFlight, ending each loop at a cap from SorterSettings. No state is kept
 * between calls.
 */
package com.zalvelor.simplesorter.visual;

import com.zalvelor.simplesorter.config.SorterSettings;
import com.zalvelor.simplesorter.settings.SortingWandSettings;
import com.zalvelor.simplesorter.sorting.MoveRecord;

import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ItemParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;

public final class SortingVisuals {
    private SortingVisuals() {
    }

    public static void playSortingEffects(
            ServerLevel level,
            Set<BlockPos> changedContainers,
            List<MoveRecord> moves,
            SortingWandSettings settings
    ) {
        // Both toggles are read from the sanitized settings, never from the raw argument.
        SortingWandSettings safe = settings.sanitized();

        if (safe.showContainerHighlights()) {
            // Highlight at most 96 containers per sort
            int highlighted = 0;
            for (BlockPos pos : changedContainers) {
                highlightContainer(level, pos);

                // The count is raised after drawing, so the container that reaches the cap is
                // still highlighted and exactly the cap's number are drawn.
                if (++highlighted >= SorterSettings.MAX_HIGHLIGHTED_CONTAINERS) {
                    break;
                }
            }
        }

        if (safe.showTransferParticles()) {
            // Trace at most 64 moves per sort
            int traced = 0;
            for (MoveRecord move : moves) {
                drawItemFlight(level, move);

                if (++traced >= SorterSettings.MAX_MOVE_PARTICLE_TRACES) {
                    break;
                }
            }
        }
    }

    /**
     * Places a small green burst centred just above the block's top face, then one end-rod point
     * at each corner of a square inset 0.12 from the block edges at the same height.
     */
    private static void highlightContainer(ServerLevel level, BlockPos pos) {
        double minX = pos.getX() + 0.12D;
        double maxX = pos.getX() + 0.88D;
        double minZ = pos.getZ() + 0.12D;
        double maxZ = pos.getZ() + 0.88D;
        double y = pos.getY() + 1.08D;

        level.sendParticles(
                ParticleTypes.HAPPY_VILLAGER,
                pos.getX() + 0.5D,
                y,
                pos.getZ() + 0.5D,
                6,
                0.25D,
                0.1D,
                0.25D,
                0.0D
        );

        level.sendParticles(ParticleTypes.END_ROD, minX, y, minZ, 1, 0.0D, 0.01D, 0.0D, 0.0D);
        level.sendParticles(ParticleTypes.END_ROD, maxX, y, minZ, 1, 0.0D, 0.01D, 0.0D, 0.0D);
        level.sendParticles(ParticleTypes.END_ROD, minX, y, maxZ, 1, 0.0D, 0.01D, 0.0D, 0.0D);
        level.sendParticles(ParticleTypes.END_ROD, maxX, y, maxZ, 1, 0.0D, 0.01D, 0.0D, 0.0D);
    }

    private static void drawItemFlight(ServerLevel level, MoveRecord move) {
        // Moves with no item to show, or that stay in one container, draw nothing.
        if (move.visualStack().isEmpty() || move.sourcePos().equals(move.targetPos())) {
            return;
        }

        Vec3 from = Vec3.atCenterOf(move.sourcePos()).add(0.0D, 0.55D, 0.0D);
        Vec3 to = Vec3.atCenterOf(move.targetPos()).add(0.0D, 0.55D, 0.0D);
        Vec3 delta = to.subtract(from);
        double length = delta.length();

        // Keeps normalize below from working on a near-zero vector.
        if (length <= 0.1D) {
            return;
        }

        Vec3 velocity = delta.normalize().scale(0.06D);
        // About one point per 1.75 blocks, clamped to 4..14; a 10-block gap gives ceil(5.71) = 6
        // steps and seven points from i = 0 to 6, while 3 blocks gives 2, raised to 4.
        int steps = Math.max(4, Math.min(14, (int) Math.ceil(length / 1.75D)));
        ItemParticleOption itemParticle = new ItemParticleOption(ParticleTypes.ITEM, move.visualStack().getItem());

        for (int i = 0; i <= steps; i++) {
            double t = i / (double) steps;
            // Raise the path into an arc peaking halfway between the containers
            Vec3 point = from.add(delta.scale(t)).add(0.0D, Math.sin(t * Math.PI) * 0.45D, 0.0D);
            // A count of 0 sends one particle and makes the three values its velocity, scaled by
            // the last; a count of 1 would only spread the spawn position.
            level.sendParticles(itemParticle, point.x, point.y, point.z, 0, velocity.x, 0.025D, velocity.z, 1.0D);

            // End rods mark every second point; the endpoint gets one only when steps is even.
            if (i % 2 == 0) {
                level.sendParticles(ParticleTypes.END_ROD, point.x, point.y, point.z, 1, 0.0D, 0.01D, 0.0D, 0.0D);
            }
        }
    }
}
