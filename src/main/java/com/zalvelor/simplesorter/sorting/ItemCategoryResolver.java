/*
 * Assigns an item stack to a sort category and a short text reason by walking the registry's
 * categories in order and stopping at the first one whose rules match. Within each category the
 * checks run in this order: exact item id, tag, class hint, id substring, then namespace. Any hit
 * ends the whole search, so a category earlier in the list wins over a later one even if the later
 * one would match by a stronger rule. Empty stacks, and stacks that no rule matches, go to the
 * registry's misc category.
 */
package com.zalvelor.simplesorter.sorting;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public final class ItemCategoryResolver {
	private ItemCategoryResolver() {
	}

	/**
	 * Use this when only the category is needed; the reason text is dropped.
	 */
	public static SortCategory resolve(ItemStack stack) {
		return resolveDetailed(stack).category();
	}

	public static CategoryResolution resolveDetailed(ItemStack stack) {
		if (stack.isEmpty()) {
			return new CategoryResolution(SortCategoryRegistry.misc(), "empty stack");
		}

		Item item = stack.getItem();
		Identifier itemId = BuiltInRegistries.ITEM.getKey(item);
		// Namespace and path are trimmed and lowercased here because SortCategory stores its
		// tokens in the same form when it is built.
		String namespace = SortCategory.normalizeToken(itemId.getNamespace());
		String path = SortCategory.normalizeToken(itemId.getPath());

		// Iteration order sets precedence. For example, if the first category has token "ingot"
		// and the second has a tag containing iron_ingot, then iron_ingot resolves to the first
		// category.
		for (SortCategory category : SortCategoryRegistry.categories()) {
			for (Identifier exact : category.itemIds()) {
				if (exact.equals(itemId)) {
					return new CategoryResolution(category, "exact item " + itemId);
				}
			}

			for (TagKey<Item> tag : category.tags()) {
				if (stack.is(tag)) {
					return new CategoryResolution(category, "tag " + tag.location());
				}
			}

			for (ClassHint hint : category.classHints()) {
				if (matchesClassHint(stack, item, path, hint)) {
					return new CategoryResolution(category, "class hint " + hint.name().toLowerCase(java.util.Locale.ROOT));
				}
			}

			// This is a substring test on the path only, so the token "log" matches both "oak_log"
			// and "stripped_birch_log".
			for (String token : category.idContains()) {
				if (!token.isBlank() && path.contains(token)) {
					return new CategoryResolution(category, "id contains " + token);
				}
			}

			// This is an exact equality test, unlike idContains, so a partial namespace never
			// matches.
			for (String categoryNamespace : category.namespaces()) {
				if (!categoryNamespace.isBlank() && namespace.equals(categoryNamespace)) {
					return new CategoryResolution(category, "namespace " + namespace);
				}
			}
		}

		return new CategoryResolution(SortCategoryRegistry.misc(), "fallback misc");
	}

	/**
	 * The switch expression is exhaustive over the hints. Path hints rely on naming suffixes, so
	 * items from other namespaces that follow the same naming scheme also match. The other hints
	 * test item identity, a data component or the item's class.
	 */
	private static boolean matchesClassHint(ItemStack stack, Item item, String path, ClassHint hint) {
		return switch (hint) {
			// The elytra's path has no armor suffix and does not contain "armor", so it is matched
			// by identity instead.
			case ARMOR -> isArmorPath(path) || item == Items.ELYTRA;
			case WEAPON -> isWeaponPath(path);
			case TOOL -> isToolPath(path) || item == Items.SHIELD;
			// This tests the stack's food component rather than the item type, so it follows
			// whatever components this particular stack carries.
			case FOOD -> stack.get(DataComponents.FOOD) != null;
			case BLOCK -> item instanceof BlockItem;
			case POTION -> item == Items.POTION || item == Items.SPLASH_POTION || item == Items.LINGERING_POTION;
			case BOOK -> item == Items.BOOK || item == Items.WRITABLE_BOOK || item == Items.WRITTEN_BOOK
				|| item == Items.ENCHANTED_BOOK || item == Items.KNOWLEDGE_BOOK;
		};
	}

	/**
	 * The final contains check catches paths like "wolf_armor" that none of the suffixes cover.
	 */
	private static boolean isArmorPath(String path) {
		return path.endsWith("_helmet")
			|| path.endsWith("_chestplate")
			|| path.endsWith("_leggings")
			|| path.endsWith("_boots")
			|| path.endsWith("_horse_armor")
			|| path.contains("armor");
	}

	private static boolean isWeaponPath(String path) {
		return path.equals("bow")
			|| path.equals("crossbow")
			|| path.equals("trident")
			|| path.equals("mace")
			|| path.endsWith("_sword")
			|| path.endsWith("_dagger")
			|| path.endsWith("_spear");
	}

	private static boolean isToolPath(String path) {
		return path.equals("shears")
			|| path.equals("fishing_rod")
			|| path.equals("carrot_on_a_stick")
			|| path.equals("warped_fungus_on_a_stick")
			|| path.equals("flint_and_steel")
			|| path.equals("brush")
			|| path.equals("shield")
			|| path.endsWith("_pickaxe")
			|| path.endsWith("_axe")
			|| path.endsWith("_shovel")
			|| path.endsWith("_hoe")
			|| path.endsWith("_hammer")
			|| path.endsWith("_saw")
			|| path.endsWith("_wrench");
	}
}
