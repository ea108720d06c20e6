/*
 * Stand-in for Minecraft, which no registry serves here: a button, with its place, label and
 * pointer state; drawing it draws its contents.
 */
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.InputWithModifiers;
import net.minecraft.network.chat.Component;

/**
 * Records pointer hover only while it is drawn; isHoveredOrFocused here reports just that hover,
 * whereas Minecraft's is also true when the widget has keyboard focus.
 */
public abstract class AbstractButton {
    public boolean active = true;

    private final int x;
    private final int y;
    private final int width;
    private final int height;
    private final Component message;
    private boolean hovered;

    protected AbstractButton(int x, int y, int width, int height, Component message) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.message = message;
    }

    public abstract void onPress(InputWithModifiers input);

    protected abstract void extractContents(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick);

    protected abstract void updateWidgetNarration(NarrationElementOutput output);

    public final void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        hovered = mouseX >= x && mouseY >= y && mouseX < x + width && mouseY < y + height;
        extractContents(graphics, mouseX, mouseY, partialTick);
    }

    protected void defaultButtonNarrationText(NarrationElementOutput output) {
        output.add(message);
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public Component getMessage() {
        return message;
    }

    public boolean isHoveredOrFocused() {
        return hovered;
    }
}
