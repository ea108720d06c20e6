/*
 * Stand-in for Minecraft, which no registry serves here: a screen with a title, a size, the
 * client's font and its buttons. The host clicks a button by its label, through the button's own
 * onPress.
 */
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.input.InputWithModifiers;
import net.minecraft.network.chat.Component;

public abstract class Screen {
    protected final Component title;
    public int width;
    public int height;
    protected Font font;
    private final List<AbstractButton> buttons = new ArrayList<>();

    protected Screen(Component title) {
        this.title = title;
    }

    /** Called when the screen opens, at the window's size. */
    public final void init(int width, int height) {
        this.width = width;
        this.height = height;
        this.font = Minecraft.getInstance().font;
        init();
    }

    protected void init() {
    }

    protected <T extends AbstractButton> T addRenderableWidget(T button) {
        buttons.add(button);
        return button;
    }

    protected void clearWidgets() {
        buttons.clear();
    }

    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
    }

    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        for (AbstractButton button : buttons) {
            button.extractRenderState(graphics, mouseX, mouseY, partialTick);
        }
    }

    public void onClose() {
        Minecraft.getInstance().gui.setScreen(null);
    }

    public boolean isPauseScreen() {
        return true;
    }

    /** Host side. */
    public void click(String label) {
        AbstractButton button = buttons.stream()
                .filter(candidate -> candidate.active && candidate.getMessage().getString().equals(label))
                .findFirst()
                .orElseThrow(() -> new IllegalArgumentException("No button " + label + " on " + title.getString()));
        button.onPress(InputWithModifiers.NONE);
    }
}
