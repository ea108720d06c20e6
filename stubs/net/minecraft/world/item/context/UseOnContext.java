/*
 * Stand-in for Minecraft, which no registry serves here: a use of the held item on a block.
 */
package net.minecraft.world.item.context;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public final class UseOnContext {
    private final Player player;
    private final InteractionHand hand;

    public UseOnContext(Player player, InteractionHand hand) {
        this.player = player;
        this.hand = hand;
    }

    public Player getPlayer() {
        return player;
    }

    public InteractionHand getHand() {
        return hand;
    }

    public ItemStack getItemInHand() {
        return player.getItemInHand(hand);
    }

    public Level getLevel() {
        return player.level();
    }
}
