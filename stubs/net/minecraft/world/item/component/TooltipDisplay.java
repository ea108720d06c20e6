/*
 * Stand-in for Minecraft, which no registry serves here: which tooltip parts a stack hides; the
 * default hides none.
 */
package net.minecraft.world.item.component;

public final class TooltipDisplay {
    public static final TooltipDisplay DEFAULT = new TooltipDisplay();

    private TooltipDisplay() {
    }
}
