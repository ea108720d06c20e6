/*
 * Stand-in for Minecraft, which no registry serves here: the client's key mappings, the game's own
 * and those that mods add. The host presses a mapping by its name.
 */
package net.minecraft.client;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

public final class Options {
    public final KeyMapping keyUse = new KeyMapping("key.use", Component.translatable("key.mouse.right"),
            KeyMapping.Category.register(Identifier.fromNamespaceAndPath("minecraft", "gameplay")));
    private final List<KeyMapping> keyMappings = new ArrayList<>(List.of(keyUse));

    /** Host side: where a mod's key mapping is added. */
    public void add(KeyMapping mapping) {
        if (keyMappings.stream().anyMatch(existing -> existing.getName().equals(mapping.getName()))) {
            throw new IllegalArgumentException("Key mapping " + mapping.getName() + " is already registered");
        }
        keyMappings.add(mapping);
    }

    /** Host side. */
    public void press(String name) {
        keyMappings.stream().filter(mapping -> mapping.getName().equals(name)).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("No key mapping " + name))
                .click();
    }
}
