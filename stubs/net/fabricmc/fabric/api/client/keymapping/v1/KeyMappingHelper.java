/*
 * Stand-in for Fabric API, which no registry serves here: adds a key mapping to the client's
 * options, where the host can press it.
 */
package net.fabricmc.fabric.api.client.keymapping.v1;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;

public final class KeyMappingHelper {
    private KeyMappingHelper() {
    }

    public static KeyMapping registerKeyMapping(KeyMapping mapping) {
        Minecraft.getInstance().options.add(mapping);
        return mapping;
    }
}
