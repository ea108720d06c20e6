/*
 * Common-side entry point: when Fabric initializes the mod, it registers the mod's items first and
 * then its network payloads.
 */
package com.zalvelor.simplesorter;

import com.zalvelor.simplesorter.network.ModNetworking;
import com.zalvelor.simplesorter.registry.ModItems;

import net.fabricmc.api.ModInitializer;

public final class SimpleSorterMod implements ModInitializer {
    public static final String MOD_ID = "simplesorter";

    @Override
    public void onInitialize() {
        ModItems.initialize();
        ModNetworking.register();
    }
}
