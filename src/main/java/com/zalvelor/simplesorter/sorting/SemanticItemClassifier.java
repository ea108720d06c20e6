/*
 * Turns an item id, its category data and its tags into a SemanticItemProfile with group, family,
 * material, form and purpose. classify runs a fixed sequence of steps. Locked and user-rule items
 * return early. Otherwise a functional family found in id tokens or tag paths can replace a broad
 * group, and common-namespace tags can promote construction or unknown items to metals. Tag shapes
 * allowed for the group are then collected, and the id's own shape fills form and material
 * wherever tags leave them open. Every deciding step appends to the evidence list, and all lookup
 * tables are immutable statics.
 */
package com.zalvelor.simplesorter.sorting;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Small canonical classifier for common modded material names and common tags.
 * Unknown identifiers remain whole-item semantic leaves instead of guessing.
 */
public final class SemanticItemClassifier {
    /**
     * Maps plural, prefixed and processed spellings to one canonical form, so "ores",
     * "crushed_ore" and "raw" all become "ore"; the list is built by forms().
     */
    private static final List<Form> FORMS = forms(Map.ofEntries(
            Map.entry("raw_materials", "ore"), Map.entry("raw_material", "ore"), Map.entry("raw_ores", "ore"),
            Map.entry("raw_ore", "ore"), Map.entry("ore_pieces", "ore"), Map.entry("ore_piece", "ore"),
            Map.entry("crushed_ore", "ore"), Map.entry("washed_ore", "ore"), Map.entry("purified_ore", "ore"),
            Map.entry("ores", "ore"), Map.entry("ore", "ore"), Map.entry("raw", "ore"),
            Map.entry("ingots", "ingot"), Map.entry("ingot", "ingot"), Map.entry("double_ingot", "ingot"),
            Map.entry("nuggets", "nugget"), Map.entry("nugget", "nugget"),
            Map.entry("tiny_dusts", "dust"), Map.entry("tiny_dust", "dust"), Map.entry("small_dusts", "dust"),
            Map.entry("small_dust", "dust"), Map.entry("impure_dust", "dust"), Map.entry("pure_dust", "dust"),
            Map.entry("dusts", "dust"), Map.entry("dust", "dust"), Map.entry("powders", "powder"),
            Map.entry("powder", "powder"), Map.entry("plates", "plate"), Map.entry("plate", "plate"),
            Map.entry("double_sheet", "sheet"), Map.entry("sheets", "sheet"), Map.entry("sheet", "sheet"),
            Map.entry("rods", "rod"), Map.entry("rod", "rod"), Map.entry("wires", "wire"),
            Map.entry("wire", "wire"), Map.entry("gears", "gear"), Map.entry("gear", "gear"),
            Map.entry("gems", "gem"), Map.entry("gem", "gem"),
            Map.entry("storage_blocks", "block"), Map.entry("storage_block", "block"),
            Map.entry("blocks", "block"), Map.entry("block", "block"),
            Map.entry("stripped_log", "log"), Map.entry("logs", "log"), Map.entry("log", "log"),
            Map.entry("planks", "plank"), Map.entry("plank", "plank"), Map.entry("wood", "wood"),
            Map.entry("stairs", "stairs"), Map.entry("slabs", "slab"), Map.entry("slab", "slab"),
            Map.entry("fences", "fence"), Map.entry("fence", "fence"),
            Map.entry("saplings", "sapling"), Map.entry("sapling", "sapling"), Map.entry("seeds", "seed"),
            Map.entry("seed", "seed"), Map.entry("leaves", "leaf"), Map.entry("leaf", "leaf"),
            Map.entry("pickaxe_head", "pickaxe_head"), Map.entry("axe_head", "axe_head"),
            Map.entry("shovel_head", "shovel_head"), Map.entry("hoe_head", "hoe_head"),
            Map.entry("pickaxe", "pickaxe"), Map.entry("axe", "axe"),
            Map.entry("shovel", "shovel"), Map.entry("hoe", "hoe"),
            Map.entry("sword", "sword"), Map.entry("helmet", "helmet"),
            Map.entry("chestplate", "chestplate"), Map.entry("leggings", "leggings"),
            Map.entry("boots", "boots")));

