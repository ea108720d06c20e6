/*
 * Stand-in for Minecraft, which no registry serves here: the key of one kind of data that a stack
 * may carry.
 */
package net.minecraft.core.component;

public final class DataComponentType<T> {
    private final String name;

    public DataComponentType(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
