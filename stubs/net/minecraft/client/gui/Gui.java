/*
 * Stand-in for Minecraft, which no registry serves here: the client's screen slot and HUD.
 * Opening a screen initialises it at the window's size; the host draws the HUD layers and then
 * the open screen into a GuiGraphicsExtractor.
 */
package net.minecraft.client.gui;

import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

public final class Gui {
    private Screen screen;

    public Screen screen() {
        return screen;
    }

    public void setScreen(Screen screen) {
        this.screen = screen;
        if (screen != null) {
            Minecraft.Window window = Minecraft.getInstance().getWindow();
            screen.init(window.getGuiScaledWidth(), window.getGuiScaledHeight());
        }
    }

    /** Host side: one frame, with the pointer outside every widget. */
    public void extractRenderState(GuiGraphicsExtractor graphics) {
        HudElementRegistry.extractAll(graphics, DeltaTracker.ZERO);
        if (screen != null) {
            screen.extractBackground(graphics, -1, -1, 0.0F);
            screen.extractRenderState(graphics, -1, -1, 0.0F);
        }
    }
}
