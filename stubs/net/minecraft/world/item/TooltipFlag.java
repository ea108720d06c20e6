/*
 * Stand-in for Minecraft, which no registry serves here: the tooltip's detail; the stand-in draws
 * the normal one.
 */
package net.minecraft.world.item;

public enum TooltipFlag {
    NORMAL
}
