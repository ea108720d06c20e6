/*
 * The two serverbound payloads: their codecs and the server's checks before it acts on them.
 */
package com.zalvelor.simplesorter;

import static com.zalvelor.simplesorter.TestWorld.count;
import static com.zalvelor.simplesorter.TestWorld.stack;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.zalvelor.simplesorter.network.WandActionPayload;
import com.zalvelor.simplesorter.network.WandSettingsPayload;
import com.zalvelor.simplesorter.settings.SortingMode;
import com.zalvelor.simplesorter.settings.SortingWandSettings;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.entity.ChestBlockEntity;

import org.junit.jupiter.api.Test;

/**
 * The server's effect is asserted right after each send, so the payload has been handled by the
 * time send returns.
 */
class PayloadTest {
    @Test
    void serverIgnoresPayloadsForAHandWithoutAWandAndActionsDuringTheCooldownAndSanitizesTheRest() {
        TestWorld world = new TestWorld(SortingMode.COMPACT_STACKS, 8);
        ChestBlockEntity a = world.chest(1, 64, 0, stack(Items.COBBLESTONE, 10));
        world.chest(3, 64, 0, stack(Items.COBBLESTONE, 62));

        // The first field is the hand index, and 1 names the offhand, which holds no wand. Both
        // payloads are therefore dropped: the settings are unchanged and no message appears.
        ClientPlayNetworking.send(new WandSettingsPayload(1, 3, 32, false, false, false, false));
        ClientPlayNetworking.send(new WandActionPayload(1, 3, 3, 32, false, false, false));
        assertEquals(SortingWandSettings.defaults().withMode(SortingMode.COMPACT_STACKS).withRadius(8), world.serverSettings());
        assertNull(world.lastMessage());

        // A 50 tick cooldown on the wand item makes the server ignore an otherwise valid action,
        // so a keeps 10 cobblestone instead of being compacted.
        world.player.getCooldowns().addCooldown(world.wand, 50);
        ClientPlayNetworking.send(WandActionPayload.run(InteractionHand.MAIN_HAND, world.serverSettings(), null));
        assertEquals(10, count(a, Items.COBBLESTONE));
        assertNull(world.lastMessage());

        // Out-of-range values are sanitized: mode index 99 falls back to Match Existing and radius
        // 1000 becomes 32, while the three toggles are kept.
        ClientPlayNetworking.send(new WandSettingsPayload(0, 99, 1000, true, false, true, false));
        assertEquals(new SortingWandSettings(SortingMode.MATCH_EXISTING, 32, true, false, true), world.serverSettings());
    }

    @Test
    void codecsCarryEveryField() {
        WandSettingsPayload settings = new WandSettingsPayload(1, 2, 300, true, false, true, true);
        // One buffer carries both round trips, and zero readable bytes at the end shows each
        // decode read exactly what its encode wrote. The radius of 300 comes back as sent, so the
        // codec does not snap it.
        RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf();
        WandSettingsPayload.STREAM_CODEC.encode(buffer, settings);
        assertEquals(settings, WandSettingsPayload.STREAM_CODEC.decode(buffer));

        WandActionPayload action = new WandActionPayload(1, 3, 2, 24, false, true, false);
        WandActionPayload.STREAM_CODEC.encode(buffer, action);
        assertEquals(action, WandActionPayload.STREAM_CODEC.decode(buffer));
        assertEquals(0, buffer.readableBytes());
    }
}
