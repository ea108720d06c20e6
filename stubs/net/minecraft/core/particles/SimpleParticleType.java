/*
 * Stand-in for Minecraft, which no registry serves here: a particle kind that needs no options.
 */
package net.minecraft.core.particles;

public final class SimpleParticleType extends ParticleType<SimpleParticleType> implements ParticleOptions {
}
