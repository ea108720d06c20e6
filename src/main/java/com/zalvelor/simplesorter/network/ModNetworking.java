/*
 * Registers both wand payloads as serverbound play packets with their codecs. It then attaches
 * server receivers that pass each decoded payload and its sending player to that payload's static
 * handle method.
 */
package com.zalvelor.simplesorter.network;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;

public final class ModNetworking {
    private ModNetworking() {
    }

    public static void register() {
        // The payload types are registered first, so the receivers below are bound to known types.
        PayloadTypeRegistry.serverboundPlay().register(WandSettingsPayload.TYPE, WandSettingsPayload.STREAM_CODEC);
        PayloadTypeRegistry.serverboundPlay().register(WandActionPayload.TYPE, WandActionPayload.STREAM_CODEC);

        ServerPlayNetworking.registerGlobalReceiver(WandSettingsPayload.TYPE, (payload, context) -> {
            WandSettingsPayload.handle(payload, context.player());
        });

        ServerPlayNetworking.registerGlobalReceiver(WandActionPayload.TYPE, (payload, context) -> {
            WandActionPayload.handle(payload, context.player());
        });
    }
}
