/*
 * Registers one creative-mode tab in the "simplesorter" namespace through a deferred register; the
 * tab lists the sorting wand and uses it as its icon. The tab exists only after register attaches
 * the register to an event bus.
 */
package com.zalvelor.simplesorter.registry;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Единственная вкладка творческого режима Simple Sorter.
 */
public final class ModCreativeTabs {
    public static final DeferredRegister<CreativeModeTab> CREATIVE_TABS =
            DeferredRegister.create(Registries.CREATIVE_MODE_TAB, "simplesorter");

    /**
     * The builder supplier runs when the registry event fires, so the wand is read lazily; the
     * icon supplier builds a new stack on each call.
     */
    public static final DeferredHolder<CreativeModeTab, CreativeModeTab> SIMPLE_SORTER_TAB =
            CREATIVE_TABS.register("simple_sorter_tab", () -> CreativeModeTab.builder()
                    .title(Component.translatable("itemGroup.simplesorter"))
                    .icon(() -> new ItemStack(ModItems.SORTING_WAND))
                    .displayItems((parameters, output) -> output.accept(ModItems.SORTING_WAND))
                    .build());

    private ModCreativeTabs() {
    }

    public static void register(IEventBus eventBus) {
        // Without this call the tab is never registered and SIMPLE_SORTER_TAB stays unbound.
        CREATIVE_TABS.register(eventBus);
    }
}
