/*
 * Builds, caches and serves the list of sort categories used for sorting items. Built-in
 * definitions go into an id-keyed map first, then JSON files from the config directory replace
 * entries with the same id, and a "misc" entry is added if that key is absent. The result is
 * published as an immutable list sorted by descending priority then id, plus an immutable map for
 * lookup by id. Loading is lazy through double-checked locking on two volatile fields, and reload
 * clears and rebuilds them under the class lock. Two helpers turn strings into item identifiers
 * and item tag keys.
 */
package com.zalvelor.simplesorter.sorting;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.fabricmc.loader.api.FabricLoader;

public final class SortCategoryRegistry {
    /**
     * Id of the catch-all category; ensureLoaded adds a category built from this id when no map
     * key equals it, and misc() falls back to a fresh one.
     */
    public static final String MISC_ID = "misc";

    /**
     * Pretty printing only affects the example file written to disk; reading accepts any JSON
     * layout. Gson maps JSON keys to CategoryJson field names as written.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Volatile, so a thread that sees a non-null value also sees the fully built immutable list.
     * It is assigned before cachedById, so a reader may briefly find the list set and the map
     * still null; byId then waits in ensureLoaded.
     */
    private static volatile List<SortCategory> cachedCategories;
    private static volatile Map<String, SortCategory> cachedById;

    private SortCategoryRegistry() {}

    /**
     * The field is read once and loaded again while it is null, since a reload may clear it
     * between the load and the read.
     */
    public static List<SortCategory> categories() {
        List<SortCategory> categories;
        while ((categories = cachedCategories) == null) {
            ensureLoaded();
        }
        return categories;
    }

    /**
     * The argument goes through SortCategory.normalizeId before lookup, since keys are the ids the
     * categories report themselves. The loop follows the same reasoning as categories().
     */
    public static Optional<SortCategory> byId(String id) {
        Map<String, SortCategory> byId;
        while ((byId = cachedById) == null) {
            ensureLoaded();
        }
        return Optional.ofNullable(byId.get(SortCategory.normalizeId(id)));
    }

    public static SortCategory misc() {
        // The fallback is built the same way as in ensureLoaded but is never stored, so it does
        // not appear in categories().
        return byId(MISC_ID).orElseGet(() -> SortCategory.builder(MISC_ID).displayName("Misc").priority(0).build());
    }

    /**
     * Clearing both fields forces the next ensureLoaded to rebuild from scratch. The lock is held
     * from the clearing to the rebuild, so a concurrent reader either keeps the previous list or
     * map it already read or waits in ensureLoaded for the new ones.
     */
    public static void reload() {
        synchronized (SortCategoryRegistry.class) {
            cachedCategories = null;
            cachedById = null;
            ensureLoaded();
        }
    }

    /**
     * The check outside the lock is the fast path once loaded. The second check inside the lock is
     * needed because another thread may have finished loading while this one waited. reload calls
     * this while already holding the same monitor, which Java allows since monitors are reentrant.
     */
    private static void ensureLoaded() {
        if (cachedCategories != null && cachedById != null) {
            return;
        }
        synchronized (SortCategoryRegistry.class) {
            if (cachedCategories != null && cachedById != null) {
                return;
            }
            // Map order only fixes the list before sorting; since keys are unique ids, the sort's
            // id tiebreak leaves no ties, so the final order does not depend on insertion order.
            LinkedHashMap<String, SortCategory> map = new LinkedHashMap<>();
            for (SortCategory category : builtIns()) {
                map.put(category.id(), category);
            }
            // Config categories override built-ins with the same id.
            loadConfigCategories(map);
            if (!map.containsKey(MISC_ID)) {
                SortCategory misc = SortCategory.builder(MISC_ID).displayName("Misc").priority(0).build();
                map.put(misc.id(), misc);
            }
            List<SortCategory> list = new ArrayList<>(map.values());
            // For example, the built-ins come out as locked (10000), accessories (950), magic
            // (900) ... books (770), food (760), redstone (750), so food ranks above redstone
            // although it is added later. Two categories at priority 700, say config "alloys" and
            // built-in "materials", order by id, giving alloys first.
            list.sort(Comparator.comparingInt(SortCategory::priority).reversed().thenComparing(SortCategory::id));
            // Both copies are immutable, so callers cannot change the shared cache.
            cachedCategories = List.copyOf(list);
            cachedById = Map.copyOf(map);
        }
    }

