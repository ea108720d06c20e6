/*
 * Attaches four translated information lines to the sorting wand so JEI can show them for that
 * item. JEI finds the class through its jei_mod_plugin entrypoint, reads its identifier, then calls
 * registerRecipes.
 */
package com.zalvelor.simplesorter.integration.jei;

import com.zalvelor.simplesorter.registry.ModItems;

import mezz.jei.api.IModPlugin;
import mezz.jei.api.JeiPlugin;
import mezz.jei.api.registration.IRecipeRegistration;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;

@JeiPlugin
public final class SimpleSorterJeiPlugin implements IModPlugin {
	/**
	 * Identifier that JEI uses to tell this plugin apart from others, so it must stay unique.
	 */
	private static final Identifier UID = Identifier.fromNamespaceAndPath("simplesorter", "jei_plugin");

	@Override
	public Identifier getPluginUid() {
		return UID;
	}

	@Override
	public void registerRecipes(IRecipeRegistration registration) {
		// The four translation keys are displayed in the order passed.
		registration.addItemStackInfo(
				new ItemStack(ModItems.SORTING_WAND),
				Component.translatable("jei.simplesorter.sorting_wand.info.1"),
				Component.translatable("jei.simplesorter.sorting_wand.info.2"),
				Component.translatable("jei.simplesorter.sorting_wand.info.3"),
				Component.translatable("jei.simplesorter.sorting_wand.info.4")
		);
	}
}
