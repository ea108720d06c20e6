/*
 * Asks the server to load sign and frame materials from the player's inventory into a sorting wand
 * held in the chosen hand. The server then reports the added and stored totals to the player.
 */
package com.zalvelor.simplesorter.network;

import com.zalvelor.simplesorter.item.WandLabelSupplies;
import com.zalvelor.simplesorter.registry.ModItems;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;

public record WandSuppliesPayload(int handIndex) {
    public void write(FriendlyByteBuf buf) {
        buf.m_130130_(handIndex);
    }

    public static WandSuppliesPayload read(FriendlyByteBuf buf) {
        return new WandSuppliesPayload(buf.m_130242_());
    }

    public void handle(ServerPlayer player) {
        // A handIndex of 1 selects the off hand. Every other value, including unexpected input,
        // falls back to the main hand.
        ItemStack wand = player.m_21120_(handIndex == 1 ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND);
        // Nothing happens unless that hand holds a SORTING_WAND.
        if (wand.m_41619_() || wand.m_41720_() != ModItems.SORTING_WAND.get()) {
            return;
        }
        int added = WandLabelSupplies.addFromInventory(player, wand);
        player.m_5661_(Component.m_237113_("Simple Sorter: loaded " + added + " sign/frame materials ("
                + WandLabelSupplies.stored(wand, 1) + " signs, " + WandLabelSupplies.stored(wand, 2) + " frames)."), true);
    }
}
