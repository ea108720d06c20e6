/*
 * Stand-in for the Minecraft client, which no registry serves here: the client's level and
 * player, its gui, font, options and window, joined to a server player in the same process as in
 * single player. The host ticks it and right-clicks with it as the game does: the client's use of
 * the item first, then the server's, after which the server's inventory goes back to the client.
 */
package net.minecraft.client;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;

public final class Minecraft {
    private static final Minecraft INSTANCE = new Minecraft();

    public Level level;
    public Player player;
    public final Gui gui = new Gui();
    public final Font font = new Font();
    public final Options options = new Options();
    private final Window window = new Window(480, 270);
    private Player serverPlayer;

    private Minecraft() {
    }

    public static Minecraft getInstance() {
        return INSTANCE;
    }

    public Window getWindow() {
        return window;
    }

    /** Host side: joins the server as the given player; the client gets its own level and a copy of the player. */
    public void joinSingleplayer(Player serverPlayer) {
        this.serverPlayer = serverPlayer;
        this.level = new Level(true);
        this.player = new Player(level, serverPlayer.getX(), serverPlayer.getY(), serverPlayer.getZ());
        gui.setScreen(null);
        syncFromServer();
    }

    /** Host side: the player that this client plays as on the server. */
    public Player serverPlayer() {
        if (serverPlayer == null) {
            throw new IllegalStateException("Not connected to a server");
        }
        return serverPlayer;
    }

    /** Host side: the server sends the player's inventory back to the client. */
    public void syncFromServer() {
        Inventory from = serverPlayer().getInventory();
        Inventory to = player.getInventory();
        for (int slot = 0; slot < from.getContainerSize(); slot++) {
            to.setItem(slot, from.getItem(slot).copy());
        }
        to.selected = from.selected;
    }

    /** Host side: one client tick. */
    public void tick() {
        if (player != null) {
            player.tickCount++;
        }
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(this);
    }

    /**
     * Host side: a right-click with the item in the hand, in the air or on a block. On a block the
     * item's useOn runs first and use only where it passes. Returns the server's result.
     */
    public InteractionResult rightClick(InteractionHand hand, boolean onBlock) {
        serverPlayer().setShiftKeyDown(player.isShiftKeyDown());
        use(level, player, hand, onBlock);
        InteractionResult result = use(serverPlayer.level(), serverPlayer, hand, onBlock);
        syncFromServer();
        return result;
    }

    private static InteractionResult use(Level level, Player player, InteractionHand hand, boolean onBlock) {
        ItemStack stack = player.getItemInHand(hand);
        if (stack.isEmpty()) {
            return InteractionResult.PASS;
        }
        InteractionResult result = onBlock ? stack.getItem().useOn(new UseOnContext(player, hand)) : InteractionResult.PASS;
        return result == InteractionResult.PASS ? stack.getItem().use(level, player, hand) : result;
    }

    public static final class Window {
        private final int width;
        private final int height;

        Window(int width, int height) {
            this.width = width;
            this.height = height;
        }

        public int getGuiScaledWidth() {
            return width;
        }

        public int getGuiScaledHeight() {
            return height;
        }
    }
}
