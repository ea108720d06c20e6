/*
 * Carries one chunk's warehouse labels to ClientWarehouseLabels on the client. of builds the
 * payload from server label data, and write and read must keep the same field order. read discards
 * entries outside the named chunk or with an unknown style, and handle passes the result on.
 */
package com.zalvelor.simplesorter.network;

import com.zalvelor.simplesorter.client.ClientWarehouseLabels;
import com.zalvelor.simplesorter.label.WarehouseLabelData;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record WarehouseLabelsPayload(int chunkX, int chunkZ, List<WarehouseLabelsPayload.Entry> labels) {
    /**
     * This per-chunk cap is used by of, write and read. Extra labels are dropped when sending,
     * while a larger incoming count throws.
     */
    private static final int LIMIT = 128;

    public record Entry(BlockPos pos, int style, String family, ItemStack icon, Direction facing) {
    }

    public static WarehouseLabelsPayload of(ChunkPos pos, List<WarehouseLabelData.Label> data) {
        List<Entry> entries = new ArrayList<>();
        for (WarehouseLabelData.Label label : data) {
            if (entries.size() >= LIMIT) break;
            entries.add(new Entry(label.pos(), label.style(), label.family(), label.icon().m_255036_(1), label.facing()));
        }
        return new WarehouseLabelsPayload(pos.f_45578_, pos.f_45579_, entries);
    }

    public void write(FriendlyByteBuf buf) {
        buf.writeInt(chunkX);
        buf.writeInt(chunkZ);
        buf.m_130130_(Math.min(LIMIT, labels.size()));
        for (int i = 0; i < Math.min(LIMIT, labels.size()); i++) {
            Entry entry = labels.get(i);
            buf.m_130064_(entry.pos());
            buf.m_130130_(entry.style());
            // The family string is written and read with the same 48 limit, and the two values
            // must stay equal.
            buf.m_130072_(entry.family(), 48);
            buf.m_130055_(entry.icon());
            buf.writeByte(entry.facing().m_122416_());
        }
    }

    public static WarehouseLabelsPayload read(FriendlyByteBuf buf) {
        int chunkX = buf.readInt();
        int chunkZ = buf.readInt();
        int size = buf.m_130242_();
        if (size < 0 || size > LIMIT) {
            throw new IllegalArgumentException("Label count out of range: " + size);
        }
        List<Entry> entries = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            BlockPos pos = buf.m_130135_();
            int style = buf.m_130242_();
            String family = buf.m_130136_(48);
            ItemStack icon = buf.m_130267_();
            // Only the low two bits of the byte are kept, so any received byte maps to an index
            // from 0 to 3.
            Direction facing = Direction.m_122407_(buf.readUnsignedByte() & 3);
            // Accepts only styles 1 and 2 whose block lies in the named chunk. Shifting by 4 gives
            // the chunk coordinate: x = -1 gives chunk -1 and x = 37 gives chunk 2.
            if (style >= 1 && style <= 2 && pos.m_123341_() >> 4 == chunkX && pos.m_123343_() >> 4 == chunkZ) {
                entries.add(new Entry(pos, style, family, icon.m_255036_(1), facing));
            }
        }
        return new WarehouseLabelsPayload(chunkX, chunkZ, entries);
    }

    public static void handle(WarehouseLabelsPayload payload, Supplier<NetworkEvent.Context> ctxSupplier) {
        NetworkEvent.Context ctx = ctxSupplier.get();
        // enqueueWork moves the update off the network thread. The nested supplier lets
        // unsafeRunWhenOn reach ClientWarehouseLabels only on the client distribution.
        ctx.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ClientWarehouseLabels.accept(payload)));
        ctx.setPacketHandled(true);
    }
}
