/*
 * Stand-in for Minecraft, which no registry serves here: what the player's game mode allows.
 */
package net.minecraft.world.entity.player;

public final class Abilities {
    public boolean instabuild;
}
