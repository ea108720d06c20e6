/*
 * The result message after a sort: its four branches, translated, read as SortingResult's own
 * English says them.
 */
package com.zalvelor.simplesorter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalvelor.simplesorter.sorting.SortingResult;

import java.util.List;

import org.junit.jupiter.api.Test;

class ResultMessageTest {
    @Test
    void eachBranchReadsAsThePlainEnglishMessage() {
        // The TestWorld is built only for its side effects, before the translated components are
        // read.
        new TestWorld();
        // The first result, with zero counts and radius 24, takes the no-containers branch. The
        // fourth result's fifth value, 4, is the no-target count its message ends with. The second
        // result also has a nonzero fifth value, yet its message has no no-target part.
        List<SortingResult> results = List.of(
                new SortingResult(0, 0, 0, 0, 0, 24, "smart_categories"),
                new SortingResult(3, 0, 0, 0, 2, 16, "compact_stacks"),
                new SortingResult(4, 70, 3, 2, 0, 8, "player_deposit"),
                new SortingResult(5, 12, 2, 3, 4, 32, "no_such_mode"));

        for (SortingResult result : results) {
            // For every branch, the translated component must read exactly like the plain English
            // string.
            assertEquals(result.toPlayerMessage(), result.toPlayerMessageComponent().getString());
        }
        assertEquals("Simple Sorter: no containers found in 24 block radius.", results.get(0).toPlayerMessage());
        assertFalse(results.get(1).toPlayerMessage().contains("no target"));
        assertTrue(results.get(3).toPlayerMessage().endsWith("no target: 4 stacks."));
    }
}
