/*
 * Answers an empty client request by sending that player AutoLabelService label data for loaded
 * chunks around them. Each player UUID is served at most once per cooldown window.
 */
package com.zalvelor.simplesorter.network;

import com.zalvelor.simplesorter.label.AutoLabelService;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;

public record LabelSyncRequestPayload() {
    /**
     * Maps a player UUID to the world time of their last accepted request.
     */
    private static final Map<UUID, Long> LAST_SYNC = new HashMap<>();
    private static final int CHUNK_RADIUS = 2;
    private static final int COOLDOWN_TICKS = 100;

    public void write(FriendlyByteBuf buf) {
    }

    public static LabelSyncRequestPayload read(FriendlyByteBuf buf) {
        return new LabelSyncRequestPayload();
    }

    public void handle(ServerPlayer player) {
        long now = player.m_284548_().m_46467_();
        Long previous = LAST_SYNC.get(player.m_20148_());
        // Ignores a repeat within 100 ticks: after a request at 1000, anything before 1100 is
        // dropped. If time has gone backwards, the request is served.
        if (previous != null && now >= previous && now - previous < COOLDOWN_TICKS) {
            return;
        }
        LAST_SYNC.put(player.m_20148_(), now);
        ChunkPos center = player.m_146902_();
        // Walks a 5 by 5 grid of chunks centred on the player and sends only chunks that pass the
        // level's m_7232_ check.
        for (int dx = -CHUNK_RADIUS; dx <= CHUNK_RADIUS; dx++) {
            for (int dz = -CHUNK_RADIUS; dz <= CHUNK_RADIUS; dz++) {
                ChunkPos pos = new ChunkPos(center.f_45578_ + dx, center.f_45579_ + dz);
                if (player.m_284548_().m_7232_(pos.f_45578_, pos.f_45579_)) {
                    AutoLabelService.sendChunk(player, player.m_284548_(), pos);
                }
            }
        }
    }
}
