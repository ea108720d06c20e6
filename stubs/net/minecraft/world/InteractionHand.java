/*
 * Stand-in for Minecraft, which no registry serves here.
 */
package net.minecraft.world;

public enum InteractionHand {
    MAIN_HAND,
    OFF_HAND
}
