/*
 * The wand's settings as stored on the stack: radius steps, mode fallbacks and which stored mode
 * key wins.
 */
package com.zalvelor.simplesorter;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.zalvelor.simplesorter.registry.ModItems;
import com.zalvelor.simplesorter.settings.SortingMode;
import com.zalvelor.simplesorter.settings.SortingWandSettings;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

import org.junit.jupiter.api.Test;

class SettingsRulesTest {
    private static int radius(int value) {
        return SortingWandSettings.defaults().withRadius(value).radius();
    }

    /**
     * Stores the tag as the stack's custom data, which is where readFrom looks for the settings.
     */
    private static SortingWandSettings read(CompoundTag tag) {
        ItemStack wand = new ItemStack(ModItems.SORTING_WAND);
        wand.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
        return SortingWandSettings.readFrom(wand);
    }

    /**
     * The steps seen here are 8, 12, 16, 24 and 32. 10 is a tie between 8 and 12, and 28 a tie
     * between 24 and 32; each tie goes to the smaller step. Values beyond either end go to that
     * end.
     */
    @Test
    void radiusSnapsToTheNearestStepWithTiesToTheSmaller() {
        assertEquals(8, radius(10));
        assertEquals(24, radius(28));
        assertEquals(16, radius(17));
        assertEquals(8, radius(-40));
        assertEquals(32, radius(500));
    }

    @Test
    void radiusSteppingWrapsBothWays() {
        // Stepping down from 8 wraps to 32, and stepping up from 32 wraps to 8. 10 is snapped to 8
        // before stepping, so the next step gives 12.
        assertEquals(32, SortingWandSettings.defaults().withRadius(8).previousRadius().radius());
        assertEquals(8, SortingWandSettings.defaults().withRadius(32).nextRadius().radius());
        assertEquals(12, SortingWandSettings.defaults().withRadius(10).nextRadius().radius());
    }

    @Test
    void unknownModeIndexOrIdFallsBackAndTheIndexWinsOverTheId() {
        CompoundTag both = new CompoundTag();
        // With both keys present the index decides, so index 2 gives Compact Stacks over the
        // stored player_deposit id.
        both.putInt("sort_mode_index", 2);
        both.putString("sort_mode", "player_deposit");
        assertEquals(SortingMode.COMPACT_STACKS, read(both).mode());

        CompoundTag idOnly = new CompoundTag();
        idOnly.putString("sort_mode", "player_deposit");
        assertEquals(SortingMode.PLAYER_DEPOSIT, read(idOnly).mode());

        CompoundTag unknownIndex = new CompoundTag();
        unknownIndex.putInt("sort_mode_index", 9);
        // Index 9 has no mode and falls back to Match Existing. byId matches case-sensitively, so
        // Player_Deposit falls back too.
        assertEquals(SortingMode.MATCH_EXISTING, read(unknownIndex).mode());
        assertEquals(SortingMode.MATCH_EXISTING, SortingMode.byId("Player_Deposit"));
    }

    @Test
    void missingKeysGiveTheDefaultsAndAStoredRadiusIsSnapped() {
        CompoundTag tag = new CompoundTag();
        // 20 is a tie between 16 and 24 and snaps to 16. The unset keys take their defaults: Match
        // Existing, with highlights and trails on.
        tag.putInt("sort_radius", 20);
        tag.putBoolean("show_radius", false);

        assertEquals(new SortingWandSettings(SortingMode.MATCH_EXISTING, 16, false, true, true), read(tag));
        assertEquals(SortingWandSettings.defaults(), SortingWandSettings.readFrom(new ItemStack(ModItems.SORTING_WAND)));
    }
}
