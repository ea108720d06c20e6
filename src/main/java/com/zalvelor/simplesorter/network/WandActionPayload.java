/*
 * Carries one combined client request: settings to store on the wand and a separate mode to sort
 * with once. run builds it on the client from a hand, the stored settings and an optional action
 * mode. The codec writes the seven fields as four var-ints and then three booleans. On the server,
 * handle checks the held stack, writes the stored settings back, sorts in the action mode, starts
 * the cooldown and applies wear. The two modes are independent, so a one-off sort in another mode
 * leaves the saved mode unchanged.
 */
package com.zalvelor.simplesorter.network;

import com.zalvelor.simplesorter.item.SortingWandItem;
import com.zalvelor.simplesorter.registry.ModItems;
import com.zalvelor.simplesorter.settings.SortingMode;
import com.zalvelor.simplesorter.settings.SortingWandSettings;
import com.zalvelor.simplesorter.sorting.SortingManager;
import com.zalvelor.simplesorter.sorting.SortingResult;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * Server-bound action: saves the wand settings and immediately runs sorting
 * with the requested action mode in the same handler.
 */
public record WandActionPayload(
        int handIndex,
        int storedModeIndex,
        int actionModeIndex,
        int radius,
        boolean showRadius,
        boolean showContainerHighlights,
        boolean showTransferParticles
) implements CustomPacketPayload {
    public static final Type<WandActionPayload> TYPE = new Type<>(Identifier.fromNamespaceAndPath("simplesorter", "wand_action"));
    public static final StreamCodec<RegistryFriendlyByteBuf, WandActionPayload> STREAM_CODEC = new StreamCodec<>() {
        @Override
        public WandActionPayload decode(RegistryFriendlyByteBuf buffer) {
            // Reads fields in the same order encode writes them; changing one order without the
            // other shifts every later field.
            return new WandActionPayload(buffer.readVarInt(), buffer.readVarInt(), buffer.readVarInt(), buffer.readVarInt(),
                    buffer.readBoolean(), buffer.readBoolean(), buffer.readBoolean());
        }

        @Override
        public void encode(RegistryFriendlyByteBuf buffer, WandActionPayload payload) {
            buffer.writeVarInt(payload.handIndex());
            buffer.writeVarInt(payload.storedModeIndex());
            buffer.writeVarInt(payload.actionModeIndex());
            buffer.writeVarInt(payload.radius());
            buffer.writeBoolean(payload.showRadius());
            buffer.writeBoolean(payload.showContainerHighlights());
            buffer.writeBoolean(payload.showTransferParticles());
        }
    };

    public static WandActionPayload run(InteractionHand hand, SortingWandSettings storedSettings, SortingMode actionMode) {
        // Settings pass through sanitized() before encoding, and the server repeats this step on
        // receipt.
        SortingWandSettings safe = storedSettings.sanitized();
        // A null action mode means sorting with the stored mode.
        SortingMode safeActionMode = actionMode == null ? safe.mode() : actionMode;
        // Off hand is encoded as 1 and main hand as 0.
        return new WandActionPayload(hand == InteractionHand.OFF_HAND ? 1 : 0,
                safe.mode().index(), safeActionMode.index(), safe.radius(), safe.showRadius(),
                safe.showContainerHighlights(), safe.showTransferParticles());
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(WandActionPayload payload, Player player) {
        // Only index 1 selects the off hand; any other value, including out-of-range numbers from
        // the wire, selects the main hand.
        ItemStack stack = payload.handIndex() == 1 ? player.getOffhandItem() : player.getMainHandItem();
        // These checks all return before the stack is touched, so a request during cooldown
        // neither saves the settings nor sorts.
        if (stack.isEmpty() || stack.getItem() != ModItems.SORTING_WAND) return;
        if (!(player.level() instanceof ServerLevel serverLevel)) return;
        if (player.getCooldowns().isOnCooldown(stack)) return;

        // Values from the wire are rebuilt into settings and passed through sanitized() before
        // being written to the stack.
        SortingWandSettings storedSettings = new SortingWandSettings(
                SortingMode.byIndex(payload.storedModeIndex()),
                payload.radius(),
                payload.showRadius(),
                payload.showContainerHighlights(),
                payload.showTransferParticles()
        ).sanitized();
        storedSettings.writeTo(stack);

        // На палке сохраняется режим storedModeIndex; сортировка выполняется в режиме actionModeIndex.
        SortingWandSettings actionSettings = storedSettings.withMode(SortingMode.byIndex(payload.actionModeIndex()));
        SortingResult result = SortingManager.sortAroundPlayer(serverLevel, player, actionSettings);
        // The cooldown and wear mirror the item's own use path, but this handler also shows the
        // sort result as an overlay message.
        player.getCooldowns().addCooldown(stack, SortingWandItem.COOLDOWN_TICKS);
        player.sendOverlayMessage(result.toPlayerMessageComponent());
        if (result.used()) SortingWandItem.consumeUse(stack, player);
    }
}