    /**
     * The canonical forms each group accepts; allowed() and inferredGroup() both read these sets.
     */
    private static final Set<String> METAL_FORMS = Set.of("ore", "ingot", "nugget", "dust", "powder",
            "plate", "sheet", "rod", "wire", "gear", "gem", "block");
    private static final Set<String> WOOD_FORMS = Set.of("log", "plank", "wood", "stairs", "slab", "fence");
    private static final Set<String> PLANT_FORMS = Set.of("sapling", "seed", "leaf");
    private static final Set<String> EQUIPMENT_FORMS = Set.of("pickaxe", "axe", "shovel", "hoe", "sword",
            "helmet", "chestplate", "leggings", "boots", "pickaxe_head", "axe_head", "shovel_head", "hoe_head");
    /**
     * Legacy families that group() always places in metals_minerals, whatever group was declared.
     */
    private static final Set<String> MATERIAL_FAMILIES = Set.of("mineral_resources", "finished_metals", "gems",
            "machine_parts", "materials");
    /**
     * Leftovers that name no material. material() returns "" for them, so
     * "forge:ores/in_ground_stone" gives form ore with no material.
     */
    private static final Set<String> NO_MATERIAL = Set.of("", "tiny", "small", "pure", "impure", "normal",
            "poor", "rich", "raw", "stripped", "double", "wooden", "metal", "all", "any",
            "in_ground", "in_ground_stone", "in_ground_deepslate");
    /**
     * parseTag returns null for any other namespace, so mod-specific tags never contribute a
     * shape.
     */
    private static final Set<String> COMMON_TAG_NAMESPACES = Set.of("forge", "c", "minecraft");

    private SemanticItemClassifier() {
    }

    public record Input(
            String itemId,
            String category,
            String categoryGroup,
            String legacyFamily,
            boolean moveAllowed,
            boolean userRule,
            String categoryReason,
            Collection<String> tags) {
        /**
         * Takes an immutable snapshot of the tags; List.copyOf throws NullPointerException for a
         * null collection or a null element.
         */
        public Input {
            tags = List.copyOf(tags);
        }
    }

