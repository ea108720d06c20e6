/*
 * Stand-in for Minecraft, which no registry serves here: the frame's tick progress, handed to HUD
 * layers; the stand-in draws whole ticks only.
 */
package net.minecraft.client;

public interface DeltaTracker {
    DeltaTracker ZERO = new DeltaTracker() {
    };
}
