/*
 * Stand-in for Fabric API, which no registry serves here. A payload sent by the client is encoded
 * with its registered codec into a byte buffer, decoded from it and handed to the server's
 * receiver with the player this client plays as, in one process as in single player; the server's
 * inventory then goes back to the client.
 */
package net.fabricmc.fabric.api.client.networking.v1;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public final class ClientPlayNetworking {
    private ClientPlayNetworking() {
    }

    public static void send(CustomPacketPayload payload) {
        StreamCodec<RegistryFriendlyByteBuf, CustomPacketPayload> codec = PayloadTypeRegistry.serverboundPlay().codec(payload.type().id());
        if (codec == null) {
            throw new IllegalArgumentException("Payload " + payload.type().id() + " is not registered");
        }
        RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf();
        codec.encode(buffer, payload);
        CustomPacketPayload received = codec.decode(buffer);
        if (buffer.readableBytes() > 0) {
            throw new IllegalStateException("Payload " + payload.type().id() + " left " + buffer.readableBytes() + " bytes unread");
        }
        Minecraft minecraft = Minecraft.getInstance();
        ServerPlayNetworking.receive(received, minecraft.serverPlayer());
        minecraft.syncFromServer();
    }
}
