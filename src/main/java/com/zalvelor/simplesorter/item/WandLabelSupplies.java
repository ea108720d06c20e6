/*
 * Keeps a cache of label materials (signs and item frames) as a list of stacks inside the wand's
 * own tag. addFromInventory fills it from the player's main inventory, consume hands out one item
 * per label, refund puts one back, and dropOnBreak spills everything into the world. Each public
 * method reads the list afresh from the tag, edits that copy and writes the whole list back, so no
 * state is kept between calls.
 */
package com.zalvelor.simplesorter.item;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Containers;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.SignItem;

/**
 * Signs/item frames taken from the player's inventory by the wand are stored in the wand
 * and then consumed by the server when a chest is labelled.
 * No item is created without being taken from the player's inventory.
 */
public final class WandLabelSupplies {
    private static final String KEY = "simplesorter_label_supplies";
    private static final int MAX_PER_TYPE = 128;
    private static final int MAX_SLOTS = 20;

    private WandLabelSupplies() {
    }

    // 0 = no label material, 1 = sign, 2 = item frame
    private static int type(ItemStack stack) {
        if (stack.m_41619_()) {
            return 0;
        }
        if (stack.m_41720_() == Items.f_42617_ || stack.m_41720_() == Items.f_151063_) {
            return 2;
        }
        if (stack.m_41720_() instanceof SignItem) {
            return 1;
        }
        // Items not matched above are classified by the path of their registry id, so any item
        // whose path ends in "_sign" counts as a sign and one ending in "_item_frame" counts as a
        // frame.
        String id = BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_()).m_135815_();
        if (id.endsWith("_hanging_sign") || id.endsWith("_sign")) {
            return 1;
        }
        if (id.endsWith("_item_frame")) {
            return 2;
        }
        return 0;
    }

    public static int stored(ItemStack wand, int materialType) {
        int result = 0;
        for (ItemStack entry : load(wand)) {
            if (type(entry) == materialType) {
                result += entry.m_41613_();
            }
        }
        return result;
    }

    public static int addFromInventory(ServerPlayer player, ItemStack wand) {
        List<ItemStack> list = load(wand);
        int added = 0;
        // Main inventory slots only (hotbar + storage).
        for (int i = 0; i < 36; i++) {
            ItemStack source = player.m_150109_().m_8020_(i);
            int type = type(source);
            if (type == 0) {
                continue;
            }
            // The cap is recomputed from the list for every slot, so all slots share one budget
            // per type: with 120 signs stored and 16 in a slot, only 8 move.
            int allowed = MAX_PER_TYPE - count(list, type);
            if (allowed <= 0) {
                continue;
            }
            int transfer = Math.min(source.m_41613_(), allowed);
            ItemStack incoming = source.m_255036_(transfer);
            ItemStack merged = null;
            for (ItemStack entry : list) {
                // Stacks merge only with an entry of the same item and the same tags.
                if (ItemStack.m_150942_(entry, incoming)) { merged = entry; break; }
            }
            if (merged == null) {
                if (list.size() >= MAX_SLOTS) {
                    // With all 20 entries used and no match, the slot is skipped before its stack
                    // is shrunk, so nothing is lost.
                    continue;
                }
                list.add(incoming);
            } else {
                merged.m_41769_(transfer);
            }
            source.m_41774_(transfer);
            added += transfer;
        }
        save(wand, list);
        player.m_150109_().m_6596_();
        return added;
    }

    private static int count(List<ItemStack> list, int type) {
        int result = 0;
        for (ItemStack entry : list) {
            if (type(entry) == type) result += entry.m_41613_();
        }
        return result;
    }

    /** Removes exactly one item from the complete wand cache. */
    public static ItemStack consume(ItemStack wand, int type) {
        if (type != 1 && type != 2) {
            return ItemStack.f_41583_;
        }
        List<ItemStack> list = load(wand);
        for (ItemStack entry : list) {
            if (type(entry) == type) {
                // The first entry of the requested type is used; an entry emptied by taking one
                // item is dropped before saving.
                ItemStack result = entry.m_255036_(1);
                entry.m_41774_(1); list.removeIf(ItemStack::m_41619_); save(wand, list);
                return result;
            }
        }
        return ItemStack.f_41583_;
    }

    /** Returns one material item to the wand cache; false if there is no room for it. */
    public static boolean refund(ItemStack wand, ItemStack material) {
        if (material.m_41619_() || type(material) == 0) return false;
        List<ItemStack> list = load(wand);
        for (ItemStack entry : list) {
            if (ItemStack.m_150942_(entry, material) && entry.m_41613_() < MAX_PER_TYPE) {
                // A matching entry below 128 grows by one, since load clamps a larger one back; a
                // new entry is added only while fewer than 20 are in use.
                entry.m_41769_(1); save(wand, list); return true;
            }
        }
        if (list.size() < MAX_SLOTS) { list.add(material.m_255036_(1)); save(wand, list); return true; }
        return false;
    }

    public static void dropOnBreak(ItemStack wand, ServerPlayer player) {
        for (ItemStack entry : load(wand)) {
            if (!entry.m_41619_()) {
                // Each cached stack is dropped at the player's position, half a block up, and the
                // key is then removed so the cache cannot be dropped twice.
                Containers.m_18992_(player.m_284548_(), player.m_20185_(), player.m_20186_() + 0.5, player.m_20189_(), entry.m_41777_());
            }
        }
        wand.m_41784_().m_128473_(KEY);
    }

    private static List<ItemStack> load(ItemStack wand) {
        List<ItemStack> result = new ArrayList<>();
        if (!wand.m_41782_()) return result;
        ListTag tags = wand.m_41783_().m_128437_(KEY, 10);
        for (int i = 0; i < Math.min(MAX_SLOTS, tags.size()); i++) {
            CompoundTag saved = tags.m_128728_(i);
            CompoundTag item = saved.m_6426_();
            // SSCount holds the real count as an int; the byte count is set to 1 first so the
            // stack parses as non-empty, then replaced by SSCount clamped to 0..128, so a saved
            // 200 loads as 128.
            if (saved.m_128441_("SSCount")) item.m_128344_("Count", (byte) 1);
            ItemStack parsed = ItemStack.m_41712_(item);
            if (saved.m_128441_("SSCount")) parsed.m_41764_(Math.max(0, Math.min(MAX_PER_TYPE, saved.m_128451_("SSCount"))));
            // Entries that are empty or no longer label materials are discarded on load.
            if (type(parsed) != 0 && !parsed.m_41619_()) result.add(parsed);
        }
        return result;
    }

    private static void save(ItemStack wand, List<ItemStack> list) {
        ListTag tags = new ListTag();
        for (ItemStack entry : list) {
            if (entry.m_41619_()) continue;
            CompoundTag saved = entry.m_41739_(new CompoundTag());
            // SSCount is written next to the normal stack data so counts above the byte range
            // survive.
            saved.m_128405_("SSCount", entry.m_41613_());
            tags.add(saved);
        }
        wand.m_41784_().m_128365_(KEY, tags);
    }
}
