/*
 * Stand-in for Minecraft, which no registry serves here: the vanilla items that the mod names,
 * those that its recipes use, and a few that the example and the tests sort, with their stack
 * sizes, durability, food and block kinds.
 */
package net.minecraft.world.item;

import java.util.function.Function;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.food.FoodProperties;

public final class Items {
    public static final Item ELYTRA = register("elytra", Item::new, new Item.Properties().durability(432));
    public static final Item SHIELD = register("shield", Item::new, new Item.Properties().durability(336));
    public static final Item POTION = register("potion", Item::new, new Item.Properties().stacksTo(1));
    public static final Item SPLASH_POTION = register("splash_potion", Item::new, new Item.Properties().stacksTo(1));
    public static final Item LINGERING_POTION = register("lingering_potion", Item::new, new Item.Properties().stacksTo(1));
    public static final Item BOOK = register("book", Item::new, new Item.Properties());
    public static final Item WRITABLE_BOOK = register("writable_book", Item::new, new Item.Properties().stacksTo(1));
    public static final Item WRITTEN_BOOK = register("written_book", Item::new, new Item.Properties().stacksTo(16));
    public static final Item ENCHANTED_BOOK = register("enchanted_book", Item::new, new Item.Properties().stacksTo(1));
    public static final Item KNOWLEDGE_BOOK = register("knowledge_book", Item::new, new Item.Properties().stacksTo(1));
    public static final Item COAL = register("coal", Item::new, new Item.Properties());
    public static final Item CHARCOAL = register("charcoal", Item::new, new Item.Properties());
    public static final Item STICK = register("stick", Item::new, new Item.Properties());
    public static final Item IRON_INGOT = register("iron_ingot", Item::new, new Item.Properties());
    public static final Item ENDER_PEARL = register("ender_pearl", Item::new, new Item.Properties().stacksTo(16));
    public static final Item IRON_PICKAXE = register("iron_pickaxe", Item::new, new Item.Properties().durability(250));
    public static final Item DIAMOND_SWORD = register("diamond_sword", Item::new, new Item.Properties().durability(1561));
    public static final Item BREAD = register("bread", Item::new, new Item.Properties().food(new FoodProperties(5, 6.0F)));
    public static final Item APPLE = register("apple", Item::new, new Item.Properties().food(new FoodProperties(4, 2.4F)));
    /**
     * Block items here carry no block, whereas Minecraft's BlockItem is built with the block it
     * places.
     */
    public static final Item COBBLESTONE = register("cobblestone", BlockItem::new, new Item.Properties());
    public static final Item OAK_LOG = register("oak_log", BlockItem::new, new Item.Properties());

    private Items() {
    }

    /** Loading this class registers the items; the item registry calls it before anything else. */
    public static void bootstrap() {
    }

    private static Item register(String path, Function<Item.Properties, Item> factory, Item.Properties properties) {
        ResourceKey<Item> key = ResourceKey.create(Registries.ITEM, Identifier.fromNamespaceAndPath("minecraft", path));
        return Registry.register(BuiltInRegistries.ITEM, key, factory.apply(properties.setId(key)));
    }
}
