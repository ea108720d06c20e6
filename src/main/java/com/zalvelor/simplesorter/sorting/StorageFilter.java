/*
 * Decides whether a block state counts as storage the sorter may use, by running checks in a fixed
 * order where the first decisive one wins. Two block tags come first, then the chest, barrel and
 * shulker box block classes, then rules on the namespace and path of the block's registry id. A
 * block that reaches the final rule is accepted only when its path looks like a storage name.
 */
package com.zalvelor.simplesorter.sorting;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.BarrelBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.ShulkerBoxBlock;
import net.minecraft.world.level.block.state.BlockState;

public final class StorageFilter {
    private static final TagKey<Block> ALLOW =
            TagKey.m_203882_(Registries.f_256747_, new ResourceLocation("simplesorter", "sortable_storage"));
    private static final TagKey<Block> DENY =
            TagKey.m_203882_(Registries.f_256747_, new ResourceLocation("simplesorter", "unsortable_storage"));

    private StorageFilter() {
    }

    public static boolean isEligible(BlockState state) {
        // The deny tag is checked before the allow tag, so a block carrying both tags is rejected.
        if (state.m_204336_(DENY)) return false;
        if (state.m_204336_(ALLOW)) return true;
        if (state.m_60734_() instanceof ChestBlock || state.m_60734_() instanceof BarrelBlock
                || state.m_60734_() instanceof ShulkerBoxBlock) return true;

        // Only blocks not already settled by the tags or the class checks reach the registry id
        // lookup.
        ResourceLocation id = BuiltInRegistries.f_256975_.m_7981_(state.m_60734_());
        String ns = id.m_135827_();
        String path = id.m_135815_();

        // Blocks from these namespaces are rejected here, unless a tag or the class check has
        // already accepted them.
        if (ns.equals("gtceu") || ns.equals("gregtech")) return false;
        if (ns.equals("ae2") || ns.equals("appliedenergistics2")) return false;
        if (ns.equals("mekanism") || ns.equals("create") || ns.equals("thermal")) return false;

        // Vanilla blocks pass only by exact names or the shulker box suffix, so any other vanilla
        // block is rejected here.
        if (ns.equals("minecraft")) {
            return path.equals("chest") || path.equals("trapped_chest") || path.equals("barrel")
                    || path.endsWith("shulker_box");
        }

        if (ns.equals("tfc")) {
            return path.contains("/chest/") || path.contains("/crate/") || path.endsWith("_chest")
                    || path.endsWith("_crate");
        }

        // Generic name rule for every other namespace: for example "iron_chest" passes through the
        // "_chest" suffix, while "chest_minecart" matches none of the patterns and is rejected.
        return path.equals("chest")
                || path.endsWith("_chest") || path.contains("/chest/")
                || path.endsWith("_crate") || path.contains("/crate/")
                || path.endsWith("_drawer") || path.endsWith("_cabinet")
                || path.endsWith("_storage_box") || path.endsWith("_shulker_box");
    }
}
