/*
 * Client entry point. It first forces the key mappings to register, then hooks the wand handler
 * into the end of every client tick. Finally it appends a HUD layer that draws the wand hints
 * after the other HUD elements. The layer ignores the tick counter it receives.
 */
package com.zalvelor.simplesorter.client;

import com.zalvelor.simplesorter.SimpleSorterMod;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.minecraft.resources.Identifier;

public class FabricClient implements ClientModInitializer {
    @Override
    public void onInitializeClient() {
        ClientKeyMappings.initialize();
        ClientTickEvents.END_CLIENT_TICK.register(ClientEventHandler::onClientTick);
        HudElementRegistry.addLast(
                Identifier.fromNamespaceAndPath(SimpleSorterMod.MOD_ID, "wand_hud"),
                (graphics, tickCounter) -> ClientEventHandler.onRenderGui(graphics)
        );
    }
}
