/*
 * Summarises a container's contents as per-category scores, a total score and a count of occupied
 * slots. Lookups pass the id through SortCategory.normalizeId. primaryCategoryId picks the
 * highest-scoring entry, and confidence divides that entry's score by the total.
 */
package com.zalvelor.simplesorter.sorting;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

public final class ChestProfile {
    private final Map<String, Integer> scores;
    private final int totalScore;
    private final int occupiedSlots;

    public ChestProfile(Map<String, Integer> scores, int totalScore, int occupiedSlots) {
        // Copies the map, so later changes to the caller's map have no effect; Map.copyOf rejects
        // null keys or values.
        this.scores = Map.copyOf(scores);
        this.totalScore = totalScore;
        this.occupiedSlots = occupiedSlots;
    }

    public static ChestProfile empty() {
        return new ChestProfile(Map.of(), 0, 0);
    }

    /**
     * The id is normalized here but the keys are stored as given, so lookups hit only if callers
     * store normalized ids.
     */
    public int scoreFor(String categoryId) {
        return scores.getOrDefault(SortCategory.normalizeId(categoryId), 0);
    }

    public int totalScore() {
        return totalScore;
    }

    public int occupiedSlots() {
        return occupiedSlots;
    }

    public boolean isEmpty() {
        return occupiedSlots == 0 || totalScore <= 0;
    }

    /**
     * When several categories share the top score, which one wins depends on the copied map's
     * unspecified iteration order.
     */
    public Optional<String> primaryCategoryId() {
        if (isEmpty()) {
            return Optional.empty();
        }

        return scores.entrySet()
                .stream()
                .max(Comparator.comparingInt(Map.Entry::getValue))
                .map(Map.Entry::getKey);
    }

    /**
     * For example, scores {a: 6, b: 2} with totalScore 10 give 6 / 10 = 0.6.
     */
    public double confidence() {
        if (totalScore <= 0) {
            return 0.0D;
        }
        return primaryCategoryId()
                .map(category -> (double) scoreFor(category) / totalScore)
                .orElse(0.0D);
    }

    /**
     * Returns a mutable copy, so callers can edit it without touching this profile.
     */
    public Map<String, Integer> copyScores() {
        return new HashMap<>(scores);
    }
}
