/*
 * Stand-in for JEI, which no registry serves here: what a plugin may add while JEI registers
 * recipes.
 */
package mezz.jei.api.registration;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

public interface IRecipeRegistration {
    void addItemStackInfo(ItemStack stack, Component... lines);
}
