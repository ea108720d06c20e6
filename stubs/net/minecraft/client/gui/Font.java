/*
 * Stand-in for Minecraft, which no registry serves here: the font's measure, six pixels a
 * character.
 */
package net.minecraft.client.gui;

import net.minecraft.network.chat.Component;

public final class Font {
    public int width(Component text) {
        return text.getString().length() * 6;
    }
}
