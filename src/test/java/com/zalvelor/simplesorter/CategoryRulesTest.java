/*
 * Category rules: JSON files in the config folder, the order in which categories and their
 * matchers are tried, and the do-not-move rule.
 */
package com.zalvelor.simplesorter;

import static com.zalvelor.simplesorter.TestWorld.count;
import static com.zalvelor.simplesorter.TestWorld.stack;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalvelor.simplesorter.settings.SortingMode;
import com.zalvelor.simplesorter.sorting.ItemCategoryResolver;
import com.zalvelor.simplesorter.sorting.SortCategoryRegistry;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.entity.ChestBlockEntity;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * All tests share one rules folder, which is emptied after each test, so a test sees only the
 * built-in categories unless it writes and reloads its own files.
 */
class CategoryRulesTest {
    private static final Path DIR = TestWorld.GAME_DIR.resolve("config/simplesorter/categories");

    /**
     * Creates the folder on first use; Files.writeString replaces any file of the same name.
     */
    private static void write(String file, String json) throws IOException {
        Files.createDirectories(DIR);
        Files.writeString(DIR.resolve(file), json);
    }

    private static String resolve(Item item) {
        return ItemCategoryResolver.resolve(new ItemStack(item)).id();
    }

    /**
     * The reason names the matcher that won, such as "exact item minecraft:bread" or "fallback
     * misc".
     */
    private static String reason(Item item) {
        return ItemCategoryResolver.resolveDetailed(new ItemStack(item)).reason();
    }

    /**
     * Deletes every rule file and reloads. The folder is created first because Files.list throws
     * on a missing folder, and the folder may not exist before any test has written to it.
     */
    @AfterEach
    void removeRules() throws IOException {
        Files.createDirectories(DIR);
        try (Stream<Path> files = Files.list(DIR)) {
            for (Path file : files.toList()) {
                Files.delete(file);
            }
        }
        SortCategoryRegistry.reload();
    }

    @Test
    void configFilesReloadedByTheButtonRouteSmartCategoriesAndKeepDoNotMoveItemsInPlace() throws IOException {
        // Reload Rules picks up the files, and Cancel closes the screen without touching the saved
        // Smart Categories mode. The plain right-click then sorts.
        TestWorld world = new TestWorld(SortingMode.SMART_CATEGORIES, 16);
        write("valuables.json", "{\"id\": \"valuables\", \"priority\": 980, \"items\": [\"minecraft:iron_ingot\", \"minecraft:cobblestone\"]}");
        write("keep.json", "{\"id\": \"keep\", \"priority\": 990, \"items\": [\"minecraft:apple\"], \"move_allowed\": false}");
        // A file that is not JSON and one with a null class hint sit beside the good ones. The
        // sort still follows valuables and keep, so neither bad file stops the rest from loading.
        write("broken.json", "{ not json");
        write("null_hint.json", "{\"id\": \"null_hint\", \"class_hints\": [null]}");
        String example = "{\"id\": \"amulets\", \"priority\": 999, \"id_contains\": [\"apple\"]}";
        // The last assertion checks that this underscore file's text is left exactly as written.
        write("_example_amulets.json", example);
        ChestBlockEntity a = world.chest(1, 64, 0, stack(Items.IRON_INGOT, 10), stack(Items.APPLE, 5), stack(Items.COBBLESTONE, 8));
        ChestBlockEntity b = world.chest(3, 64, 0, stack(Items.IRON_INGOT, 30));
        ChestBlockEntity c = world.chest(0, 64, -5, stack(Items.COBBLESTONE, 20));
        ChestBlockEntity d = world.chest(0, 64, 6, stack(Items.APPLE, 3));

        world.client.player.setShiftKeyDown(true);
        world.rightClick();
        Screen screen = world.client.gui.screen();
        screen.click("Reload Rules");
        screen.click("Cancel");
        world.client.player.setShiftKeyDown(false);
        world.rightClick();

        // Chest b already held iron, so it takes the whole valuables category: 30 + 10 = 40 iron
        // and 8 + 20 = 28 cobblestone, with the 20 emptying c.
        assertEquals(40, count(b, Items.IRON_INGOT));
        assertEquals(28, count(b, Items.COBBLESTONE));
        assertEquals(0, count(c, Items.COBBLESTONE));
        // The keep apples stay in slot 1 of a and in d, neither moved nor shifted forward.
        assertEquals("5 minecraft:apple", a.getItem(1).toString());
        assertEquals(3, count(d, Items.APPLE));
        assertEquals(example, Files.readString(DIR.resolve("_example_amulets.json")));
    }

