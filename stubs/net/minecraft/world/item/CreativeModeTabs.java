/*
 * Stand-in for Minecraft, which no registry serves here: the creative tab in use, and its listing
 * as the game builds it when the tab opens.
 */
package net.minecraft.world.item;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.creativetab.v1.CreativeModeTabEvents;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public final class CreativeModeTabs {
    public static final ResourceKey<CreativeModeTab> TOOLS_AND_UTILITIES =
            ResourceKey.create(Registries.CREATIVE_MODE_TAB, Identifier.fromNamespaceAndPath("minecraft", "tools_and_utilities"));

    private CreativeModeTabs() {
    }

    /** Host side. */
    public static List<Item> listing(ResourceKey<CreativeModeTab> tab) {
        List<Item> items = new ArrayList<>();
        CreativeModeTabEvents.modifyOutputEvent(tab).invoker().modifyOutput(items::add);
        return items;
    }
}
