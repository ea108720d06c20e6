package com.zalvelor.simplesorter.config;

/**
 * Единые технические лимиты Simple Sorter.
 */
public final class SorterSettings {
    /**
     * Максимальный радиус сортировки вокруг игрока, в блоках.
     */
    public static final int SORT_RADIUS_BLOCKS = 16;

    /**
     * Число частиц в кольце, показывающем радиус сортировки.
     */
    public static final int RADIUS_RING_PARTICLES = 96;

    /**
     * Максимальное число следов частиц для перенесённых предметов.
     */
    public static final int MAX_MOVE_PARTICLE_TRACES = 64;

    /**
     * Сколько контейнеров подсветить за одно применение палочки.
     */
    public static final int MAX_HIGHLIGHTED_CONTAINERS = 96;

    /**
     * Holder of constants only; the private constructor keeps it from being instantiated.
     */
    private SorterSettings() {
    }
}