    /**
     * Cobblestone is an exact item of exact, but it goes to loose, which matches only by
     * namespace, because 5000 beats 4000. Iron ingots match both zeta and alpha at 6000, and alpha
     * wins by id order.
     */
    @Test
    void aHigherPriorityCategoryWinsEvenWithALooserMatchAndEqualPrioritiesGoById() throws IOException {
        write("loose.json", "{\"id\": \"loose\", \"priority\": 5000, \"namespaces\": [\"minecraft\"]}");
        write("exact.json", "{\"id\": \"exact\", \"priority\": 4000, \"items\": [\"minecraft:cobblestone\"]}");
        write("zeta.json", "{\"id\": \"zeta\", \"priority\": 6000, \"id_contains\": [\"ingot\"]}");
        write("alpha.json", "{\"id\": \"alpha\", \"priority\": 6000, \"id_contains\": [\"iron\"]}");
        SortCategoryRegistry.reload();

        assertEquals("loose", resolve(Items.COBBLESTONE));
        assertEquals("alpha", resolve(Items.IRON_INGOT));
    }

    @Test
    void withinACategoryExactIdComesBeforeTagClassHintIdTokenAndNamespace() throws IOException {
        // One category holds every matcher kind, and the reason shows which kind matched first.
        // Apples carry the simplesorter:probe tag, so the tag comes before the apple token, and "
        // Block " is matched as the trimmed, lower-case "block".
        write("probe.json", "{\"id\": \"probe\", \"priority\": 5000, \"items\": [\"minecraft:bread\"], \"tags\": [\"simplesorter:probe\"],"
                + " \"class_hints\": [\" Block \", \"unknown\"], \"id_contains\": [\"ingot\", \"apple\"], \"namespaces\": [\"minecraft\"]}");
        SortCategoryRegistry.reload();

        assertEquals("exact item minecraft:bread", reason(Items.BREAD));
        assertEquals("tag simplesorter:probe", reason(Items.APPLE));
        assertEquals("class hint block", reason(Items.COBBLESTONE));
        assertEquals("id contains ingot", reason(Items.IRON_INGOT));
        assertEquals("namespace minecraft", reason(Items.STICK));
    }

    @Test
    void unmatchedItemsFallBackToMiscAndBlankTokensNeverMatch() throws IOException {
        // Before any rule file exists, a stick falls back to misc.
        assertEquals("fallback misc", reason(Items.STICK));
        // The blank tokens sit at priority 5000, yet the stick stays misc and cobblestone keeps
        // its built-in blocks category.
        write("blank.json", "{\"id\": \"blank\", \"priority\": 5000, \"id_contains\": [\" \"], \"namespaces\": [\"\"]}");
        SortCategoryRegistry.reload();

        assertEquals("misc", resolve(Items.STICK));
        assertEquals("blocks", resolve(Items.COBBLESTONE));
    }

    @Test
    void aConfigCategoryReplacesTheBuiltInOfTheSameIdAndMiscStaysPresent() throws IOException {
        // The config food replaces the built-in one: cobblestone now matches it, and bread, no
        // longer matched, drops to misc. A misc.json with only an id and a display name leaves
        // misc as the fallback under the new name.
        write("food.json", "{\"id\": \"food\", \"priority\": 760, \"id_contains\": [\"cobble\"]}");
        write("misc.json", "{\"id\": \"misc\", \"display_name\": \"Everything Else\"}");
        SortCategoryRegistry.reload();

        assertEquals("food", resolve(Items.COBBLESTONE));
        assertEquals("misc", resolve(Items.BREAD));
        assertEquals("Everything Else", SortCategoryRegistry.misc().displayName());
    }

    @Test
    void doNotMoveItemsStayInPlaceAndAreNeitherMovedNorShiftedForward() {
        TestWorld world = new TestWorld();
        // Slot 0 starts empty, so the cobblestone in slot 2 shifts into it. The pearl, in the
        // built-in locked category, keeps slot 1 and is not moved to b, although b holds pearls.
        ChestBlockEntity a = world.chest(1, 64, 0, null, stack(Items.ENDER_PEARL, 6), stack(Items.COBBLESTONE, 5));
        ChestBlockEntity b = world.chest(3, 64, 0, stack(Items.ENDER_PEARL, 10));

        world.rightClick();

        assertEquals("locked", resolve(Items.ENDER_PEARL));
        assertEquals("5 minecraft:cobblestone", a.getItem(0).toString());
        assertEquals("6 minecraft:ender_pearl", a.getItem(1).toString());
        assertEquals(10, count(b, Items.ENDER_PEARL));
        assertTrue(a.getItem(2).isEmpty());
    }
}
