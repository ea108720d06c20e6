/*
 * Stand-in for Minecraft's server, which no registry serves here: one level and the recipes. The
 * host starts it, which fires the server-started event.
 */
package net.minecraft.server;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.crafting.RecipeManager;

public final class MinecraftServer {
    private final ServerLevel overworld = new ServerLevel();
    private final RecipeManager recipeManager = new RecipeManager();

    public RecipeManager getRecipeManager() {
        return recipeManager;
    }

    /** Host side: the one level. */
    public ServerLevel overworld() {
        return overworld;
    }

    /** Host side. */
    public void start() {
        ServerLifecycleEvents.SERVER_STARTED.invoker().onServerStarted(this);
    }
}
