/*
 * Implements the sorting wand item. A plain right-click on the server runs a sort around the
 * player using the settings stored on the stack. That sort starts a shared cooldown and wears the
 * wand only when the result reports use. A sneaking right-click, in the air or on a block, opens
 * the settings screen on the client instead. The screen is reached by reflection, so this common
 * class never refers to client classes directly. consumeUse is public so the network handlers
 * apply the same wear, and the tooltip reads the same stored settings.
 */
package com.zalvelor.simplesorter.item;

import com.zalvelor.simplesorter.settings.SortingWandSettings;
import com.zalvelor.simplesorter.sorting.SortingManager;
import com.zalvelor.simplesorter.sorting.SortingResult;

import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;

public class SortingWandItem extends Item {
    /** 2.5 секунды — общий кулдаун палки. */
    public static final int COOLDOWN_TICKS = 50;

    public SortingWandItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);

        // On the client a non-sneaking use still returns SUCCESS and does nothing else, leaving
        // the sort to the server branch below.
        if (level.isClientSide()) {
            if (player.isShiftKeyDown()) {
                openSettingsScreenOnClient(stack, hand);
            }
            return InteractionResult.SUCCESS;
        }

        if (level instanceof ServerLevel serverLevel) {
            if (player.isShiftKeyDown()) {
                // Экран настроек открывается на клиенте; сервер только подтверждает действие.
                return InteractionResult.SUCCESS_SERVER;
            }

            // The cooldown check comes before the settings are read, so a use inside the 50-tick
            // window returns FAIL with no sort and no wear.
            if (player.getCooldowns().isOnCooldown(stack)) {
                return InteractionResult.FAIL;
            }

            SortingWandSettings settings = SortingWandSettings.readFrom(stack);
            SortingResult result = SortingManager.sortAroundPlayer(serverLevel, player, settings);

            // The cooldown is set after every sort, whether or not anything moved, while wear
            // depends on result.used().
            player.getCooldowns().addCooldown(stack, COOLDOWN_TICKS);

            // Прочность тратится только при реальном использовании палки.
            if (result.used()) {
                consumeUse(stack, player);
            }

            return InteractionResult.SUCCESS_SERVER;
        }

        // Reached only when the level is neither client-side nor a ServerLevel.
        return InteractionResult.PASS;
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        // getPlayer can be null, and a null player is treated like a non-sneaking one and returns
        // PASS.
        Player player = context.getPlayer();
        ItemStack stack = context.getItemInHand();

        // Shift + ПКМ по блоку открывает настройки на клиенте.
        if (player == null || !player.isShiftKeyDown()) {
            return InteractionResult.PASS;
        }

        if (context.getLevel().isClientSide()) {
            openSettingsScreenOnClient(stack, context.getHand());
        }
        // Returns SUCCESS on both sides, so the sneak click on a block counts as handled without
        // running a sort.
        return InteractionResult.SUCCESS;
    }

    private static void openSettingsScreenOnClient(ItemStack stack, InteractionHand hand) {
        // common-item не должен напрямую линковаться с client-only Minecraft screen classes.
        // На client side вызываем этот класс лениво только когда действительно попали в UI flow.
        try {
            Class<?> openerClass = Class.forName("com.zalvelor.simplesorter.client.ClientScreenOpener");
            openerClass.getMethod("openWandSettings", ItemStack.class, InteractionHand.class).invoke(null, stack, hand);
        } catch (ReflectiveOperationException ignored) {
            // Если класс или метод недоступны, экран просто не открывается.
        }
    }

    /**
     * Creative players (instabuild) and non-damageable stacks take no wear. Otherwise damage rises
     * by one, and the stack shrinks once the new value reaches max damage. For example, with max
     * 64, damage 63 becomes 64, so the stack shrinks by one and a break message is shown instead
     * of storing 64.
     */
    public static void consumeUse(ItemStack stack, Player player) {
        if (player.getAbilities().instabuild || !stack.isDamageableItem()) {
            return;
        }

        int newDamage = stack.getDamageValue() + 1;
        if (newDamage >= stack.getMaxDamage()) {
            stack.shrink(1);
            player.sendOverlayMessage(Component.translatable("message.simplesorter.wand_broke"));
        } else {
            stack.setDamageValue(newDamage);
        }
    }

    /**
     * Maps a toggle to the translated on or off label used in the visuals tooltip line.
     */
    private static Component onOff(boolean value) {
        return Component.translatable(value ? "tooltip.simplesorter.on" : "tooltip.simplesorter.off");
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay tooltipDisplay,
                                Consumer<Component> lines, TooltipFlag tooltipFlag) {
        // Settings are read from the stack each time the tooltip is built, so it reflects the
        // latest saved mode, radius and toggles.
        SortingWandSettings settings = SortingWandSettings.readFrom(stack);

        lines.accept(Component.translatable("tooltip.simplesorter.sorting_wand.1").withStyle(ChatFormatting.GRAY));
        lines.accept(Component.translatable("tooltip.simplesorter.sorting_wand.mode", Component.translatable(settings.mode().translationKey()))
                .withStyle(ChatFormatting.GOLD));
        lines.accept(Component.translatable("tooltip.simplesorter.sorting_wand.radius", settings.radius())
                .withStyle(ChatFormatting.AQUA));
        // The three toggles fill the visuals line in a fixed order: radius display, container
        // highlights, transfer particles.
        lines.accept(Component.translatable("tooltip.simplesorter.sorting_wand.visuals",
                        onOff(settings.showRadius()), onOff(settings.showContainerHighlights()), onOff(settings.showTransferParticles()))
                .withStyle(ChatFormatting.DARK_GRAY));
        lines.accept(Component.translatable("tooltip.simplesorter.sorting_wand.2").withStyle(ChatFormatting.DARK_GRAY));
        lines.accept(Component.translatable("tooltip.simplesorter.sorting_wand.3").withStyle(ChatFormatting.DARK_GRAY));
    }
}
