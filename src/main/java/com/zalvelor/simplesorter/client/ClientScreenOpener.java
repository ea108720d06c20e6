/*
 * Opens the wand settings screen for the given hand. The screen reads its starting settings from a
 * copy of the stack, not from the held item itself.
 */
package com.zalvelor.simplesorter.client;

import net.minecraft.client.Minecraft;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;

public final class ClientScreenOpener {
    private ClientScreenOpener() {
    }

    public static void openWandSettings(ItemStack stack, InteractionHand hand) {
        Minecraft minecraft = Minecraft.getInstance();
        ClientScreenAccess.openScreen(minecraft, new WandSettingsScreen(stack.copy(), hand));
    }
}
