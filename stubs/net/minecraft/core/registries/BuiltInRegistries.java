/*
 * Stand-in for Minecraft, which no registry serves here: the item registry, which holds the
 * vanilla items before any mod adds its own.
 */
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;

public final class BuiltInRegistries {
    public static final Registry<Item> ITEM = new Registry<>("item");

    static {
        Items.bootstrap();
    }

    private BuiltInRegistries() {
    }
}
