/*
 * Per-level saved data holding one label per chest position, keyed by the packed block position. A
 * second map indexes positions by chunk for inChunk, and a set marks labels whose facing must be
 * worked out again. put and remove keep all three in step and mark the data dirty only on a real
 * change. The store is capped at 8192 labels, both when loading and when adding.
 */
package com.zalvelor.simplesorter.label;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.saveddata.SavedData;

public final class WarehouseLabelData extends SavedData {
    private static final String NAME = "simplesorter_warehouse_labels";
    private static final int MAX_TOTAL = 8_192;

    /**
     * style 1 is a sign and 2 an item frame; load drops rows with any other style or a family
     * longer than 48 characters.
     */
    public record Label(BlockPos pos, int style, String family, ItemStack icon, ItemStack material, Direction facing) {
    }

    private final Map<Long, Label> entries = new HashMap<>();
    private final Set<Long> legacyWithoutFacing = new HashSet<>();
    /** Label positions indexed by chunk key. */
    private final Map<Long, Set<Long>> labelsByChunk = new HashMap<>();

    public static WarehouseLabelData get(ServerLevel level) {
        // Loads the data from the level's saved-data storage under NAME, or creates an empty store
        // when none exists.
        return level.m_8895_().m_164861_(WarehouseLabelData::load, WarehouseLabelData::new, NAME);
    }

    public static WarehouseLabelData load(CompoundTag tag) {
        WarehouseLabelData out = new WarehouseLabelData();
        ListTag list = tag.m_128437_("labels", 10);
        for (int i = 0; i < Math.min(list.size(), MAX_TOTAL); i++) {
            CompoundTag row = list.m_128728_(i);
            BlockPos pos = BlockPos.m_122022_(row.m_128454_("pos"));
            int style = row.m_128451_("style");
            String family = row.m_128461_("family");
            if (style < 1 || style > 2 || family.length() > 48) continue;
            ItemStack icon = ItemStack.m_41712_(row.m_128469_("icon"));
            ItemStack material = ItemStack.m_41712_(row.m_128469_("material"));
            // Rows without facing get NORTH only as a placeholder and are marked for migration.
            Direction facing = row.m_128441_("facing")
                    ? Direction.m_122407_(row.m_128451_("facing"))
                    : Direction.NORTH;
            Label label = new Label(pos, style, family, icon.m_255036_(1), material.m_255036_(1), facing);
            out.entries.put(pos.m_121878_(), label);
            // A row is also marked when it was flagged on the last save, or when the tag's
            // label_render_schema is below 2, which includes tags without it.
            if (!row.m_128441_("facing") || row.m_128471_("pending_face_migration")
                    || tag.m_128451_("label_render_schema") < 2) {
                out.legacyWithoutFacing.add(pos.m_121878_());
            }
            out.labelsByChunk.computeIfAbsent(chunkKey(pos), ignored -> new HashSet<>()).add(pos.m_121878_());
        }
        return out;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        ListTag list = new ListTag();
        for (Label label : entries.values()) {
            CompoundTag row = new CompoundTag();
            row.m_128356_("pos", label.pos().m_121878_());
            row.m_128405_("style", label.style());
            row.m_128359_("family", label.family());
            row.m_128405_("facing", label.facing().m_122416_());
            if (legacyWithoutFacing.contains(label.pos().m_121878_())) {
                // The flag keeps the migration mark across saves, since the schema number written
                // below would otherwise clear it on the next load.
                row.m_128379_("pending_face_migration", true);
            }
            row.m_128365_("icon", label.icon().m_41739_(new CompoundTag()));
            row.m_128365_("material", label.material().m_41739_(new CompoundTag()));
            list.add(row);
        }
        tag.m_128365_("labels", list);
        tag.m_128405_("label_render_schema", 2);
        return tag;
    }

    public Label get(BlockPos pos) { return entries.get(pos.m_121878_()); }

    public boolean needsFacingMigration(BlockPos pos) {
        return legacyWithoutFacing.contains(pos.m_121878_());
    }

    public boolean put(Label label) {
        Label old = entries.get(label.pos().m_121878_());
        if (old == null && entries.size() >= MAX_TOTAL) return false;
        // The material is left out of the comparison, and a label still awaiting migration is
        // always rewritten; returning false tells callers nothing changed.
        if (old != null && old.style() == label.style() && old.family().equals(label.family())
                && ItemStack.m_150942_(old.icon(), label.icon())
                && old.facing() == label.facing()
                && !legacyWithoutFacing.contains(label.pos().m_121878_())) return false;
        entries.put(label.pos().m_121878_(), label);
        legacyWithoutFacing.remove(label.pos().m_121878_());
        labelsByChunk.computeIfAbsent(chunkKey(label.pos()), ignored -> new HashSet<>()).add(label.pos().m_121878_());
        m_77762_();
        return true;
    }

    public Label remove(BlockPos pos) {
        Label old = entries.remove(pos.m_121878_());
        // The migration mark is cleared even when no label was stored, but only a real removal
        // marks the data dirty.
        legacyWithoutFacing.remove(pos.m_121878_());
        if (old != null) {
            Set<Long> chunk = labelsByChunk.get(chunkKey(pos));
            if (chunk != null) {
                chunk.remove(pos.m_121878_());
                if (chunk.isEmpty()) labelsByChunk.remove(chunkKey(pos));
            }
            m_77762_();
        }
        return old;
    }

    private static long chunkKey(BlockPos pos) {
        // Shifting by 4 floors toward negative infinity, so block x -1 lies in chunk -1 and x 17
        // in chunk 1.
        return ChunkPos.m_45589_(pos.m_123341_() >> 4, pos.m_123343_() >> 4);
    }

    public List<Label> inChunk(ChunkPos chunk) {
        List<Label> out = new ArrayList<>();
        for (long key : labelsByChunk.getOrDefault(chunk.m_45588_(), Set.of())) {
            Label label = entries.get(key);
            if (label != null) out.add(label);
            // At most 128 labels are returned per chunk, in no fixed order since the index is a
            // hash set.
            if (out.size() >= 128) break;
        }
        return out;
    }

    public int total() { return entries.size(); }
}