    public static SemanticItemProfile classify(Input input) {
        String id = normalize(input.itemId);
        String path = path(id);
        String category = normalize(input.category);
        String family = normalize(input.legacyFamily);
        // An empty family becomes "misc", which group() maps to "unknown".
        if (family.isEmpty()) {
            family = "misc";
        }
        String group = group(family, input.categoryGroup);
        List<String> evidence = new ArrayList<>();
        // String concatenation turns a null reason into "category:null" rather than failing.
        evidence.add("category:" + input.categoryReason);
        // Returns with moveAllowed false, so affinity() scores this profile 0 against everything.
        if (!input.moveAllowed || "locked".equals(family)) {
            return new SemanticItemProfile(id, category, "locked", "locked", "", "", "locked", false,
                    SemanticItemProfile.Confidence.EXPLICIT, evidence);
        }
        // A user rule wins over every inference: the group becomes "custom/" plus the declared
        // group, or the category when none is declared, and material and form stay empty.
        if (input.userRule) {
            String userGroup = normalize(input.categoryGroup);
            if (userGroup.isEmpty()) {
                userGroup = category;
            }
            return new SemanticItemProfile(id, category, family, "custom/" + userGroup, "", "",
                    "custom/" + category, true, SemanticItemProfile.Confidence.EXPLICIT, evidence);
        }
        // The override applies only to broad groups. An id that PathTokenMatcher matches to
        // "bucket" while its family is finished_metals gets family "containers" and group
        // "containers".
        String functional = functionalFamily(path, input.tags);
        if (!functional.isEmpty()
                && (group.equals("unknown") || group.equals("construction")
                        || group.equals("wood") || group.equals("metals_minerals")
                        || group.equals("resources"))) {
            family = functional;
            // Declared group is passed empty so group() relies on the family alone.
            group = group(family, "");
            evidence.add("functional-form:" + functional);
        }

        Shape byId = parseId(path);
        // Tags are visited in sorted order, so the first qualifying tag alphabetically decides.
        // "c:storage_blocks/copper" qualifies and sets family "materials", because inferredFamily
        // has no case for block; a block tag outside "storage_blocks/" never promotes.
        if ((group.equals("construction") || group.equals("unknown"))) {
            for (String tag : new TreeSet<>(input.tags)) {
                Shape strong = parseTag(tag);
                if (strong != null && !strong.material.isEmpty()
                        && (METAL_FORMS.contains(strong.form)
                        && (!strong.form.equals("block") || path(tag).startsWith("storage_blocks/")))) {
                    group = "metals_minerals";
                    family = inferredFamily(strong.form);
                    break;
                }
            }
        }

        Set<String> materials = new TreeSet<>();
        Set<String> tagForms = new TreeSet<>();
        // Only tags whose form the current group allows are kept, and "unknown" allows every form.
        // Each kept tag is recorded as evidence.
        for (String tag : new TreeSet<>(input.tags)) {
            Shape shape = parseTag(tag);
            if (shape == null || !allowed(group, shape.form)) {
                continue;
            }
            tagForms.add(shape.form);
            if (!shape.material.isEmpty()) {
                materials.add(shape.material);
            }
            evidence.add("tag:" + tag);
        }

        String form = "";
        String material = "";
        // Starting confidence; the later steps may raise it.
        SemanticItemProfile.Confidence confidence = group.equals("unknown")
                ? SemanticItemProfile.Confidence.UNKNOWN : SemanticItemProfile.Confidence.CATEGORY;
        // Exactly one tag form in an unknown group picks the group. "block" is skipped because it
        // fits both metals and wood or construction.
        if (group.equals("unknown") && tagForms.size() == 1) {
            String only = tagForms.iterator().next();
            if (!only.equals("block")) {
                group = inferredGroup(only);
                if (!group.equals("unknown")) {
                    family = inferredFamily(only);
                }
            }
        }
        // Id-derived form and material are used only when the group accepts that form; unknown
        // items fall through to the convention check below.
        if (byId != null && allowed(group, byId.form) && !group.equals("unknown")) {
            form = byId.form;
            material = byId.material;
            confidence = SemanticItemProfile.Confidence.REGISTRY_PATTERN;
            evidence.add("registry-form:" + form);
        }
        // Tags outrank the id. An id form of ingot with tag forms {plate} ends as plate, and two
        // tag forms that exclude the id form leave the form empty.
        if (!tagForms.isEmpty() && !group.equals("unknown")) {
            if (!tagForms.contains(form)) {
                form = tagForms.size() == 1 ? tagForms.iterator().next() : "";
            }
            if (materials.size() == 1) {
                material = materials.iterator().next();
            } else if (materials.size() > 1) {
                material = "";
                evidence.add("ambiguous-material:" + String.join(",", materials));
            }
            if (materials.isEmpty() && byId != null && !byId.material.isEmpty()) {
                // Only the item id names a material, so the item-id confidence is kept.
            } else {
                confidence = SemanticItemProfile.Confidence.TAG;
            }
        }
        // Fallback for untagged unknown items whose id follows a material convention.
        // "mymod:tin_ingot" with family misc becomes metals_minerals, finished_metals, tin, ingot.
        if (group.equals("unknown") && byId != null
                && Set.of("ore", "ingot", "nugget", "dust", "plate", "sheet", "gem").contains(byId.form)
                && !byId.material.isEmpty()) {
            group = "metals_minerals";
            family = inferredFamily(byId.form);
            form = byId.form;
            material = byId.material;
            confidence = SemanticItemProfile.Confidence.REGISTRY_PATTERN;
            evidence.add("registry-material-convention:" + form);
        }
        // Unknown items keep no form or material, so hierarchy() groups them by namespace instead.
        if (group.equals("unknown")) {
            form = "";
            material = "";
        }
        if (form.isEmpty() && !material.isEmpty()) {
            evidence.add("material-without-unambiguous-form");
        }
        return new SemanticItemProfile(id, category, family, group, material, form,
                purpose(family, form), true, confidence, evidence);
    }

    /**
     * Maps a family to its group. Unlisted families fall back to the declared group, or to the
     * family name itself when the declared group is empty or "misc": family "dyes" with no
     * declared group yields "dyes".
     */
    private static String group(String family, String declared) {
        if (MATERIAL_FAMILIES.contains(family)) return "metals_minerals";
        return switch (family) {
            case "wood", "sticks" -> "wood";
            case "stones", "building_blocks" -> "construction";
            case "ceramic_clay", "ceramic_vessels", "binding_mortar" -> "ceramics";
            case "botanical" -> "plants";
            case "food" -> "food";
            case "mob_drops" -> "animal_resources";
            case "fibers" -> "textiles";
            case "containers" -> "containers";
            case "lighting" -> "lighting";
            case "soil" -> "soil";
            case "tools", "weapons", "armor", "ammunition", "tool_heads", "accessories" -> "equipment";
            case "fuel", "ignition" -> "fuel";
            case "bottles", "water_containers", "potions" -> "liquids";
            case "crafting_powders", "salts", "adhesives" -> "crafting";
            case "explosives" -> "explosives";
            // These families serve as their own group.
            case "books", "smithing_templates", "currency", "magic", "spawn_eggs" -> family;
            case "misc", "" -> "unknown";
            default -> normalize(declared).isEmpty() || normalize(declared).equals("misc")
                    ? family : normalize(declared);
        };
    }

