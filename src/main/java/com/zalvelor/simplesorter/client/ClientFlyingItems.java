/*
 * Keeps a capped client-side list of short item flights built from network payloads, drops expired
 * ones each client tick, and draws each one as a spinning item moving along an eased, arched path
 * in the after-particles render stage. accept turns each payload flight into one to four staggered
 * copies, tick removes entries two ticks after they end, and render places each one by game tick
 * plus partial tick. All three share ACTIVE and lastLevel, and any change of mc.f_91073_ clears
 * the list so flights never carry over between levels.
 */
package com.zalvelor.simplesorter.client;

import com.zalvelor.simplesorter.network.FlyingItemsPayload;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "simplesorter",
        bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class ClientFlyingItems {
    /**
     * Upper bound on ACTIVE; when it is full, accept evicts index 0 before each add, so the list
     * never grows past 160.
     */
    private static final int MAX_ACTIVE = 160;
    /**
     * Entries stay in insertion order, which is why removing index 0 always drops the oldest
     * flight.
     */
    private static final List<FlightState> ACTIVE = new ArrayList<>();
    /**
     * Level that the ACTIVE entries belong to; if it differs from mc.f_91073_, the list is stale.
     */
    private static ClientLevel lastLevel;

    private ClientFlyingItems() {
    }

    public static void accept(final FlyingItemsPayload payload) {
        final Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || payload == null) {
            return;
        }
        // Clears before adding so flights from the previous level are never mixed with new ones.
        if (lastLevel != mc.f_91073_) {
            ACTIVE.clear();
            lastLevel = mc.f_91073_;
        }
        final long tick = mc.f_91073_.m_46467_();
        // i counts only accepted flights, because skipped ones never reach i++, and it seeds each
        // copy's offsets, start delay and spin.
        int i = 0;
        for (final FlyingItemsPayload.Flight flight : payload.flights()) {
            // Empty icons and moves that start and end on the same block produce nothing.
            if (flight.icon().m_41619_() || flight.from().equals(flight.to())) {
                continue;
            }
            final Vec3 baseFrom = Vec3.m_82512_(flight.from()).m_82520_(0.0D, 0.48D, 0.0D);
            final Vec3 baseTo = Vec3.m_82512_(flight.to()).m_82520_(0.0D, 0.48D, 0.0D);
            final int amount = flight.movedItems();
            // Copies grow with the moved amount: 1 item gives 1, 2 to 7 give 2, 8 to 23 give 3,
            // and 24 or more give 4.
            final int count = amount >= 24 ? 4 : amount >= 8 ? 3 : amount >= 2 ? 2 : 1;
            // 17 ticks plus one per started 3 blocks of distance, capped at 30; e.g. 10 blocks
            // gives 17 + ceil(3.33) = 21, and from 40 blocks on the cap applies.
            final int duration = Math.min(30, 17 + (int) Math.ceil(baseFrom.m_82554_(baseTo) / 3.0D));
            for (int j = 0; j < count; j++) {
                if (ACTIVE.size() >= MAX_ACTIVE) {
                    ACTIVE.remove(0);
                }
                // Deterministic spread of up to 0.25 per horizontal axis so copies do not overlap;
                // the end offset is scaled to 0.45 of the start offset so copies converge near the
                // target, and each later copy sits slightly higher.
                final double xOffset = Math.sin((i + 1) * 1.71D + j * 2.47D) * 0.25D;
                final double zOffset = Math.cos((i + 1) * 1.19D + j * 2.13D) * 0.25D;
                final Vec3 from = baseFrom.m_82520_(xOffset, j * 0.07D, zOffset);
                final Vec3 to = baseTo.m_82520_(xOffset * 0.45D, j * 0.035D, zOffset * 0.45D);
                // Start is delayed by i mod 7 plus 3 ticks per copy, e.g. copy j=2 of flight i=9
                // starts at tick + 2 + 6; the spin seed i*37 + j*71 differs for each copy.
                ACTIVE.add(new FlightState(from, to, flight.icon().m_255036_(1), tick + (i % 7) + j * 3L,
                        duration, i * 37 + j * 71));
            }
            i++;
        }
    }

    @SubscribeEvent
    public static void tick(final TickEvent.ClientTickEvent event) {
        // Runs once per client tick, in the END phase only.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        final Minecraft mc = Minecraft.m_91087_();
        // Also clears when there is no level, so nothing survives leaving the world.
        if (mc.f_91073_ == null || lastLevel != mc.f_91073_) {
            ACTIVE.clear();
            lastLevel = mc.f_91073_;
            return;
        }
        final long now = mc.f_91073_.m_46467_();
        // Keeps each entry two ticks past its end as a margin; render already skips progress above
        // 1.
        ACTIVE.removeIf(flight -> now > flight.startTick() + flight.duration() + 2L);
    }

    @SubscribeEvent
    public static void render(final RenderLevelStageEvent event) {
        // An empty list skips the stage before any render state is touched.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES || ACTIVE.isEmpty()) {
            return;
        }
        final Minecraft mc = Minecraft.m_91087_();
        // After a level change that tick has not yet handled, entries are stale, so nothing is
        // drawn until tick clears them.
        if (mc.f_91073_ == null || mc.f_91073_ != lastLevel) {
            return;
        }
        final long gameTick = mc.f_91073_.m_46467_();
        final float partial = event.getPartialTick();
        final Vec3 camera = event.getCamera().m_90583_();
        final PoseStack pose = event.getPoseStack();
        final MultiBufferSource.BufferSource buffers = mc.m_91269_().m_110104_();
        boolean drewAny = false;
        for (final FlightState flight : ACTIVE) {
            // Progress from 0 to 1 using game tick plus partial tick; entries with a future start
            // or already past their end are skipped. E.g. start 100, duration 20, tick 110,
            // partial 0.5 gives 0.525.
            final double raw = (gameTick + (double) partial - flight.startTick()) / flight.duration();
            if (raw < 0.0D || raw > 1.0D) {
                continue;
            }
            // Smoothstep curve, slow at both ends; raw 0.25 gives 0.15625.
            final double eased = raw * raw * (3.0D - 2.0D * raw);
            Vec3 pos = flight.from().m_165921_(flight.to(), eased);
            // Arc height starts at 0.58 and grows 0.09 per block of flight length, capped at 1.85,
            // which is reached at about 14 blocks; the sine term is zero at both ends and peaks
            // mid-flight.
            final double arch = Math.min(1.85D, 0.58D + flight.from().m_82554_(flight.to()) * 0.09D);
            pos = pos.m_82520_(0.0D, Math.sin(Math.PI * eased) * arch, 0.0D);
            // Fades in over the first sixth of the flight and out over the last sixth, so scale
            // runs from 0.49 at the ends to 0.70 in the middle.
            final float appear = (float) Math.min(1.0D, Math.min(raw * 6.0D, (1.0D - raw) * 6.0D));
            final float scale = 0.70F * (0.70F + 0.30F * appear);
            pose.m_85836_();
            // Positions are made camera-relative before drawing.
            pose.m_85837_(pos.f_82479_ - camera.f_82479_, pos.f_82480_ - camera.f_82480_,
                    pos.f_82481_ - camera.f_82481_);
            // The angle grows by 23 per tick and is offset per entry so copies do not spin in
            // step, kept within one turn so the float keeps its precision; a fixed tilt of 15
            // follows.
            pose.m_252781_(Axis.f_252436_.m_252977_((float) (((gameTick + (double) partial) * 23.0D + flight.spinOffset()) % 360.0D)));
            pose.m_252781_(Axis.f_252529_.m_252977_(15.0F));
            pose.m_85841_(scale, scale, scale);
            mc.m_91291_().m_269128_(flight.icon(), ItemDisplayContext.GROUND,
                    15728880, OverlayTexture.f_118083_, pose, buffers, mc.f_91073_,
                    flight.spinOffset());
            pose.m_85849_();
            drewAny = true;
        }
        // buffers.m_109911_ runs once after the loop, and only if at least one item was submitted.
        if (drewAny) {
            buffers.m_109911_();
        }
    }

    /**
     * One animated copy; from and to already include the per-copy offset, and startTick may lie
     * ahead of the current tick.
     */
    private record FlightState(Vec3 from, Vec3 to, ItemStack icon, long startTick, int duration,
                               int spinOffset) {
    }
}
