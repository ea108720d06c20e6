/*
 * Stand-in for Minecraft, which no registry serves here: the particle kinds in use.
 */
package net.minecraft.core.particles;

public final class ParticleTypes {
    public static final SimpleParticleType END_ROD = new SimpleParticleType();
    public static final SimpleParticleType HAPPY_VILLAGER = new SimpleParticleType();
    public static final ParticleType<ItemParticleOption> ITEM = new ParticleType<>();

    private ParticleTypes() {
    }
}
