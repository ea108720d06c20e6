package com.zalvelor.simplesorter.sorting;

/**
 * Lists seven fixed item kinds, from armor to books, as constants.
 */
public enum ClassHint {
    ARMOR,
    WEAPON,
    TOOL,
    FOOD,
    BLOCK,
    POTION,
    BOOK
}
