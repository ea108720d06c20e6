/*
 * Stand-in for Minecraft, which no registry serves here: what eating an item gives.
 */
package net.minecraft.world.food;

public record FoodProperties(int nutrition, float saturation) {
}
