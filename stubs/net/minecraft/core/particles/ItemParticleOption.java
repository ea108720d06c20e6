/*
 * Stand-in for Minecraft, which no registry serves here: a particle that shows an item.
 */
package net.minecraft.core.particles;

import net.minecraft.world.item.Item;

public record ItemParticleOption(ParticleType<ItemParticleOption> type, Item item) implements ParticleOptions {
}
