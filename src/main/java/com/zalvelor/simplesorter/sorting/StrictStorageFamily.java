/*
 * Maps an item id and its category id to a strict storage family by running an ordered list of
 * rules in which the first match wins. Name rules test tokens of the id's path through
 * PathTokenMatcher, and several rules also accept a category id. When no rule matches, a final
 * switch turns the category into a family. It also defines when two families are compatible and
 * when a family counts as unknown.
 */
package com.zalvelor.simplesorter.sorting;

import java.util.Locale;

public final class StrictStorageFamily {
    private StrictStorageFamily() {
    }

    public static String of(String itemId, String authoritativeCategory, boolean waterPotion) {
        // Everything is lowercased with the root locale, so both the rules and the returned family
        // names are locale-independent; a null id becomes the empty string.
        String id = itemId == null ? "" : itemId.toLowerCase(Locale.ROOT);
        // The path is everything after the first colon: "tfc:rock/loose/granite" gives
        // "rock/loose/granite", and an id with no colon gives indexOf −1, so the whole id is used.
        String path = id.substring(Math.max(-1, id.indexOf(':')) + 1);
        // A null or blank category is treated as "misc", which the final switch passes through as
        // the family.
        String category = authoritativeCategory == null || authoritativeCategory.isBlank() ? "misc"
                : authoritativeCategory.toLowerCase(Locale.ROOT);
        // "locked" overrides every name rule, so a locked category always gives the "locked"
        // family.
        if ("locked".equals(category)) return "locked";
        // Rule order decides conflicts: an item whose category is "fuel" but whose path contains
        // "coin" becomes "fuel", because this rule runs before the currency rule.
        if (id.equals("minecraft:coal") || id.equals("minecraft:charcoal")
                || id.equals("minecraft:coal_block") || "fuel".equals(category)) return "fuel";
        if (id.equals("minecraft:arrow") || id.equals("minecraft:spectral_arrow")
                || id.equals("minecraft:tipped_arrow") || "ammunition".equals(category)
                || matches(path, "arrow")) return "ammunition";
        if ("spawn_eggs".equals(category) || matches(path, "spawn_egg")
                || matches(path, "spawn_eggs")) return "spawn_eggs";
        if ("currency".equals(category) || matches(path, "coin") || matches(path, "coins")) return "currency";
        if ("explosives".equals(category) || matches(path, "dynamite")) return "explosives";
        if ("ignition".equals(category) || matches(path, "firestarter")
                || matches(path, "fire_starter") || matches(path, "lighter")
                || matches(path, "matches")) return "ignition";
        if (matches(path, "fruit_leaf") || matches(path, "fruit_leaves") || matches(path, "straw")) return "botanical";
        // This runs before the bottles rule, so a water bottle files as "water_containers" rather
        // than "bottles".
        if (waterPotion || id.equals("minecraft:water_bucket") || id.equals("minecraft:water_bottle")
                || matches(path, "water_bottle") || matches(path, "water_bucket")
                || matches(path, "water_flask")) return "water_containers";
        if (id.equals("minecraft:stick") || matches(path, "stick") || matches(path, "twig")
                || matches(path, "twigs") || matches(path, "wooden_rod")) return "sticks";
        if (matches(path, "pickaxe_head") || matches(path, "axe_head")
                || matches(path, "shovel_head") || matches(path, "hoe_head")
                || matches(path, "tool_head") || matches(path, "tool_heads")
                || path.contains("head/pickaxe") || path.contains("head/axe")
                || path.contains("head/shovel")) return "tool_heads";
        if (matches(path, "smithing_template") || matches(path, "smithing_templates")
                || matches(path, "smithing_blueprint") || matches(path, "blueprint"))
            return "smithing_templates";
        // Loose rocks are matched by path prefix as well as by tokens, both at the start of the
        // path and after a leading directory.
        if (path.startsWith("rock/loose/") || path.contains("/rock/loose/")
                || matches(path, "loose_rock") || matches(path, "loose_stone")
                || matches(path, "pebble") || matches(path, "pebbles")) return "stones";
        // Checked before the clay and powder rules, so a path token "salt" always wins over them.
        if (matches(path, "salt") || "salts".equals(category)) return "salts";
        if (matches(path, "flux") || matches(path, "lime_flux")
                || matches(path, "limestone_flux")) return "crafting_powders";
        // Mortar counts as a binder, but a mortar and pestle does not.
        if (matches(path, "mortar") && !matches(path, "mortar_and_pestle")
                && !matches(path, "mortar_pestle")) return "binding_mortar";
        // Clay by name or by the "clays" category becomes "ceramic_clay".
        if (matches(path, "clay") || matches(path, "kaolin") || matches(path, "kaolinite")
                || "clays".equals(category)) return "ceramic_clay";
        if (matches(path, "bone_meal") || matches(path, "bonemeal") || matches(path, "gunpowder")
                || matches(path, "blaze_powder") || matches(path, "sugar") || matches(path, "cocoa")
                || matches(path, "ash") || matches(path, "wood_ash") || matches(path, "charcoal_powder")
                || matches(path, "redstone") || matches(path, "dye")) return "crafting_powders";
        // Ore grade prefixes are honoured only for these namespaces: "tfc:rich_hematite" becomes
        // "mineral_resources", while the same path under another namespace falls through to later
        // rules.
        if ((id.startsWith("tfc:") || id.startsWith("tfg:") || id.startsWith("terrafirmagreg:")
                || id.startsWith("gtceu:"))
                && (path.startsWith("poor_") || path.startsWith("normal_")
                || path.startsWith("rich_") || path.startsWith("small_ore_")))
            return "mineral_resources";
        // The && binds tighter than the || chain, so the "materials" category only counts when the
        // path also has one of the raw, ore, dust or powder tokens.
        if (path.startsWith("ore/") || path.contains("/ore/") || path.startsWith("raw_ore/")
                || path.contains("/raw_ore/") || matches(path, "ore") || matches(path, "raw_ore")
                || matches(path, "crushed_ore") || matches(path, "washed_ore")
                || matches(path, "purified_ore") || matches(path, "centrifuged_ore")
                || matches(path, "impure_dust") || matches(path, "pure_dust")
                || matches(path, "tiny_dust") || matches(path, "small_dust")
                || matches(path, "dust") || matches(path, "dusts") || matches(path, "powder")
                || matches(path, "powders") || category.equals("raw_ores")
                || category.equals("ores") || category.equals("tiny_dust")
                || category.equals("small_dust") || category.equals("dusts")
                || category.equals("materials") && (matches(path, "raw") || matches(path, "ore")
                || matches(path, "dust") || matches(path, "powder")))
            return "mineral_resources";
        // Vessel names map to "ceramic_vessels", just as the "vessels" and "molds" categories do
        // in the switch.
        if (matches(path, "vessel") || matches(path, "jar") || matches(path, "ceramic_pot")
                || matches(path, "pottery") || matches(path, "jug") || matches(path, "jugs"))
            return "ceramic_vessels";
        if (matches(path, "glass_bottle") || matches(path, "bottle") || matches(path, "flask"))
            return "bottles";
        if (matches(path, "seed") || matches(path, "seeds") || matches(path, "sapling")
                || matches(path, "bush") || matches(path, "flower") || matches(path, "crop")
                || matches(path, "fruit_leaves")) return "botanical";
        // Building shapes are the last name rule, so any earlier token match beats them; for
        // example, a path token "clay" files as "ceramic_clay" even on a slab.
        if (matches(path, "stairs") || matches(path, "stair") || matches(path, "bricks")
                || matches(path, "brick") || matches(path, "slab") || matches(path, "wall"))
            return "building_blocks";
        // The fallback maps category ids to families; any other category, including "misc",
        // becomes a family of the same name.
        return switch (category) {
            case "sticks" -> "sticks";
            case "tool_heads" -> "tool_heads";
            case "smithing_templates" -> "smithing_templates";
            case "water_containers" -> "water_containers";
            case "vessels" -> "ceramic_vessels";
            case "binders" -> "binding_mortar";
            case "ingots", "nuggets", "plates", "metal_sheets" -> "finished_metals";
            case "rods", "gears", "wires", "components", "redstone" -> "machine_parts";
            case "raw_ores", "ores", "dusts", "tiny_dust", "small_dust" -> "mineral_resources";
            case "gems" -> "gems";
            case "salts" -> "salts";
            case "loose_stones" -> "stones";
            case "adhesives" -> "adhesives";
            case "molds" -> "ceramic_vessels";
            case "tools" -> "tools";
            case "weapons" -> "weapons";
            case "armor" -> "armor";
            case "potions" -> "potions";
            case "books" -> "books";
            case "food" -> "food";
            case "plants", "fruit_tree_parts" -> "botanical";
            case "wood" -> "wood";
            case "blocks" -> "building_blocks";
            case "mob_drops" -> "mob_drops";
            case "magic" -> "magic";
            case "accessories" -> "accessories";
            case "locked" -> "locked";
            default -> category;
        };
    }

    private static boolean matches(String path, String token) {
        return PathTokenMatcher.matches(path, token);
    }

    /**
     * Compatible means equal and non-null, and "locked" is never compatible, not even with itself.
     */
    public static boolean compatible(String incoming, String existing) {
        return incoming != null && incoming.equals(existing) && !"locked".equals(incoming);
    }

    /**
     * Null and "misc" both count as unknown.
     */
    public static boolean isUnknown(String family) {
        return family == null || "misc".equals(family);
    }
}