    /**
     * Entries are listed in no particular ranking; only the priority values set the order after
     * sorting. A config file with one of these ids replaces the whole entry rather than merging
     * its lists.
     */
    private static Collection<SortCategory> builtIns() {
        List<SortCategory> categories = new ArrayList<>();
        // Priority 10000 sits far above every other built-in, so this category sorts first unless
        // a config category sets a higher one. It is the only built-in with moveAllowed(false).
        categories.add(SortCategory.builder("locked").displayName("Locked / Do Not Move").group("locked").priority(10_000)
                .moveAllowed(false)
                .tags("simplesorter:do_not_move")
                .idContains("quest_item", "creative_only")
                .build());

        categories.add(SortCategory.builder("accessories").displayName("Accessories").group("equipment").priority(950)
                .tags("simplesorter:accessories", "curios:ring", "curios:rings", "curios:necklace", "curios:necklaces", "curios:charm", "curios:charms", "curios:belt", "curios:belts", "trinkets:ring", "trinkets:necklace", "trinkets:charm")
                .idContains("amulet", "ring", "necklace", "pendant", "charm", "trinket", "bauble", "talisman", "accessory")
                .build());
        categories.add(SortCategory.builder("magic").displayName("Magic").group("magic").priority(900)
                .tags("simplesorter:magic", "c:runes", "c:scrolls", "forge:runes", "forge:scrolls")
                .idContains("rune", "spell", "scroll", "glyph", "focus", "mana", "arcane", "magic", "wand")
                .build());

        categories.add(SortCategory.builder("armor").displayName("Armor").group("equipment").priority(850)
                .classHints(ClassHint.ARMOR)
                .idContains("helmet", "chestplate", "leggings", "boots", "armor")
                .build());
        categories.add(SortCategory.builder("weapons").displayName("Weapons").group("equipment").priority(840)
                .classHints(ClassHint.WEAPON)
                .idContains("sword", "bow", "crossbow", "trident", "dagger", "spear", "mace", "weapon")
                .build());
        categories.add(SortCategory.builder("tools").displayName("Tools").group("equipment").priority(830)
                .classHints(ClassHint.TOOL)
                .idContains("pickaxe", "axe", "shovel", "hoe", "hammer", "wrench", "saw", "knife", "tool")
                .build());

        categories.add(SortCategory.builder("potions").displayName("Potions").group("consumables").priority(790)
                .classHints(ClassHint.POTION)
                .items("minecraft:potion", "minecraft:splash_potion", "minecraft:lingering_potion")
                .idContains("potion", "elixir", "flask")
                .build());
        categories.add(SortCategory.builder("books").displayName("Books").group("utility").priority(770)
                .classHints(ClassHint.BOOK)
                .items("minecraft:book", "minecraft:writable_book", "minecraft:written_book", "minecraft:enchanted_book", "minecraft:knowledge_book")
                .idContains("book", "manual", "guide", "tome")
                .build());
        categories.add(SortCategory.builder("redstone").displayName("Redstone").group("technical").priority(750)
                .tags("simplesorter:redstone", "c:dusts/redstone", "forge:dusts/redstone")
                .items("minecraft:redstone", "minecraft:redstone_block", "minecraft:redstone_torch", "minecraft:repeater", "minecraft:comparator", "minecraft:observer", "minecraft:piston", "minecraft:sticky_piston", "minecraft:dispenser", "minecraft:dropper", "minecraft:hopper", "minecraft:target", "minecraft:lever", "minecraft:tripwire_hook", "minecraft:daylight_detector", "minecraft:note_block")
                .idContains("repeater", "comparator", "observer", "piston", "dispenser", "dropper", "hopper")
                .build());
        categories.add(SortCategory.builder("ores").displayName("Ores").group("resources").priority(720)
                .tags("simplesorter:ores", "c:ores", "forge:ores")
                .idContains("_ore", "ore_", "raw_ore")
                .build());
        categories.add(SortCategory.builder("materials").displayName("Materials").group("resources").priority(700)
                .tags("simplesorter:materials", "c:ingots", "c:nuggets", "c:gems", "c:dusts", "c:raw_materials", "forge:ingots", "forge:nuggets", "forge:gems", "forge:dusts", "forge:raw_materials")
                .items("minecraft:coal", "minecraft:charcoal", "minecraft:diamond", "minecraft:emerald", "minecraft:lapis_lazuli", "minecraft:quartz", "minecraft:amethyst_shard", "minecraft:nether_star", "minecraft:prismarine_shard", "minecraft:prismarine_crystals", "minecraft:echo_shard", "minecraft:glowstone_dust", "minecraft:blaze_powder")
                .idContains("ingot", "nugget", "gem", "dust", "crystal", "shard", "raw_", "powder")
                .build());
        categories.add(SortCategory.builder("components").displayName("Components").group("technical").priority(660)
                .tags("simplesorter:components", "c:plates", "c:gears", "c:rods", "c:wires", "c:circuits", "forge:plates", "forge:gears", "forge:rods", "forge:wires", "forge:circuits")
                .idContains("plate", "gear", "rod", "wire", "circuit", "mechanism", "component", "core", "coil", "motor", "processor")
                .build());

        categories.add(SortCategory.builder("mob_drops").displayName("Mob Drops").group("organic").priority(620)
                .tags("simplesorter:mob_drops", "c:bones", "c:leathers", "c:feathers", "c:strings", "forge:bones", "forge:leather", "forge:feathers", "forge:string")
                .items("minecraft:bone", "minecraft:string", "minecraft:gunpowder", "minecraft:rotten_flesh", "minecraft:ender_pearl", "minecraft:blaze_rod", "minecraft:ghast_tear", "minecraft:slime_ball", "minecraft:phantom_membrane", "minecraft:spider_eye", "minecraft:feather", "minecraft:leather", "minecraft:rabbit_hide", "minecraft:nautilus_shell")
                .idContains("bone", "leather", "hide", "feather", "string", "flesh", "pearl", "tear", "slime", "membrane", "spider_eye")
                .build());
        // Priority 760 places this between books (770) and redstone (750), above mob_drops and
        // materials though it is declared after them.
        categories.add(SortCategory.builder("food").displayName("Food").group("organic").priority(760)
                .classHints(ClassHint.FOOD)
                .tags("simplesorter:food", "c:foods", "forge:foods")
                .idContains("cooked_", "raw_", "bread", "apple", "stew", "soup", "meat", "pie")
                .build());
        categories.add(SortCategory.builder("plants").displayName("Plants").group("organic").priority(540)
                .tags("simplesorter:plants", "c:seeds", "c:crops", "c:saplings", "forge:seeds", "forge:crops", "minecraft:saplings", "minecraft:flowers")
                .items("minecraft:sugar_cane", "minecraft:cactus", "minecraft:bamboo", "minecraft:kelp", "minecraft:vine", "minecraft:lily_pad", "minecraft:nether_wart")
                .idContains("seed", "sapling", "flower", "crop", "leaves", "mushroom", "wart")
                .build());
        categories.add(SortCategory.builder("wood").displayName("Wood").group("building").priority(500)
                .tags("simplesorter:wood", "minecraft:logs", "minecraft:planks")
                .idContains("log", "planks", "wood", "stem", "hyphae", "stripped_")
                .build());
        categories.add(SortCategory.builder("blocks").displayName("Blocks").group("building").priority(430)
                .classHints(ClassHint.BLOCK)
                .idContains("stone", "dirt", "sand", "gravel", "brick", "slab", "stairs", "wall", "block", "glass", "terracotta", "concrete", "deepslate", "cobblestone")
                .build());
        // A config file with id "misc" replaces this entry and may give it another priority, group
        // or move flag.
        categories.add(SortCategory.builder(MISC_ID).displayName("Misc").group("misc").priority(0).build());
        return categories;
    }

