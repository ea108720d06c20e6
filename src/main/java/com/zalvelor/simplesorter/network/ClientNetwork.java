/*
 * Sends the two wand payloads from the client to the server through Fabric client play networking.
 * The overloads differ only in payload type.
 */
package com.zalvelor.simplesorter.network;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;

/**
 * Client-only send helper.
 */
public final class ClientNetwork {
    private ClientNetwork() {
    }

    public static void send(WandSettingsPayload payload) {
        ClientPlayNetworking.send(payload);
    }

    public static void send(WandActionPayload payload) {
        ClientPlayNetworking.send(payload);
    }
}
