/*
 * Registers a key mapping category and two key mappings, open settings and quick sort, through
 * Fabric's helper. The registrations run in static initializers, so they happen the first time the
 * class is loaded; ClientEventHandler and WandSettingsScreen read the two mappings from here.
 */
package com.zalvelor.simplesorter.client;

import com.zalvelor.simplesorter.SimpleSorterMod;

import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.minecraft.client.KeyMapping;
import net.minecraft.resources.Identifier;
import org.lwjgl.glfw.GLFW;

public final class ClientKeyMappings {
    public static final KeyMapping.Category CATEGORY = KeyMapping.Category.register(
            Identifier.fromNamespaceAndPath(SimpleSorterMod.MOD_ID, "main")
    );

    public static final KeyMapping OPEN_SETTINGS = KeyMappingHelper.registerKeyMapping(new KeyMapping(
            "key.simplesorter.open_settings",
            GLFW.GLFW_KEY_9,
            CATEGORY
    ));

    public static final KeyMapping QUICK_SORT = KeyMappingHelper.registerKeyMapping(new KeyMapping(
            "key.simplesorter.quick_sort",
            GLFW.GLFW_KEY_0,
            CATEGORY
    ));

    private ClientKeyMappings() {}

    /**
     * The body is empty on purpose: calling it forces the class to load, which runs the static
     * registrations above.
     */
    public static void initialize() {}
}
