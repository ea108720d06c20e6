/*
 * Stand-in for Fabric API, which no registry serves here: the codecs of the serverbound play
 * payloads, by payload id.
 */
package net.fabricmc.fabric.api.networking.v1;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public final class PayloadTypeRegistry {
    private static final PayloadTypeRegistry SERVERBOUND_PLAY = new PayloadTypeRegistry();

    private final Map<Identifier, StreamCodec<? super RegistryFriendlyByteBuf, ? extends CustomPacketPayload>> codecs = new HashMap<>();

    private PayloadTypeRegistry() {
    }

    public static PayloadTypeRegistry serverboundPlay() {
        return SERVERBOUND_PLAY;
    }

    public <T extends CustomPacketPayload> void register(CustomPacketPayload.Type<T> type, StreamCodec<? super RegistryFriendlyByteBuf, T> codec) {
        if (codecs.putIfAbsent(type.id(), codec) != null) {
            throw new IllegalArgumentException("Payload " + type.id() + " is already registered");
        }
    }

    /** Host side: the codec registered for a payload id, or null. */
    @SuppressWarnings("unchecked")
    public StreamCodec<RegistryFriendlyByteBuf, CustomPacketPayload> codec(Identifier id) {
        return (StreamCodec<RegistryFriendlyByteBuf, CustomPacketPayload>) codecs.get(id);
    }
}
