/*
 * Holds a sorting wand's settings as an immutable record kept in an item stack's custom data
 * component. readFrom decodes each key and falls back to defaults() where a key is missing.
 * writeTo merges the values into a copy of the existing custom data and sets it back on the stack.
 * Every with, next and previous method builds a new record and passes it through sanitized.
 * Because of that, results never carry a null mode and their radius is always one of RADIUS_STEPS.
 */
package com.zalvelor.simplesorter.settings;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

public record SortingWandSettings(
        SortingMode mode,
        int radius,
        boolean showRadius,
        boolean showContainerHighlights,
        boolean showTransferParticles
) {
    /**
     * Allowed radii in ascending order; radius cycling walks this array, and snapping picks from
     * it.
     */
    public static final int[] RADIUS_STEPS = {8, 12, 16, 24, 32};

    /**
     * The mode is written under both an id key and an index key, and reading prefers the index.
     */
    private static final String KEY_MODE = "sort_mode";
    private static final String KEY_MODE_INDEX = "sort_mode_index";
    private static final String KEY_RADIUS = "sort_radius";
    private static final String KEY_SHOW_RADIUS = "show_radius";
    private static final String KEY_SHOW_CONTAINER_HIGHLIGHTS = "show_container_highlights";
    private static final String KEY_SHOW_TRANSFER_PARTICLES = "show_transfer_particles";

    public static SortingWandSettings defaults() {
        return new SortingWandSettings(SortingMode.MATCH_EXISTING, 16, true, true, true);
    }

    public static SortingWandSettings readFrom(ItemStack stack) {
        if (stack.isEmpty()) {
            return defaults();
        }

        // copyTag works on a copy, so reading never changes the stack's data.
        CompoundTag tag = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        SortingWandSettings defaults = defaults();

        SortingMode mode = defaults.mode();
        // The id key is consulted only when no index key exists, so a tag holding just sort_mode
        // "compact_stacks" still resolves to COMPACT_STACKS.
        if (tag.contains(KEY_MODE_INDEX)) {
            mode = SortingMode.byIndex(tag.getInt(KEY_MODE_INDEX).orElse(defaults.mode().index()));
        } else if (tag.contains(KEY_MODE)) {
            mode = SortingMode.byId(tag.getString(KEY_MODE).orElse(defaults.mode().id()));
        }

        // Any stored integer is accepted here; the final sanitized() snaps it, so a stored 20
        // becomes 16.
        int radius = tag.getInt(KEY_RADIUS).orElse(defaults.radius());
        boolean showRadius = tag.getBoolean(KEY_SHOW_RADIUS).orElse(defaults.showRadius());
        boolean showContainerHighlights = tag.getBoolean(KEY_SHOW_CONTAINER_HIGHLIGHTS).orElse(defaults.showContainerHighlights());
        boolean showTransferParticles = tag.getBoolean(KEY_SHOW_TRANSFER_PARTICLES).orElse(defaults.showTransferParticles());

        return new SortingWandSettings(mode, radius, showRadius, showContainerHighlights, showTransferParticles).sanitized();
    }

    /**
     * An empty stack is left untouched.
     */
    public void writeTo(ItemStack stack) {
        if (stack.isEmpty()) {
            return;
        }

        SortingWandSettings safe = sanitized();
        // Starting from the existing custom data keeps unrelated keys; the merged tag then
        // replaces the whole component.
        CompoundTag tag = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();

        tag.putString(KEY_MODE, safe.mode().id());
        tag.putInt(KEY_MODE_INDEX, safe.mode().index());
        tag.putInt(KEY_RADIUS, safe.radius());
        tag.putBoolean(KEY_SHOW_RADIUS, safe.showRadius());
        tag.putBoolean(KEY_SHOW_CONTAINER_HIGHLIGHTS, safe.showContainerHighlights());
        tag.putBoolean(KEY_SHOW_TRANSFER_PARTICLES, safe.showTransferParticles());

        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
    }

    public SortingWandSettings withMode(SortingMode newMode) {
        return new SortingWandSettings(newMode, radius, showRadius, showContainerHighlights, showTransferParticles).sanitized();
    }

    public SortingWandSettings nextMode() {
        return withMode(mode.next());
    }

    public SortingWandSettings withRadius(int newRadius) {
        return new SortingWandSettings(mode, newRadius, showRadius, showContainerHighlights, showTransferParticles).sanitized();
    }

    /**
     * Wraps from the first step to the last, so a radius of 8 becomes 32.
     */
    public SortingWandSettings previousRadius() {
        int currentIndex = radiusIndex(radius);
        int previousIndex = currentIndex <= 0 ? RADIUS_STEPS.length - 1 : currentIndex - 1;
        return withRadius(RADIUS_STEPS[previousIndex]);
    }

    public SortingWandSettings nextRadius() {
        int currentIndex = radiusIndex(radius);
        // Wraps from the last step to the first, so 32 becomes 8.
        return withRadius(RADIUS_STEPS[(currentIndex + 1) % RADIUS_STEPS.length]);
    }

    public SortingWandSettings withShowRadius(boolean value) {
        return new SortingWandSettings(mode, radius, value, showContainerHighlights, showTransferParticles).sanitized();
    }

    public SortingWandSettings withShowContainerHighlights(boolean value) {
        return new SortingWandSettings(mode, radius, showRadius, value, showTransferParticles).sanitized();
    }

    public SortingWandSettings withShowTransferParticles(boolean value) {
        return new SortingWandSettings(mode, radius, showRadius, showContainerHighlights, value).sanitized();
    }

    /**
     * Replaces a null mode with MATCH_EXISTING and snaps the radius; the three display flags pass
     * through unchanged.
     */
    public SortingWandSettings sanitized() {
        SortingMode safeMode = mode == null ? SortingMode.MATCH_EXISTING : mode;
        int safeRadius = nearestRadiusStep(radius);
        return new SortingWandSettings(safeMode, safeRadius, showRadius, showContainerHighlights, showTransferParticles);
    }

    /**
     * Snaps the value first, so an off-step radius such as 14 is treated as its nearest step (12,
     * index 1) before moving.
     */
    private static int radiusIndex(int value) {
        int nearest = nearestRadiusStep(value);
        for (int i = 0; i < RADIUS_STEPS.length; i++) {
            if (RADIUS_STEPS[i] == nearest) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Linear scan that keeps a step only when it is strictly closer, so ties go to the smaller
     * step: 10 gives 8 and 20 gives 16.
     */
    private static int nearestRadiusStep(int value) {
        int nearest = RADIUS_STEPS[0];
        int bestDistance = Math.abs(value - nearest);

        for (int step : RADIUS_STEPS) {
            int distance = Math.abs(value - step);
            if (distance < bestDistance) {
                nearest = step;
                bestDistance = distance;
            }
        }

        return nearest;
    }
}
