/*
 * Stand-in for Minecraft, which no registry serves here: a count of one item, with its damage and
 * data components; two stacks are alike when the item, the damage and the components are equal.
 */
package net.minecraft.world.item;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.component.TooltipDisplay;

public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack(null, 0);

    private final Item item;
    private final Map<DataComponentType<?>, Object> components;
    private int count;
    private int damage;

    public ItemStack(Item item) {
        this(item, 1);
    }

    public ItemStack(Item item, int count) {
        this.item = item;
        this.count = count;
        this.components = item == null ? new HashMap<>() : new HashMap<>(item.components());
    }

    public boolean isEmpty() {
        return item == null || count <= 0;
    }

    public Item getItem() {
        return item;
    }

    public int getCount() {
        return isEmpty() ? 0 : count;
    }

    public void setCount(int count) {
        if (this != EMPTY) {
            this.count = count;
        }
    }

    public void grow(int amount) {
        setCount(count + amount);
    }

    public void shrink(int amount) {
        setCount(count - amount);
    }

    /** Takes up to count items off this stack into a new one. */
    public ItemStack split(int count) {
        int taken = Math.min(count, getCount());
        ItemStack result = copyWithCount(taken);
        shrink(taken);
        return result;
    }

    public ItemStack copy() {
        return copyWithCount(getCount());
    }

    public ItemStack copyWithCount(int count) {
        if (isEmpty() || count <= 0) {
            return EMPTY;
        }
        ItemStack copy = new ItemStack(item, count);
        copy.components.putAll(components);
        copy.damage = damage;
        return copy;
    }

    /**
     * Stack size and durability are read from the item in this stub, so a component set on one
     * stack cannot change them, unlike Minecraft, which reads both from the stack's components.
     */
    public int getMaxStackSize() {
        return isEmpty() ? 64 : item.maxStackSize();
    }

    public int getMaxDamage() {
        return isEmpty() ? 0 : item.maxDamage();
    }

    public boolean isDamageableItem() {
        return getMaxDamage() > 0;
    }

    public int getDamageValue() {
        return damage;
    }

    /**
     * Damage is stored as given in this stub, whereas Minecraft clamps it to between 0 and the
     * maximum damage.
     */
    public void setDamageValue(int damage) {
        this.damage = damage;
    }

    @SuppressWarnings("unchecked")
    public <T> T get(DataComponentType<T> type) {
        return (T) components.get(type);
    }

    public <T> T getOrDefault(DataComponentType<T> type, T fallback) {
        T value = get(type);
        return value == null ? fallback : value;
    }

    @SuppressWarnings("unchecked")
    public <T> T set(DataComponentType<T> type, T value) {
        return (T) components.put(type, value);
    }

    public boolean is(TagKey<Item> tag) {
        return !isEmpty() && BuiltInRegistries.ITEM.isInTag(tag, item);
    }

    public static boolean isSameItemSameComponents(ItemStack a, ItemStack b) {
        return a.item == b.item && a.damage == b.damage && Objects.equals(a.components, b.components);
    }

    /** Host side: the lines shown when the pointer rests on the stack, its name first. */
    public List<Component> getTooltipLines() {
        List<Component> lines = new ArrayList<>();
        lines.add(Component.translatable(item.getDescriptionId()));
        item.appendHoverText(this, Item.TooltipContext.EMPTY, TooltipDisplay.DEFAULT, lines::add, TooltipFlag.NORMAL);
        return lines;
    }

    @Override
    public String toString() {
        return isEmpty() ? "empty" : getCount() + " " + BuiltInRegistries.ITEM.getKey(item);
    }
}
