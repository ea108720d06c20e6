/*
 * Stand-in for Minecraft, which no registry serves here: a kind of particle.
 */
package net.minecraft.core.particles;

public class ParticleType<T extends ParticleOptions> {
}
