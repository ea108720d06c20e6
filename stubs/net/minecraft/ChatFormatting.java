/*
 * Stand-in for Minecraft, which no registry serves here: the text formattings in use.
 */
package net.minecraft;

public enum ChatFormatting {
    GRAY,
    DARK_GRAY,
    GOLD,
    AQUA,
    GREEN,
    RED
}
