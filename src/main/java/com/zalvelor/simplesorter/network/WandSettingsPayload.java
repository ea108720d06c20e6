/*
 * Carries a settings-only request from the client. save builds it from a hand, the settings and a
 * reload flag, and the codec writes its seven fields in a fixed order. On the server, handle
 * writes the settings onto the wand in that hand. When the flag is set, it also reloads the sort
 * category rules and reports that instead of the plain saved message. Unlike the action payload,
 * it does no sorting, ignores the cooldown and causes no wear.
 */
package com.zalvelor.simplesorter.network;

import com.zalvelor.simplesorter.registry.ModItems;
import com.zalvelor.simplesorter.settings.SortingMode;
import com.zalvelor.simplesorter.settings.SortingWandSettings;
import com.zalvelor.simplesorter.sorting.SortCategoryRegistry;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public record WandSettingsPayload(
        int handIndex,
        int modeIndex,
        int radius,
        boolean showRadius,
        boolean showContainerHighlights,
        boolean showTransferParticles,
        boolean reloadRules
) implements CustomPacketPayload {
    public static final Type<WandSettingsPayload> TYPE = new Type<>(Identifier.fromNamespaceAndPath("simplesorter", "wand_settings"));
    public static final StreamCodec<RegistryFriendlyByteBuf, WandSettingsPayload> STREAM_CODEC = new StreamCodec<>() {
        @Override
        public WandSettingsPayload decode(RegistryFriendlyByteBuf buffer) {
            // Field order must match encode exactly, with three var-ints followed by four
            // booleans.
            return new WandSettingsPayload(buffer.readVarInt(), buffer.readVarInt(), buffer.readVarInt(),
                    buffer.readBoolean(), buffer.readBoolean(), buffer.readBoolean(), buffer.readBoolean());
        }

        @Override
        public void encode(RegistryFriendlyByteBuf buffer, WandSettingsPayload payload) {
            buffer.writeVarInt(payload.handIndex());
            buffer.writeVarInt(payload.modeIndex());
            buffer.writeVarInt(payload.radius());
            buffer.writeBoolean(payload.showRadius());
            buffer.writeBoolean(payload.showContainerHighlights());
            buffer.writeBoolean(payload.showTransferParticles());
            buffer.writeBoolean(payload.reloadRules());
        }
    };

    /**
     * Off hand is encoded as 1 and main hand as 0. reloadRules is copied as given because it is
     * not part of the stored settings.
     */
    public static WandSettingsPayload save(InteractionHand hand, SortingWandSettings settings, boolean reloadRules) {
        SortingWandSettings safe = settings.sanitized();
        return new WandSettingsPayload(
                hand == InteractionHand.OFF_HAND ? 1 : 0,
                safe.mode().index(),
                safe.radius(),
                safe.showRadius(),
                safe.showContainerHighlights(),
                safe.showTransferParticles(),
                reloadRules
        );
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(WandSettingsPayload payload, Player player) {
        // Only index 1 selects the off hand; any other value falls back to the main hand.
        ItemStack stack = payload.handIndex() == 1 ? player.getOffhandItem() : player.getMainHandItem();
        // A request for a hand that no longer holds the wand is dropped with no message.
        if (stack.isEmpty() || stack.getItem() != ModItems.SORTING_WAND) return;

        // Values from the wire are sanitized again on the server before being written to the
        // stack.
        SortingWandSettings settings = new SortingWandSettings(
                SortingMode.byIndex(payload.modeIndex()), payload.radius(), payload.showRadius(),
                payload.showContainerHighlights(), payload.showTransferParticles()).sanitized();
        settings.writeTo(stack);

        if (payload.reloadRules()) {
            // The reload runs after the save, so a reload request also stores the submitted
            // settings.
            SortCategoryRegistry.reload();
            player.sendOverlayMessage(Component.translatable("message.simplesorter.rules_reloaded"));
        } else {
            player.sendOverlayMessage(Component.translatable("message.simplesorter.settings_saved"));
        }
    }
}
