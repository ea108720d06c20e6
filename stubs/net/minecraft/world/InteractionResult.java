/*
 * Stand-in for Minecraft, which no registry serves here: how a use of an item ended.
 */
package net.minecraft.world;

public enum InteractionResult {
    SUCCESS,
    SUCCESS_SERVER,
    FAIL,
    PASS
}
