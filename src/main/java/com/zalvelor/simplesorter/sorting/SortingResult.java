/*
 * Holds the counters from one sorting run and turns them into a chat message, either as a
 * translatable Component or as a plain English string. Both renderings check the cases in the same
 * order: no containers scanned, then nothing moved, and otherwise the moved summary. The miss
 * count is added only when some stacks found no target.
 */
package com.zalvelor.simplesorter.sorting;

import com.zalvelor.simplesorter.settings.SortingMode;

import net.minecraft.network.chat.Component;

/**
 * All fields are final and set once in the constructor.
 */
public final class SortingResult {
    private final int scannedContainers;
    private final int movedItems;
    private final int movedStacks;
    private final int roleCount;
    private final int noTargetStacks;
    private final int radius;
    private final String modeId;

    /**
     * Six-argument form that records the mode id sort.
     */
    public SortingResult(
            int scannedContainers,
            int movedItems,
            int movedStacks,
            int roleCount,
            int noTargetStacks,
            int radius
    ) {
        this(scannedContainers, movedItems, movedStacks, roleCount, noTargetStacks, radius, "sort");
    }

    public SortingResult(
            int scannedContainers,
            int movedItems,
            int movedStacks,
            int roleCount,
            int noTargetStacks,
            int radius,
            String modeId
    ) {
        this.scannedContainers = scannedContainers;
        this.movedItems = movedItems;
        this.movedStacks = movedStacks;
        this.roleCount = roleCount;
        this.noTargetStacks = noTargetStacks;
        this.radius = radius;
        // A null or blank mode id is replaced with sort, so the mode lookups below never receive
        // null.
        this.modeId = modeId == null || modeId.isBlank() ? "sort" : modeId;
    }

    public int scannedContainers() {
        return scannedContainers;
    }

    public int movedItems() {
        return movedItems;
    }

    /**
     * True when at least one container was in range, even if nothing moved.
     */
    public boolean used() {
        return scannedContainers > 0;
    }

    public Component toPlayerMessageComponent() {
        // The mode name is looked up before the cases, even for the no-containers message that
        // does not use it.
        Component modeName = Component.translatable(SortingMode.byId(modeId).translationKey());

        if (scannedContainers == 0) {
            return Component.translatable("message.simplesorter.no_containers", radius);
        }

        if (movedItems == 0) {
            return Component.translatable(
                    "message.simplesorter.nothing_moved",
                    modeName,
                    scannedContainers,
                    radius
            );
        }

        // The longer variant adds the count of stacks that found no destination as its last
        // argument.
        if (noTargetStacks > 0) {
            return Component.translatable(
                    "message.simplesorter.moved_with_misses",
                    modeName,
                    movedItems,
                    movedStacks,
                    radius,
                    scannedContainers,
                    roleCount,
                    noTargetStacks
            );
        }

        return Component.translatable(
                "message.simplesorter.moved",
                modeName,
                movedItems,
                movedStacks,
                radius,
                scannedContainers,
                roleCount
        );
    }

    public String toPlayerMessage() {
        String modeName = SortingMode.byId(modeId).englishName();
        String area = radius + " block radius";

        if (scannedContainers == 0) {
            return "Simple Sorter: no containers found in " + area + ".";
        }

        if (movedItems == 0) {
            return "Simple Sorter: " + modeName + " scanned " + scannedContainers + " containers in " + area + ", nothing moved.";
        }

        // roleCount is printed under the label changed, and the miss suffix appears only when
        // noTargetStacks is positive.
        return "Simple Sorter: " + modeName + " moved " + movedItems + " items from " + movedStacks + " stacks. "
                + "Radius: " + radius
                + ", containers: " + scannedContainers
                + ", changed: " + roleCount
                + (noTargetStacks > 0 ? ", no target: " + noTargetStacks + " stacks." : ".");
    }
}
