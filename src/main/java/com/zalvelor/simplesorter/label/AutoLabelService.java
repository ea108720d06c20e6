/*
 * Turns the containers found by a wand scan into stored chest labels and keeps nearby clients in
 * step with them. For each container, refresh classifies the non-empty slots, charges one material
 * from the wand for every new or restyled label, and writes the label into the level's
 * WarehouseLabelData. Label mode 1 uses signs and mode 2 uses item frames, matching the material
 * types of WandLabelSupplies. Changed chunks are then broadcast to every player close by, while
 * scanned chunks without changes go only to the scanning player.
 */
package com.zalvelor.simplesorter.label;

import com.zalvelor.simplesorter.item.WandLabelSupplies;
import com.zalvelor.simplesorter.network.ModNetworking;
import com.zalvelor.simplesorter.network.WarehouseLabelsPayload;
import com.zalvelor.simplesorter.settings.SortingWandSettings;
import com.zalvelor.simplesorter.sorting.ContainerRef;
import com.zalvelor.simplesorter.sorting.IItemHandler;
import com.zalvelor.simplesorter.sorting.SemanticChestQuality;
import com.zalvelor.simplesorter.sorting.SemanticItemProfile;
import com.zalvelor.simplesorter.sorting.StrictStackClassifier;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Containers;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraftforge.network.PacketDistributor;

/** Creates, updates and clears chest labels for the containers scanned by the wand. */
public final class AutoLabelService {
    private AutoLabelService() {
    }

    public static int refresh(ServerLevel level, ServerPlayer player, ItemStack wand, SortingWandSettings settings, List<ContainerRef> roots) {
        int mode = settings.labelMode();
        if (roots.isEmpty()) return 0;
        // Mode 0 means labels are off, so the scanned containers lose their labels instead.
        if (mode == 0) return clearDisabledLabels(level, player, wand, roots);
        if (mode < 1 || mode > 2) return 0;
        WarehouseLabelData data = WarehouseLabelData.get(level);
        Set<ChunkPos> touched = new HashSet<>();
        int labelled = 0;
        int needed = 0;
        // At most 160 labels are created or changed per call; containers after that are left for a
        // later refresh.
        for (int index = 0; index < roots.size() && labelled < 160; index++) {
            ContainerRef root = roots.get(index);
            BlockPos pos = root.pos();
            // Positions the player may not interact with or use the wand on are skipped.
            if (!level.m_7966_(player, pos) || !player.m_36204_(pos, Direction.UP, wand)) continue;
            if (!root.isValid()) continue;
            List<SemanticItemProfile> profiles = new ArrayList<>();
            List<ItemStack> stacks = new ArrayList<>();
            IItemHandler handler = root.handler();
            for (int slot = 0; slot < handler.getSlots(); slot++) {
                ItemStack stack = handler.getStackInSlot(slot);
                // profiles and stacks are filled in step, so the representative index from the
                // evaluation also indexes stacks.
                if (!stack.m_41619_()) { profiles.add(StrictStackClassifier.profile(stack)); stacks.add(stack); }
            }
            SemanticChestQuality.Result result = SemanticChestQuality.evaluate(profiles);
            String family = result.label();
            // An empty label means the contents give no family, so any existing label is removed
            // and its material goes back to the wand or, if the wand has no room, drops above the
            // chest.
            if (family.isEmpty()) {
                WarehouseLabelData.Label old = data.remove(pos);
                if (old != null) {
                    if (!WandLabelSupplies.refund(wand, old.material()))
                        Containers.m_18992_(level, pos.m_123341_() + 0.5, pos.m_123342_() + 0.6, pos.m_123343_() + 0.5, old.material().m_41777_());
                    touched.add(new ChunkPos(pos));
                }
                continue;
            }
            ItemStack icon = result.representative() < 0 ? ItemStack.f_41583_ : new ItemStack(stacks.get(result.representative()).m_41720_());
            WarehouseLabelData.Label previous = data.get(pos);
            ItemStack material = previous == null ? ItemStack.f_41583_ : previous.material();
            // Material is charged only for a new label or a style change; a label that keeps its
            // style reuses the stored material.
            if (previous == null || previous.style() != mode) {
                ItemStack taken = WandLabelSupplies.consume(wand, mode);
                // Without material in the wand the container keeps its old label, if any, and is
                // counted for the message below.
                if (taken.m_41619_()) { needed++; continue; }
                if (previous != null && !previous.material().m_41619_() && !WandLabelSupplies.refund(wand, previous.material())) {
                    Containers.m_18992_(level, pos.m_123341_() + 0.5, pos.m_123342_() + 0.6, pos.m_123343_() + 0.5, previous.material().m_41777_());
                }
                material = taken;
            }
            Direction facing = resolveFacing(level, player, pos, previous, data.needsFacingMigration(pos));
            // put returns false when nothing it compares changed or the label limit is reached, so
            // such chests are neither counted nor re-sent. A new label refused at the limit gives
            // back the material just taken for it.
            if (data.put(new WarehouseLabelData.Label(pos, mode, family, icon.m_255036_(1), material.m_255036_(1), facing))) {
                touched.add(new ChunkPos(pos)); labelled++;
            } else if (previous == null && !WandLabelSupplies.refund(wand, material)) {
                Containers.m_18992_(level, pos.m_123341_() + 0.5, pos.m_123342_() + 0.6, pos.m_123343_() + 0.5, material.m_41777_());
            }
        }
        for (ChunkPos changed : touched) broadcast(level, changed);
        // Scanned chunks without changes are still sent to this player.
        Set<ChunkPos> visibleChunks = new HashSet<>();
        for (ContainerRef root : roots) visibleChunks.add(new ChunkPos(root.pos()));
        for (ChunkPos chunk : visibleChunks) if (!touched.contains(chunk)) sendChunk(player, level, chunk);
        if (needed > 0) player.m_5661_(Component.m_237113_("Simple Sorter: " + needed + " chests need " + (mode == 1 ? "signs" : "item frames") + ". Add materials to inventory, then press Load Labels."), false);
        return labelled;
    }