    private static boolean token(String path, String... tokens) {
        for (String token : tokens) {
            if (PathTokenMatcher.matches(path, token)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks the id path first, in fixed priority, because each check returns on its first match.
     * An id matching both a lighting token and a mob-drop token is lighting. Tag paths are
     * consulted only when no id token matches, and only for plural forms.
     */
    private static String functionalFamily(String path, Collection<String> tags) {
        if (token(path, "bucket", "buckets", "canteen", "waterskin")) return "containers";
        if (token(path, "lamp", "lamps", "lantern", "lanterns")) return "lighting";
        if (token(path, "handstone", "handstones", "grindstone", "quern")) return "tools";
        if (token(path, "fiber", "fibers", "fibre", "fibres", "yarn", "thread")) return "fibers";
        if (token(path, "blubber", "tallow", "hide", "leather", "feather")) return "mob_drops";
        if (token(path, "humus", "compost", "topsoil", "farmland")) return "soil";
        if (token(path, "plant", "plants", "sapling", "saplings", "seed", "seeds",
                "shrub", "bush", "flower", "flowers")) return "botanical";
        for (String tag : new TreeSet<>(tags)) {
            String t = path(tag);
            if (token(t, "fibers", "fibres", "yarns")) return "fibers";
            if (token(t, "buckets", "canteens")) return "containers";
            if (token(t, "lamps", "lanterns")) return "lighting";
            if (token(t, "saplings", "seeds", "flowers", "plants")) return "botanical";
        }
        return "";
    }

    /**
     * Every canonical value in FORMS falls into one of these sets, so "unknown" comes back only
     * for an empty or unlisted form.
     */
    private static String inferredGroup(String form) {
        if (METAL_FORMS.contains(form)) return "metals_minerals";
        if (WOOD_FORMS.contains(form)) return "wood";
        if (PLANT_FORMS.contains(form)) return "plants";
        if (EQUIPMENT_FORMS.contains(form)) return "equipment";
        return "unknown";
    }

    /**
     * The default also covers "block", which therefore lands in the "materials" family.
     */
    private static String inferredFamily(String form) {
        return switch (form) {
            case "ore", "dust", "powder" -> "mineral_resources";
            case "ingot", "nugget", "plate", "sheet" -> "finished_metals";
            case "rod", "wire", "gear" -> "machine_parts";
            case "gem" -> "gems";
            case "log", "plank", "wood", "stairs", "slab", "fence" -> "wood";
            case "seed", "sapling", "leaf" -> "botanical";
            case "pickaxe", "axe", "shovel", "hoe" -> "tools";
            case "pickaxe_head", "axe_head", "shovel_head", "hoe_head" -> "tool_heads";
            case "sword" -> "weapons";
            case "helmet", "chestplate", "leggings", "boots" -> "armor";
            default -> "materials";
        };
    }

    /**
     * Families without a case keep their own name as purpose, such as "food" giving "food".
     */
    private static String purpose(String family, String form) {
        return switch (family) {
            case "mineral_resources" -> "processing";
            case "finished_metals", "machine_parts", "materials", "gems" -> "crafting_material";
            case "wood", "stones", "building_blocks" -> "building";
            case "tools", "tool_heads" -> "tool";
            case "weapons", "ammunition", "armor" -> "combat";
            case "botanical" -> "cultivation";
            default -> family;
        };
    }

    /**
     * Groups with no form set, such as food or liquids, accept no form, so their tags and ids
     * never set a form.
     */
    private static boolean allowed(String group, String form) {
        return switch (group) {
            case "metals_minerals" -> METAL_FORMS.contains(form);
            case "wood", "construction" -> WOOD_FORMS.contains(form) || form.equals("block");
            case "plants" -> PLANT_FORMS.contains(form);
            case "equipment" -> EQUIPMENT_FORMS.contains(form);
            case "unknown" -> true;
            default -> false;
        };
    }

    /**
     * Tries two layouts. A head segment equal to an alias gives the form, with the tail as
     * material: "forge:ingots/iron" gives ingot and iron, while "forge:ores/iron/deep" gives ore
     * with no material. A slash-free path ending in "_alias" must carry a material:
     * "c:iron_ingots" gives ingot and iron.
     */
    private static Shape parseTag(String id) {
        int colon = id.indexOf(':');
        if (colon < 0 || !COMMON_TAG_NAMESPACES.contains(id.substring(0, colon))) {
            return null;
        }
        String p = path(id);
        int slash = p.indexOf('/');
        String head = slash < 0 ? p : p.substring(0, slash);
        String tail = slash < 0 ? "" : p.substring(slash + 1);
        for (Form form : FORMS) {
            if (head.equals(form.alias)) {
                String material = tail.contains("/") ? "" : material(tail);
                return new Shape(form.canonical, material);
            }
        }
        // A nested path whose head is not a known alias carries no shape.
        if (slash >= 0) {
            return null;
        }
        for (Form form : FORMS) {
            if (p.endsWith("_" + form.alias)) {
                String m = material(p.substring(0, p.length() - form.alias.length() - 1));
                if (!m.isEmpty()) return new Shape(form.canonical, m);
            }
        }
        return null;
    }

    /**
     * After the "metal/" or "wood/" prefix is stripped, each alias, longest first, is tried as the
     * exact path, a "alias/" or "alias_" prefix, or a "_alias" or "/alias" suffix, and the first
     * hit returns even when its material is empty. "raw_iron" matches the "raw_" prefix and gives
     * ore and iron, while "iron_block" gives block and iron.
     */
    private static Shape parseId(String path) {
        String p = path;
        if (p.startsWith("metal/")) p = p.substring(6);
        if (p.startsWith("wood/")) p = p.substring(5);
        for (Form f : FORMS) {
            if (p.equals(f.alias)) return new Shape(f.canonical, "");
            if (p.startsWith(f.alias + "/")) return new Shape(f.canonical, material(p.substring(f.alias.length() + 1)));
            if (p.startsWith(f.alias + "_")) return new Shape(f.canonical, material(p.substring(f.alias.length() + 1)));
            if (p.endsWith("_" + f.alias))
                return new Shape(f.canonical, material(p.substring(0, p.length() - f.alias.length() - 1)));
            if (p.endsWith("/" + f.alias))
                return new Shape(f.canonical, material(p.substring(0, p.length() - f.alias.length() - 1)));
        }
        return null;
    }

    /**
     * Prefixes are stripped in list order, each at most once, so "rich_copper" becomes "copper".
     * The result must be lowercase snake_case with single underscores and no slash, or it is
     * dropped.
     */
    private static String material(String value) {
        String p = normalize(value);
        for (String prefix : List.of("poor_", "normal_", "rich_", "tiny_", "small_", "pure_",
                "impure_", "stripped_", "double_")) {
            if (p.startsWith(prefix)) p = p.substring(prefix.length());
        }
        return NO_MATERIAL.contains(p) || p.contains("/") || !p.matches("[a-z0-9]+(?:_[a-z0-9]+)*")
                ? "" : p;
    }

    private static String normalize(String s) {
        // Null becomes "" and hyphens become underscores, so "Iron-Ingot" and "iron_ingot" compare
        // equal.
        return s == null ? "" : s.trim().toLowerCase(Locale.ROOT).replace('-', '_');
    }

    /**
     * With no colon, indexOf returns -1 and the whole string is kept as the path.
     */
    private static String path(String s) { return s.substring(s.indexOf(':') + 1); }

    /**
     * Longest aliases come first so that suffix and prefix matching prefer the specific alias.
     * With "ingot" tried first, "iron_double_ingot" would give material "iron_double"; with
     * "double_ingot" first, it gives "iron". Equal lengths are ordered alphabetically for a stable
     * result.
     */
    private static List<Form> forms(Map<String, String> map) {
        return map.entrySet().stream()
                .map(e -> new Form(e.getKey(), e.getValue()))
                .sorted(Comparator.comparingInt((Form f) -> f.alias.length()).reversed()
                        .thenComparing(Form::alias))
                .toList();
    }

    private record Form(String alias, String canonical) {}

    /**
     * An empty material means none was found; it is never null.
     */
    private record Shape(String form, String material) {}
}
