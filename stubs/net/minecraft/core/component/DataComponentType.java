/*
 * Stand-in for Minecraft, which no registry serves here: the key of one kind of data that a stack
 * may carry.
 */
package net.minecraft.core.component;

public final class DataComponentType<T> {
}
