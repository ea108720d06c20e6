/*
 * Stand-in for Fabric API, which no registry serves here: HUD layers by id, drawn in the order
 * they were added when the stand-in's Gui draws the HUD.
 */
package net.fabricmc.fabric.api.client.rendering.v1.hud;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.resources.Identifier;

public final class HudElementRegistry {
    private static final Map<Identifier, HudElement> LAYERS = new LinkedHashMap<>();

    private HudElementRegistry() {
    }

    public static void addLast(Identifier id, HudElement element) {
        if (LAYERS.putIfAbsent(id, element) != null) {
            throw new IllegalArgumentException("HUD layer " + id + " is already added");
        }
    }

    /** Host side: draws every layer. */
    public static void extractAll(GuiGraphicsExtractor graphics, DeltaTracker deltaTracker) {
        LAYERS.values().forEach(layer -> layer.extractRenderState(graphics, deltaTracker));
    }
}
