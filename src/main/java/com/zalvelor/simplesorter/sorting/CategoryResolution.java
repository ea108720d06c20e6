package com.zalvelor.simplesorter.sorting;

/**
 * Pairs a SortCategory with a reason string as one result value.
 */
public record CategoryResolution(SortCategory category, String reason) { }
