/*
 * Caches label data per chunk as the server sends it, and draws each label on the side faces of
 * its container block that face the camera. accept replaces one chunk's map at a time, removing it
 * on an empty payload, and computes the caption and its pixel width once. tick clears the cache on
 * a level change and, once a level and player exist, counts down 40 ticks before sending a single
 * LabelSyncRequestPayload. render gathers candidates from the 3×3 chunks around the camera,
 * filters them by distance, exposure and viewing angle, sorts them nearest first, then draws up to
 * 36 that pass a ray test, with at most 12 item icons.
 */
package com.zalvelor.simplesorter.client;

import com.zalvelor.simplesorter.network.LabelSyncRequestPayload;
import com.zalvelor.simplesorter.network.ModNetworking;
import com.zalvelor.simplesorter.network.WarehouseLabelsPayload;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.ChestType;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Draws warehouse labels as small anchored name plates on valid container faces. */
@Mod.EventBusSubscriber(modid = "simplesorter",
        bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class ClientWarehouseLabels {
    /**
     * Cap on labels drawn per frame; a label counts only after it passes the obstruction test.
     */
    private static final int MAX_VISIBLE_LABELS = 36;
    /**
     * Separate cap on item icons per frame; once it is reached, later labels are drawn as text
     * only.
     */
    private static final int MAX_ICON_MODELS = 12;
    /**
     * A radius of 1 covers the camera's chunk and its eight neighbours.
     */
    private static final int CHUNK_SEARCH_RADIUS = 1;
    private static final int TEXT_COLOR = 0xFFF4E9D2;
    private static final int TEXT_BACKGROUND = 0x70241C15;
    /**
     * Only the four horizontal faces ever carry labels.
     */
    private static final Direction[] FACES = {
            Direction.NORTH, Direction.SOUTH, Direction.EAST, Direction.WEST
    };
    /**
     * Chunk key to a map of block-position key to label; accept replaces each inner map whole, so
     * labels missing from a new payload disappear.
     */
    private static final Map<Long, Map<Long, RenderLabel>> CHUNKS = new HashMap<>();
    /**
     * Level the cache belongs to; both accept and tick reset CHUNKS when it differs.
     */
    private static ClientLevel previousLevel;
    /**
     * Ticks left before the initial sync request; -1 means no request is pending.
     */
    private static int initialSyncDelay = -1;

    /**
     * Caption and width are computed on receipt so render does no text measuring.
     */
    private record RenderLabel(WarehouseLabelsPayload.Entry data, Component caption, int textWidth) {
    }

    /**
     * One drawable face of one label: surface is the anchor pushed out along face, partner is the
     * other half of a pair or null, wide allows the wider text limit, and distanceSq is the sort
     * key.
     */
    private record Visible(RenderLabel label, Vec3 surface, BlockPos partner, boolean wide,
                           double distanceSq, Direction face) {
    }

    private ClientWarehouseLabels() {
    }

    public static void accept(final WarehouseLabelsPayload payload) {
        final Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) {
            return;
        }
        // A payload for a new level drops everything cached for the old one and, since tick will
        // then see no level change, arms the initial sync request itself.
        if (previousLevel != mc.f_91073_) {
            CHUNKS.clear();
            previousLevel = mc.f_91073_;
            initialSyncDelay = 40;
        }
        final long chunkKey = ChunkPos.m_45589_(payload.chunkX(), payload.chunkZ());
        // An empty label list clears that chunk's entry.
        if (payload.labels().isEmpty()) {
            CHUNKS.remove(chunkKey);
            return;
        }
        final Map<Long, RenderLabel> incoming = new HashMap<>();
        for (final WarehouseLabelsPayload.Entry entry : payload.labels()) {
            // Fallback caption text: strips a material/ or group/ prefix, turns underscores and
            // slashes into spaces and capitalises the first letter, so material/oak_logs becomes
            // Oak logs.
            String name = entry.family();
            if (name.startsWith("material/")) {
                name = name.substring("material/".length());
            } else if (name.startsWith("group/")) {
                name = name.substring("group/".length());
            }
            name = name.replace('_', ' ').replace('/', ' ');
            if (!name.isEmpty()) {
                name = Character.toUpperCase(name.charAt(0)) + name.substring(1);
            }
            // item/ families with a non-empty icon use the icon's own name; all others get a key
            // built from the family with slashes turned into dots, passed together with the
            // cleaned name.
            final Component caption = entry.family().startsWith("item/") && !entry.icon().m_41619_()
                    ? entry.icon().m_41786_()
                    : Component.m_264568_(
                            "label.simplesorter." + entry.family().replace('/', '.'), name);
            // Entries with the same position key overwrite each other, so the last one wins.
            incoming.put(entry.pos().m_121878_(), new RenderLabel(entry, caption,
                    mc.f_91062_.m_92852_(caption)));
        }
        CHUNKS.put(chunkKey, incoming);
    }

    @SubscribeEvent
    public static void tick(final TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        final Minecraft mc = Minecraft.m_91087_();
        // A new level arms a 40-tick delay, and having no level disarms it.
        if (mc.f_91073_ != previousLevel) {
            CHUNKS.clear();
            previousLevel = mc.f_91073_;
            initialSyncDelay = mc.f_91073_ == null ? -1 : 40;
        }
        // The countdown runs only while both a level and a player exist, so it pauses until the
        // player is present.
        if (initialSyncDelay >= 0 && mc.f_91073_ != null && mc.f_91074_ != null) {
            // Post-decrement means the request goes out on the 41st counting tick, when the value
            // read is 0; resetting to -1 sends it only once per level.
            if (initialSyncDelay-- == 0) {
                ModNetworking.CHANNEL.sendToServer(new LabelSyncRequestPayload());
                initialSyncDelay = -1;
            }
        }
    }

    @SubscribeEvent
    public static void render(final RenderLevelStageEvent event) {
        // Nothing cached means no work this frame.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES || CHUNKS.isEmpty()) {
            return;
        }
        final Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || mc.f_91073_ != previousLevel || mc.f_91074_ == null) {
            return;
        }
        final Vec3 camera = event.getCamera().m_90583_();
        // Floor, then shift by 4, gives the chunk coordinate; flooring first makes negative
        // positions round down.
        final int playerX = (int) Math.floor(camera.f_82479_) >> 4;
        final int playerZ = (int) Math.floor(camera.f_82481_) >> 4;
        final List<Visible> visible = new ArrayList<>(64);
        for (int x = playerX - CHUNK_SEARCH_RADIUS; x <= playerX + CHUNK_SEARCH_RADIUS; x++) {
            for (int z = playerZ - CHUNK_SEARCH_RADIUS; z <= playerZ + CHUNK_SEARCH_RADIUS; z++) {
                final Map<Long, RenderLabel> labels = CHUNKS.get(ChunkPos.m_45589_(x, z));
                if (labels == null) {
                    continue;
                }
                for (final RenderLabel label : labels.values()) {
                    final BlockPos pos = label.data().pos();
                    final Vec3 rawCenter = Vec3.m_82512_(pos);
                    // 121 is 11 squared: a coarse cut on the block center before the tighter
                    // 10-block test on the label surface; it also drops positions where m_46805_
                    // is false or m_7702_ returns null.
                    if (rawCenter.m_82557_(camera) > 121.0D
                            || !mc.f_91073_.m_46805_(pos) || mc.f_91073_.m_7702_(pos) == null) {
                        continue;
                    }
                    final BlockState labelState = mc.f_91073_.m_8055_(pos);
                    // Only ChestBlock blocks can be paired, and they use the smaller face offset.
                    final boolean vanillaChest = labelState.m_60734_() instanceof ChestBlock;
                    BlockPos second = null;
                    Vec3 anchor = rawCenter;
                    boolean wide = false;
                    // For a non-single chest, the neighbour in the direction from
                    // ChestBlock.m_51584_ becomes the partner if it is loaded and holds the same
                    // block; the anchor then moves halfway toward it so one label spans the pair.
                    if (vanillaChest && labelState.m_61143_(ChestBlock.f_51479_) != ChestType.SINGLE) {
                        final BlockPos candidate = pos.m_121945_(ChestBlock.m_51584_(labelState));
                        if (mc.f_91073_.m_46805_(candidate)
                            && mc.f_91073_.m_8055_(candidate).m_60734_() == labelState.m_60734_()) {
                         second = candidate;
                         wide = true;
                         anchor = anchor.m_82520_((second.m_123341_() - pos.m_123341_()) * 0.5D, 0.0D,
                                 (second.m_123343_() - pos.m_123343_()) * 0.5D);
                        }
                    }
                    for (final Direction face : FACES) {
                     // A face is usable only if it is exposed on this block and, for a pair, on
                     // the partner as well.
                     if (!exposed(mc.f_91073_, pos, face)
                        || second != null && !exposed(mc.f_91073_, second, face)) {
                        continue;
                     }
                     // For a pair, drops the faces on the axis joining the halves, so halves that
                     // differ only in x are labelled on north and south and never on their short
                     // east or west ends.
                     if (second != null
                        && ((pos.m_123341_() != second.m_123341_()
                        && face.m_122434_() == Direction.Axis.X)
                        || (pos.m_123343_() != second.m_123343_()
                        && face.m_122434_() == Direction.Axis.Z))) {
                        continue;
                     }
                     // Horizontal dot product of camera-minus-anchor with the face normal: the
                     // camera must be at least 0.18 in front of the face plane through the anchor,
                     // so faces seen edge-on or from behind are dropped. A camera 3 blocks out
                     // along one normal scores 3 there and -3 on the opposite face.
                     final double facingShare = camera.m_82546_(anchor).f_82479_ * face.m_122429_()
                            + camera.m_82546_(anchor).f_82481_ * face.m_122431_();
                     if (facingShare < 0.18D) {
                        continue;
                     }
                     // The surface sits 0.575 from the anchor for chests and 0.69 for other
                     // blocks, along the face normal.
                     final Vec3 surface = anchor.m_82520_(
                            face.m_122429_()
                            * FaceLabelDimensions.labelDistanceFromCenter(vanillaChest), 0.0D,
                            face.m_122431_()
                            * FaceLabelDimensions.labelDistanceFromCenter(vanillaChest));
                     // Squared distance, checked against 10 squared by withinRange and reused as
                     // the sort key.
                     final double distance = surface.m_82557_(camera);
                     if (!FaceLabelDimensions.withinRange(distance)) {
                        continue;
                     }
                     visible.add(new Visible(label, surface, second, wide, distance, face));
                    }
                }
            }
        }
        if (visible.isEmpty()) {
            return;
        }
        // Nearest first, so both per-frame caps keep the closest labels.
        visible.sort(Comparator.comparingDouble(Visible::distanceSq));
        final PoseStack pose = event.getPoseStack();
        final MultiBufferSource.BufferSource buffers = mc.m_91269_().m_110104_();
        int drawn = 0;
        int icons = 0;
        for (final Visible candidate : visible) {
            if (drawn >= MAX_VISIBLE_LABELS) {
                break;
            }
            final BlockPos pos = candidate.label().data().pos();
            // The ray test runs only until 36 labels are drawn, which bounds the clips per frame.
            if (!unobstructed(mc, camera, candidate.surface(), pos, candidate.partner())) {
                continue;
            }
            final WarehouseLabelsPayload.Entry data = candidate.label().data();
            final Direction face = candidate.face();
            // Icons need style 2, a non-empty icon, and fewer than 12 already drawn; without one
            // the text sits at y 0 instead of -0.22.
            final boolean iconAllowed = data.style() == 2 && !data.icon().m_41619_()
                    && icons < MAX_ICON_MODELS;
            // The icon is lit by the light in front of the face, since inside an opaque container
            // it is zero; the text always uses labelLight.
            final int blockLight = LevelRenderer.m_109541_(mc.f_91073_, pos.m_121945_(face));
            final int labelLight = 15728880;
            pose.m_85836_();
            pose.m_85837_(candidate.surface().f_82479_ - camera.f_82479_,
                    candidate.surface().f_82480_ - camera.f_82480_,
                    candidate.surface().f_82481_ - camera.f_82481_);
            // Rotated by the yaw for this face's code so the label's front points out of the face.
            final int side = faceCode(face);
            pose.m_252781_(Axis.f_252436_.m_252977_(
                    FixedLabelFaces.glyphRotationDegrees(side)));
            if (iconAllowed) {
                pose.m_85836_();
                // The icon sits 0.15 above the label center and at depth 0.055, apart from the
                // text's depth of 0.012.
                pose.m_85837_(0.0D, FaceLabelDimensions.iconY(),
                        FaceLabelDimensions.itemDepth());
                final float iconScale = FaceLabelDimensions.iconScale();
                pose.m_85841_(iconScale, iconScale, iconScale);
                // The last argument is the low 16 bits of pos.m_121878_(), so it is the same for a
                // given block in every frame.
                mc.m_91291_().m_269128_(data.icon(), ItemDisplayContext.FIXED,
                        blockLight, OverlayTexture.f_118083_, pose, buffers, mc.f_91073_,
                        (int) (pos.m_121878_() & 0xFFFFL));
                pose.m_85849_();
                icons++;
            }
            pose.m_85836_();
            pose.m_85837_(0.0D, FaceLabelDimensions.textY(iconAllowed),
                        FaceLabelDimensions.textDepth());
            // Fits the caption into 0.90 wide, or 1.75 for pairs, capped at 0.015 per pixel; the
            // negative y scale flips the font's downward y axis.
            final float textScale = FaceLabelDimensions.textScale(
                    candidate.label().textWidth(), candidate.wide());
            pose.m_85841_(textScale, -textScale, textScale);
            // An x offset of minus half the width centers the caption horizontally, and -4.5 is
            // half of a 9-pixel line.
            mc.f_91062_.m_272077_(candidate.label().caption(),
                    -candidate.label().textWidth() * 0.5F, -4.5F, TEXT_COLOR, false,
                    pose.m_85850_().m_252922_(), buffers, Font.DisplayMode.NORMAL, TEXT_BACKGROUND,
                    labelLight);
            // Pops the text pose and then the per-label pose, which keeps pushes and pops balanced
            // for each label.
            pose.m_85849_();
            pose.m_85849_();
            drawn++;
        }
        // Buffers are flushed once, only if at least one label was drawn.
        if (drawn > 0) {
            buffers.m_109911_();
        }
    }

    /**
     * Maps a Direction to a FixedLabelFaces code; only FACES reach it, so the default branch is
     * never taken in practice.
     */
    private static int faceCode(final Direction direction) {
        return switch (direction) {
            case NORTH -> FixedLabelFaces.NORTH;
            case SOUTH -> FixedLabelFaces.SOUTH;
            case EAST -> FixedLabelFaces.EAST;
            case WEST -> FixedLabelFaces.WEST;
            default -> FixedLabelFaces.SOUTH;
        };
    }

    /**
     * A side is exposed only if the neighbour is loaded, has no block entity, so labels never sit
     * between two containers, and m_60804_ is false for its state.
     */
    private static boolean exposed(final ClientLevel level, final BlockPos pos, final Direction side) {
        final BlockPos beyond = pos.m_121945_(side);
        if (!level.m_46805_(beyond)) {
            return false;
        }
        if (level.m_7702_(beyond)
                != null) {
            return false;
        }
        final BlockState beyondState = level.m_8055_(beyond);
        return !beyondState.m_60804_(level, beyond);
    }

    /**
     * Clips from the camera to the label surface with fluids ignored; a miss, or a hit on the
     * owner or its partner, counts as visible because the surface lies just outside the owner's
     * face.
     */
    private static boolean unobstructed(final Minecraft mc, final Vec3 camera, final Vec3 target, final BlockPos owner, final BlockPos partner) {
        final BlockHitResult hit = mc.f_91073_.m_45547_(new ClipContext(camera, target,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, mc.f_91074_));
        if (hit.m_6662_() != HitResult.Type.BLOCK) {
            return true;
        }
        final BlockPos hitPos = hit.m_82425_();
        return hitPos.equals(owner) || partner != null && hitPos.equals(partner);
    }
}
