/*
 * Stand-in for Minecraft, which no registry serves here: a creative tab, and what its listing is
 * built into.
 */
package net.minecraft.world.item;

public final class CreativeModeTab {
    private CreativeModeTab() {
    }

    @FunctionalInterface
    public interface Output {
        void accept(Item item);
    }
}
