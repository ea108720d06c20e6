/*
 * Carries a batch of item flights (start, end, icon and moved count) from the network to
 * ClientFlyingItems on the client. write and read must keep the same field order. read also
 * rejects oversized batches and filters out bad entries.
 */
package com.zalvelor.simplesorter.network;

import com.zalvelor.simplesorter.client.ClientFlyingItems;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record FlyingItemsPayload(List<FlyingItemsPayload.Flight> flights) {
    /**
     * This cap is shared by write and read. write silently sends only the first 64 flights, while
     * read throws on any larger count.
     */
    public static final int MAX_FLIGHTS = 64;

    public FlyingItemsPayload {
        // The compact constructor stores an unmodifiable copy, so later changes to the caller's
        // list never reach a built payload.
        flights = List.copyOf(flights);
    }

    public void write(FriendlyByteBuf buffer) {
        buffer.m_130130_(Math.min(MAX_FLIGHTS, flights.size()));
        for (int i = 0; i < Math.min(MAX_FLIGHTS, flights.size()); i++) {
            Flight flight = flights.get(i);
            buffer.m_130064_(flight.from());
            buffer.m_130064_(flight.to());
            buffer.m_130055_(flight.icon());
            // Counts below 1 go out as 1, so a zero or negative count still yields a flight.
            buffer.m_130130_(Math.max(1, flight.movedItems()));
        }
    }

    public static FlyingItemsPayload read(FriendlyByteBuf buffer) {
        int count = buffer.m_130242_();
        if (count < 0 || count > MAX_FLIGHTS) {
            throw new IllegalArgumentException("Invalid SimpleSorter flight count " + count);
        }
        List<Flight> flights = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            BlockPos from = buffer.m_130135_();
            BlockPos to = buffer.m_130135_();
            ItemStack icon = buffer.m_130267_();
            // Clamps the received count into 1..4096; for example, 0 becomes 1 and 10000 becomes
            // 4096.
            int moved = Math.min(4096, Math.max(1, buffer.m_130242_()));
            // All fields are read before this check, so a skipped entry still consumes its bytes.
            // As a result, the list can hold fewer flights than count.
            if (!icon.m_41619_() && !from.equals(to)) {
                icon.m_41764_(1);
                flights.add(new Flight(from, to, icon, moved));
            }
        }
        return new FlyingItemsPayload(flights);
    }

    public static void handle(FlyingItemsPayload payload, java.util.function.Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(
                Dist.CLIENT,
                () -> () -> ClientFlyingItems.accept(payload)));
        context.setPacketHandled(true);
    }

    public record Flight(BlockPos from, BlockPos to, ItemStack icon, int movedItems) {
    }
}
