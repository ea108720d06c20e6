/*
 * Stand-in for Minecraft, which no registry serves here: where a widget says what it is for the
 * narrator.
 */
package net.minecraft.client.gui.narration;

import net.minecraft.network.chat.Component;

public interface NarrationElementOutput {
    void add(Component text);
}
