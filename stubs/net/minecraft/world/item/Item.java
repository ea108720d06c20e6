/*
 * Stand-in for Minecraft, which no registry serves here: an item, with its id, stack size,
 * durability and default components, and the hooks that the game calls.
 */
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;

public class Item {
    private final ResourceKey<Item> id;
    private final int maxStackSize;
    private final int maxDamage;
    private final Map<DataComponentType<?>, Object> components = new HashMap<>();

    public Item(Properties properties) {
        if (properties.id == null) {
            throw new IllegalStateException("Item id not set");
        }
        this.id = properties.id;
        this.maxStackSize = properties.maxStackSize;
        this.maxDamage = properties.maxDamage;
        // Only food goes into the default components here, whereas a Minecraft item also keeps its
        // stack size and durability there.
        if (properties.food != null) {
            components.put(DataComponents.FOOD, properties.food);
        }
    }

    /**
     * Every item passes here, food too, whereas in Minecraft using a food item starts eating it.
     */
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        return InteractionResult.PASS;
    }

    public InteractionResult useOn(UseOnContext context) {
        return InteractionResult.PASS;
    }

    public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay tooltipDisplay,
                                Consumer<Component> lines, TooltipFlag tooltipFlag) {
    }

    public String getDescriptionId() {
        return "item." + id.location().getNamespace() + "." + id.location().getPath();
    }

    int maxStackSize() {
        return maxStackSize;
    }

    int maxDamage() {
        return maxDamage;
    }

    Map<DataComponentType<?>, Object> components() {
        return components;
    }

    public interface TooltipContext {
        TooltipContext EMPTY = new TooltipContext() {
        };
    }

    public static class Properties {
        private ResourceKey<Item> id;
        private int maxStackSize = 64;
        private int maxDamage;
        private FoodProperties food;

        public Properties setId(ResourceKey<Item> id) {
            this.id = id;
            return this;
        }

        public Properties stacksTo(int maxStackSize) {
            this.maxStackSize = maxStackSize;
            return this;
        }

        public Properties durability(int maxDamage) {
            this.maxDamage = maxDamage;
            this.maxStackSize = 1;
            return this;
        }

        public Properties food(FoodProperties food) {
            this.food = food;
            return this;
        }
    }
}
