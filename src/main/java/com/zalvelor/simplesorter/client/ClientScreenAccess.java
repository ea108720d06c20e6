/*
 * Thin wrappers around the client gui's screen slot, used to test whether any screen is open, read
 * the current one, or replace it.
 */
package com.zalvelor.simplesorter.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

public final class ClientScreenAccess {
    private ClientScreenAccess() {}

    public static boolean hasScreen(Minecraft minecraft) {
        return minecraft.gui.screen() != null;
    }

    public static Screen getCurrentScreen(Minecraft minecraft) {
        return minecraft.gui.screen();
    }

    public static void openScreen(Minecraft minecraft, Screen screen) {
        minecraft.gui.setScreen(screen);
    }
}
