/*
 * Logs, once the server has started, whether the coal and the charcoal Sorting Wand crafting
 * recipes are present in the server's recipe manager. A warning is written only when both are
 * absent; if either exists, an info line reports each one's presence.
 */
package com.zalvelor.simplesorter.integration;

import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.item.crafting.RecipeManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * JEI / EMI read crafting pages from the server's RecipeManager, so this logs whether the
 * Sorting Wand recipes survived datapack, KubeJS or CraftTweaker removals.
 */
public final class RecipeDiagnostics {

    private static final Logger LOG = LoggerFactory.getLogger("SimpleSorter/Recipes");

    private RecipeDiagnostics() {
    }

    public static void onServerStarted(MinecraftServer server) {
        RecipeManager manager = server.getRecipeManager();
        // Each id is looked up separately so the info message can report which of the two variants
        // is still present.
        boolean coal = manager.byKey(Identifier.fromNamespaceAndPath("simplesorter", "sorting_wand")).isPresent();
        boolean charcoal = manager.byKey(Identifier.fromNamespaceAndPath("simplesorter", "sorting_wand_charcoal")).isPresent();
        // One remaining variant is enough to avoid the warning.
        if (!coal && !charcoal) {
            LOG.warn("Sorting Wand crafting recipes are missing from the SERVER RecipeManager. "
                    + "Check pack recipe removals / KubeJS / CraftTweaker / datapack overrides; "
                    + "JEI/EMI cannot display deleted recipes.");
        } else {
            LOG.info("Sorting Wand crafting recipes registered: coal={}, charcoal={}. JEI/EMI can display active vanilla recipes.",
                    coal, charcoal);
        }
    }
}
