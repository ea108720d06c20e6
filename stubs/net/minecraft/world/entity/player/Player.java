/*
 * Stand-in for Minecraft, which no registry serves here: a player on one side, with a position,
 * an inventory, abilities, item cooldowns on the level's clock, the sneaking that the host sets
 * and the overlay messages that it was sent.
 */
package net.minecraft.world.entity.player;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemCooldowns;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class Player {
    public int tickCount;

    private final Level level;
    /**
     * The position is fixed when the player is made in this stub, whereas a Minecraft player
     * moves.
     */
    private final double x;
    private final double y;
    private final double z;
    private final Inventory inventory = new Inventory();
    private final Abilities abilities = new Abilities();
    private final ItemCooldowns cooldowns;
    private final List<Component> overlayMessages = new ArrayList<>();
    private boolean shiftKeyDown;

    public Player(Level level, double x, double y, double z) {
        this.level = level;
        this.x = x;
        this.y = y;
        this.z = z;
        this.cooldowns = new ItemCooldowns(level::getGameTime);
    }

    public Level level() {
        return level;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    public BlockPos blockPosition() {
        return new BlockPos((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z));
    }

    public Inventory getInventory() {
        return inventory;
    }

    public Abilities getAbilities() {
        return abilities;
    }

    public ItemCooldowns getCooldowns() {
        return cooldowns;
    }

    public ItemStack getMainHandItem() {
        return inventory.getItem(inventory.selected);
    }

    public ItemStack getOffhandItem() {
        return inventory.getItem(Inventory.OFFHAND_SLOT);
    }

    public ItemStack getItemInHand(InteractionHand hand) {
        return hand == InteractionHand.OFF_HAND ? getOffhandItem() : getMainHandItem();
    }

    public boolean isShiftKeyDown() {
        return shiftKeyDown;
    }

    /** Host side. */
    public void setShiftKeyDown(boolean shiftKeyDown) {
        this.shiftKeyDown = shiftKeyDown;
    }

    public void sendOverlayMessage(Component message) {
        overlayMessages.add(message);
    }

    /** Host side. */
    public List<Component> overlayMessages() {
        return overlayMessages;
    }
}
