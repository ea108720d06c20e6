/*
 * Registers one non-stacking wand item with 128 durability in the game's item registry when the
 * class is first loaded, and lists it in the Tools & Utilities creative tab once initialize runs.
 * Because registration happens during static field setup, calling initialize during mod setup both
 * loads the class, which registers the item, and hooks the tab event.
 */
package com.zalvelor.simplesorter.registry;

import com.zalvelor.simplesorter.item.SortingWandItem;

import net.fabricmc.fabric.api.creativetab.v1.CreativeModeTabEvents;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;

public final class ModItems {
    private ModItems() {
        // Restricts instantiation of the items registry.
    }

    // Namespaced ID for the sorting wand item.
    public static final Identifier ID = Identifier.fromNamespaceAndPath("simplesorter", "sorting_wand");

    // Defines a resource key for registering the sorting wand item.
    public static final ResourceKey<Item> KEY = ResourceKey.create(Registries.ITEM, ID);

    // Constructs the sorting wand item with properties like stack size and durability.
    public static final SortingWandItem SORTING_WAND = Registry.register(BuiltInRegistries.ITEM, KEY,
            new SortingWandItem(new Item.Properties().setId(KEY).stacksTo(1).durability(128)));

    // Adds the sorting wand to the Tools & Utilities creative tab.
    public static void initialize() {
        // Each call to initialize registers one more listener, so it is meant to be called once.
        CreativeModeTabEvents.modifyOutputEvent(CreativeModeTabs.TOOLS_AND_UTILITIES)
                .register(e -> e.accept(SORTING_WAND));
    }
}
