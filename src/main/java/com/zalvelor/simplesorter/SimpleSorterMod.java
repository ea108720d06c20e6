/*
 * Common-side entry point: when Fabric initializes the mod, it registers the mod's items first,
 * then its network payloads, then the recipe check that runs once the server has started.
 */
package com.zalvelor.simplesorter;

import com.zalvelor.simplesorter.integration.RecipeDiagnostics;
import com.zalvelor.simplesorter.network.ModNetworking;
import com.zalvelor.simplesorter.registry.ModItems;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;

public final class SimpleSorterMod implements ModInitializer {
    public static final String MOD_ID = "simplesorter";

    @Override
    public void onInitialize() {
        ModItems.initialize();
        ModNetworking.register();
        ServerLifecycleEvents.SERVER_STARTED.register(RecipeDiagnostics::onServerStarted);
    }
}
