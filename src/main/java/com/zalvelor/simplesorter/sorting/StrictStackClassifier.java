/*
 * Turns an item stack into a semantic profile by resolving its sort category, computing a legacy
 * storage family and passing both, together with the item id and tag ids, to
 * SemanticItemClassifier. The family methods are shortcuts that return only the profile's legacy
 * family. A family that would otherwise be "misc" or "building_blocks" is promoted to
 * "mineral_resources" when the stack carries any of the ore-piece or raw-material tags below.
 */
package com.zalvelor.simplesorter.sorting;

import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.alchemy.PotionUtils;
import net.minecraft.world.item.alchemy.Potions;

public final class StrictStackClassifier {
    /**
     * Ore-piece and raw-material tags under several namespaces are all checked, so either naming
     * convention triggers the mineral promotion.
     */
    private static final TagKey<Item> TFC_ORE_PIECES = tag("tfc", "ore_pieces");
    private static final TagKey<Item> FORGE_ORE_PIECES = tag("forge", "ore_pieces");
    private static final TagKey<Item> C_ORE_PIECES = tag("c", "ore_pieces");
    private static final TagKey<Item> FORGE_RAW_MATERIALS = tag("forge", "raw_materials");
    private static final TagKey<Item> C_RAW_MATERIALS = tag("c", "raw_materials");

    private StrictStackClassifier() {}

    private static TagKey<Item> tag(String namespace, String path) {
        return TagKey.m_203882_(Registries.f_256913_, new ResourceLocation(namespace, path));
    }

    public static SemanticItemProfile profile(ItemStack stack) {
        // Null or empty stacks get a fixed air profile with "misc" for the category, group and
        // family, so no registry or category lookup runs on them.
        if (stack == null || stack.m_41619_()) {
            return SemanticItemClassifier.classify(new SemanticItemClassifier.Input(
                    "minecraft:air", "misc", "misc", "misc", false, false, "empty", List.of()));
        }
        // The category comes from ItemCategoryResolver's detailed result, and its reason is
        // carried into the profile.
        return profile(stack, ItemCategoryResolver.resolveDetailed(stack));
    }

    public static SemanticItemProfile profile(ItemStack stack, CategoryResolution resolution) {
        SortCategory category = resolution.category();
        String id = BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_()).toString();
        // A user-defined category that allows moving replaces the legacy family.
        String legacy = legacyFamily(stack, category);
        // Applied after legacyFamily, so for a user category that allows moving the family becomes
        // the category id itself.
        if (category.userDefined() && category.moveAllowed()) legacy = category.id();
        // The last input is the stack's tag ids as strings, which the classifier receives as a
        // list.
        return SemanticItemClassifier.classify(new SemanticItemClassifier.Input(
                id,
                category.id(),
                category.group(),
                legacy,
                category.moveAllowed(),
                category.userDefined(),
                resolution.reason(),
                stack.m_204131_().map(t -> t.f_203868_().toString()).toList()));
    }

    /**
     * Empty stacks return "misc" directly instead of building the air profile.
     */
    public static String family(ItemStack stack) {
        if (stack == null || stack.m_41619_()) return "misc";
        return profile(stack).legacyFamily();
    }

    public static String family(ItemStack stack, SortCategory category) {
        if (stack == null || stack.m_41619_()) return "misc";
        // Wraps the given category with a fixed reason text, so category resolution is skipped.
        return profile(stack, new CategoryResolution(category, "supplied category")).legacyFamily();
    }

    private static String legacyFamily(ItemStack stack, SortCategory category) {
        String id = BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_()).toString();
        // Only a vanilla potion holding the water potion counts, so that StrictStorageFamily can
        // file it under water containers.
        boolean waterPotion = id.equals("minecraft:potion")
                && PotionUtils.m_43579_(stack) == Potions.f_43599_;
        String family = StrictStorageFamily.of(id, category.id(), waterPotion);
        // The tag promotion only overrides the two weakest outcomes; a stack already filed under a
        // more specific family keeps it.
        if ((family.equals("misc") || family.equals("building_blocks"))
                && (stack.m_204117_(TFC_ORE_PIECES) || stack.m_204117_(FORGE_ORE_PIECES)
                || stack.m_204117_(C_ORE_PIECES) || stack.m_204117_(FORGE_RAW_MATERIALS)
                || stack.m_204117_(C_RAW_MATERIALS))) {
            return "mineral_resources";
        }
        return family;
    }
}
