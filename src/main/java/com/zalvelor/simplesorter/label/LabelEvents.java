/*
 * Keeps each client's per-chunk label view in step with chunk tracking and clears a label when its
 * chest is broken. Starting to watch a chunk sends its stored labels, and stopping sends an empty
 * list for it.
 */
package com.zalvelor.simplesorter.label;

import com.zalvelor.simplesorter.network.ModNetworking;
import com.zalvelor.simplesorter.network.WarehouseLabelsPayload;
import com.zalvelor.simplesorter.sorting.StorageFilter;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Containers;
import net.minecraft.world.level.ChunkPos;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.event.level.ChunkWatchEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;

@Mod.EventBusSubscriber(modid = "simplesorter", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class LabelEvents {
    private LabelEvents() {
    }

    @SubscribeEvent
    public static void watch(ChunkWatchEvent.Watch event) {
        AutoLabelService.sendChunk(event.getPlayer(), event.getLevel(), event.getPos());
    }

    @SubscribeEvent
    public static void unwatch(ChunkWatchEvent.UnWatch event) {
        // The unwatched chunk is answered with an empty label list for its coordinates.
        ModNetworking.CHANNEL.send(PacketDistributor.PLAYER.with(event::getPlayer),
                new WarehouseLabelsPayload(event.getPos().f_45578_, event.getPos().f_45579_, List.of()));
    }

    /**
     * Lowest priority lets other handlers cancel the break first; a cancelled break keeps its
     * label.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void breakChest(BlockEvent.BreakEvent event) {
        if (event.isCanceled() || !(event.getLevel() instanceof ServerLevel level) || !(event.getPlayer() instanceof ServerPlayer)) return;
        BlockPos pos = event.getPos();
        // Blocks that StorageFilter rejects are ignored before the saved data is loaded.
        if (!StorageFilter.isEligible(event.getState())) return;
        WarehouseLabelData.Label old = WarehouseLabelData.get(level).remove(pos);
        if (old == null) return;
        // The material drops at the block centre rather than going back to a wand, and the chunk
        // is then re-sent to players nearby.
        if (!old.material().m_41619_()) Containers.m_18992_(level, pos.m_123341_() + 0.5, pos.m_123342_() + 0.5, pos.m_123343_() + 0.5, old.material().m_41777_());
        AutoLabelService.broadcast(level, new ChunkPos(pos));
    }
}