    /**
     * All I/O and parse errors are swallowed. If the directory is missing and cannot be created,
     * no config files load at all; an example that cannot be written, or a single bad file, is
     * skipped and the others still load. Files apply in directory-stream order, which is not
     * specified, so two files with the same id override each other unpredictably.
     */
    private static void loadConfigCategories(Map<String, SortCategory> categories) {
        // Resolves to simplesorter/categories under the Fabric config directory.
        Path dir = FabricLoader.getInstance().getConfigDir().resolve("simplesorter").resolve("categories");
        try {
            Files.createDirectories(dir);
            // The example is written only when absent, so edits to it survive restarts; its
            // "_example" prefix makes the loop below skip it.
            writeExampleIfMissing(dir.resolve("_example_amulets.json"));
        } catch (IOException ignored) {
            // The example is optional; without the directory, listing it below fails instead.
        }

        // The glob picks only names ending in .json; other files in the directory are ignored.
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(dir, "*.json")) {
            for (Path path : stream) {
                String fileName = path.getFileName().toString();
                // Example files are reference only and never loaded.
                if (fileName.startsWith("_example")) {
                    continue;
                }
                try (Reader reader = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
                    // For an empty file Gson returns null, which fromJson turns into null, so the
                    // file adds nothing.
                    CategoryJson json = GSON.fromJson(reader, CategoryJson.class);
                    SortCategory category = fromJson(json);
                    if (category != null) {
                        // A later file with the same id replaces an earlier one, and any file
                        // replaces a built-in.
                        categories.put(category.id(), category);
                    }
                } catch (IOException | RuntimeException ignored) {
                    // A runtime error, such as a null list entry or an invalid id, makes a file bad
                    // just as broken JSON does.
                }
            }
        } catch (IOException ignored) {
        }
    }

    /**
     * Fills every field, including the optional lists as empty arrays, so the written file shows
     * each supported key. weight_multiplier is written as 1 from its field initializer.
     */
    private static void writeExampleIfMissing(Path path) throws IOException {
        if (Files.exists(path)) {
            return;
        }
        CategoryJson example = new CategoryJson();
        example.id = "amulets";
        example.display_name = "Amulets";
        example.group = "equipment";
        example.priority = 960;
        example.items = List.of("examplemod:fire_amulet", "examplemod:moon_amulet");
        example.tags = List.of("curios:necklace", "curios:charm", "simplesorter:amulets");
        example.id_contains = List.of("amulet", "talisman", "pendant");
        example.class_hints = List.of();
        example.namespaces = List.of();
        example.move_allowed = true;
        try (Writer writer = Files.newBufferedWriter(path, StandardCharsets.UTF_8)) {
            GSON.toJson(example, writer);
        }
    }

    /**
     * Returns null for a missing, null or blank id, which the caller treats as "skip this file". A
     * missing priority stays 0, so such a category ties with misc and the id breaks the tie.
     */
    private static SortCategory fromJson(CategoryJson json) {
        if (json == null || json.id == null || json.id.isBlank()) {
            return null;
        }
        SortCategory.Builder builder = SortCategory.builder(json.id)
                .displayName(json.display_name)
                .group(json.group)
                .priority(json.priority)
                .weightMultiplier(json.weight_multiplier <= 0 ? 1 : json.weight_multiplier)
                .moveAllowed(json.move_allowed == null || json.move_allowed);
        // Each list entry goes to the builder one at a time; missing lists add nothing through
        // safeList.
        safeList(json.items).forEach(builder::item);
        safeList(json.tags).forEach(builder::tag);
        safeList(json.id_contains).forEach(token -> builder.idContains(token));
        safeList(json.namespaces).forEach(namespace -> builder.namespaces(namespace));
        // Hints match ClassHint names case-insensitively after trimming, so " armor " resolves to
        // ARMOR. Unknown names are dropped one by one without rejecting the category. A null entry
        // throws NullPointerException here, which skips the whole file.
        for (String rawHint : safeList(json.class_hints)) {
            try {
                builder.classHints(ClassHint.valueOf(rawHint.trim().toUpperCase(Locale.ROOT)));
            } catch (IllegalArgumentException ignored) {
            }
        }
        return builder.build();
    }

    /**
     * Turns an absent JSON array into an empty list so callers can iterate without null checks.
     */
    private static List<String> safeList(List<String> list) {
        return list == null ? List.of() : list;
    }

    /**
     * Splits at the first colon: "c:dusts/redstone" gives namespace c and path dusts/redstone.
     * Text without a colon takes the minecraft namespace, so "bone" gives minecraft:bone. Null or
     * blank input gives minecraft:air.
     */
    public static Identifier parseLocation(String raw) {
        String value = raw == null ? "" : raw.trim();
        if (value.isBlank()) {
            return Identifier.fromNamespaceAndPath("minecraft", "air");
        }
        int separator = value.indexOf(':');
        if (separator < 0) {
            return Identifier.fromNamespaceAndPath("minecraft", value);
        }
        String namespace = value.substring(0, separator);
        String path = value.substring(separator + 1);
        return Identifier.fromNamespaceAndPath(namespace, path);
    }

    public static TagKey<Item> itemTag(String raw) {
        // The tag lives in the item registry, so "forge:ores" names the item tag forge:ores; blank
        // input yields a tag named minecraft:air.
        return TagKey.create(Registries.ITEM, parseLocation(raw));
    }

    /**
     * Gson fills these fields by reflection, with field names matching JSON keys exactly, so keys
     * like display_name use underscores. Keys absent from a file keep the initializer values:
     * weight_multiplier 1 and move_allowed true.
     */
    private static final class CategoryJson {
        String id;
        String display_name;
        String group;
        int priority;
        int weight_multiplier = 1;
        /**
         * Boxed so an explicit JSON null can be told apart from false; fromJson treats null as
         * true.
         */
        Boolean move_allowed = true;
        List<String> items;
        List<String> tags;
        List<String> id_contains;
        List<String> namespaces;
        List<String> class_hints;
    }
}