    private static Direction resolveFacing(ServerLevel level, ServerPlayer player, BlockPos pos,
                                           WarehouseLabelData.Label previous, boolean migrateLegacy) {
        // A chest's own horizontal "facing" property takes precedence.
        BlockState state = level.m_8055_(pos);
        if (state.m_60734_() instanceof ChestBlock) {
            for (Property<?> property : state.m_61147_()) {
                if (!"facing".equals(property.m_61708_())) continue;
                Comparable<?> value = state.m_61143_(property);
                if (value instanceof Direction facing && facing.m_122434_().m_122479_()) return facing;
            }
        }
        // Otherwise keep the stored facing unless the record still needs facing migration,
        // and finally fall back to the side the player is standing on.
        if (previous != null && !migrateLegacy && previous.facing().m_122434_().m_122479_()) return previous.facing();
        double dx = player.m_20185_() - (pos.m_123341_() + 0.5D);
        double dz = player.m_20189_() - (pos.m_123343_() + 0.5D);
        // Example: a player at x 10.2, z 5.0 next to a chest at block 8, 4 gives dx 1.7 and dz
        // 0.5, so the label faces EAST; ties pick the x axis.
        if (Math.abs(dx) >= Math.abs(dz)) return dx >= 0 ? Direction.EAST : Direction.WEST;
        return dz >= 0 ? Direction.SOUTH : Direction.NORTH;
    }

    public static void sendChunk(ServerPlayer player, ServerLevel level, ChunkPos pos) {
        // The payload carries the chunk's current labels, at most 128 as capped by inChunk, and
        // goes to this one player only.
        WarehouseLabelsPayload payload = WarehouseLabelsPayload.of(pos, WarehouseLabelData.get(level).inChunk(pos));
        ModNetworking.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), payload);
    }

    /** Removes labels from the scanned containers while labels are disabled, returning their materials. */
    private static int clearDisabledLabels(ServerLevel level, ServerPlayer player, ItemStack wand, List<ContainerRef> roots) {
        WarehouseLabelData data = WarehouseLabelData.get(level);
        Set<ChunkPos> changedChunks = new HashSet<>();
        int cleared = 0;
        for (ContainerRef root : roots) {
            BlockPos pos = root.pos();
            // Same permission checks as refresh but without the 160 limit; the label is removed
            // even when its material cannot be returned to the wand, since the material is then
            // dropped.
            if (!level.m_7966_(player, pos) || !player.m_36204_(pos, Direction.UP, wand)) continue;
            WarehouseLabelData.Label old = data.remove(pos);
            if (old == null) continue;
            cleared++;
            changedChunks.add(new ChunkPos(pos));
            if (!old.material().m_41619_() && !WandLabelSupplies.refund(wand, old.material())) {
                Containers.m_18992_(level, pos.m_123341_() + 0.5, pos.m_123342_() + 0.7,
                        pos.m_123343_() + 0.5, old.material().m_41777_());
            }
        }
        for (ChunkPos changed : changedChunks) broadcast(level, changed);
        return cleared;
    }

    public static void broadcast(ServerLevel level, ChunkPos pos) {
        // Chunk coordinates times 16 plus 8 give the chunk's centre, e.g. chunk (2, -1) gives x
        // 40, z -8.
        double x = (pos.f_45578_ << 4) + 8.0D;
        double z = (pos.f_45579_ << 4) + 8.0D;
        for (ServerPlayer player : level.m_6907_()) {
            double dx = player.m_20185_() - x;
            double dz = player.m_20189_() - z;
            // Only horizontal distance counts; players within 96 blocks of the centre get the
            // chunk, whatever their height.
            if (dx * dx + dz * dz < 96.0D * 96.0D) sendChunk(player, level, pos);
        }
    }
}
