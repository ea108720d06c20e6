/*
 * Stand-in for Minecraft, which no registry serves here: what a particle is drawn with.
 */
package net.minecraft.core.particles;

public interface ParticleOptions {
}
