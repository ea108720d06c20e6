/*
 * Stand-in for Minecraft, which no registry serves here: a level's side, its game time, its item
 * entities and the particles added to it, which the host can read.
 */
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.world.entity.item.ItemEntity;

public class Level {
    private final boolean clientSide;
    private final List<Particle> particles = new ArrayList<>();
    private final List<ItemEntity> entities = new ArrayList<>();
    private long gameTime;

    public Level(boolean clientSide) {
        this.clientSide = clientSide;
    }

    public boolean isClientSide() {
        return clientSide;
    }

    public long getGameTime() {
        return gameTime;
    }

    public void addParticle(ParticleOptions options, double x, double y, double z, double xSpeed, double ySpeed, double zSpeed) {
        particles.add(new Particle(options, x, y, z, 1));
    }

    public boolean addFreshEntity(ItemEntity entity) {
        return entities.add(entity);
    }

    /** Host side: one game tick passes. */
    public void tick() {
        gameTime++;
    }

    /** Host side. */
    public List<Particle> particles() {
        return particles;
    }

    /** Host side. */
    public List<ItemEntity> entities() {
        return entities;
    }

    /** Host side: one particle added or sent, with how many it stands for. */
    public record Particle(ParticleOptions options, double x, double y, double z, int count) {
    }
}
