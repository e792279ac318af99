package com.miralia.somethingfeelsoffremasteredmod.events.change;

import com.miralia.somethingfeelsoffremasteredmod.config.ServerConfig;
import com.miralia.somethingfeelsoffremasteredmod.core.descent.DescentManager;
import com.miralia.somethingfeelsoffremasteredmod.core.descent.DescentPhase;
import com.miralia.somethingfeelsoffremasteredmod.core.director.DirectorState;
import com.miralia.somethingfeelsoffremasteredmod.core.director.EventContext;
import com.miralia.somethingfeelsoffremasteredmod.core.director.EventFamily;
import com.miralia.somethingfeelsoffremasteredmod.core.director.EventKind;
import com.miralia.somethingfeelsoffremasteredmod.core.director.EventTier;
import com.miralia.somethingfeelsoffremasteredmod.core.director.HorrorEvent;
import com.miralia.somethingfeelsoffremasteredmod.core.director.StageManager;
import com.miralia.somethingfeelsoffremasteredmod.core.illusion.TamperLog;
import com.miralia.somethingfeelsoffremasteredmod.core.ledger.Ledger;
import com.miralia.somethingfeelsoffremasteredmod.core.ledger.PlacedBlocks;
import com.miralia.somethingfeelsoffremasteredmod.core.perceive.PayloadSender;
import com.miralia.somethingfeelsoffremasteredmod.core.schedule.BlockEditBudget;
import com.miralia.somethingfeelsoffremasteredmod.core.schedule.ServerScheduler;
import com.miralia.somethingfeelsoffremasteredmod.net.MetaEventPayload;
import com.miralia.somethingfeelsoffremasteredmod.net.MetaKind;
import com.miralia.somethingfeelsoffremasteredmod.net.MetaTemplates;
import com.miralia.somethingfeelsoffremasteredmod.world.hearth.HearthAnchor;
import com.miralia.somethingfeelsoffremasteredmod.world.hearth.HearthManager;
import com.miralia.somethingfeelsoffremasteredmod.world.props.PropTracker;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.Random;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * The Somnambulist. Shortly after the player wakes from a bed, a trail of blocks drawn from the
 * world's own palette is laid leading away from that bed, a standing sign at its end is lettered
 * with the player's most-used words, and the player is moved to a spot beside the bed.
 *
 * <p>Waking sets {@code wokeTick}; the event may only run within {@code WAKE_WINDOW} ticks of it,
 * and no sooner than {@code NIGHTS_BETWEEN} days after its last run.</p>
 */
public final class SomnambulistEvent extends HorrorEvent {
    public static final String ID = "somnambulist";
    public static final int TRAIL = 6;
    public static final long NIGHTS_BETWEEN = 3;
    public static final float CHANCE = 0.5f;
    private static final int WAKE_WINDOW = 100;
    private static final int SEARCH = 14;

    /** Called when a player wakes from a bed; records the wake and may schedule the event. */
    static void onWake(ServerPlayer player, Optional<GlobalPos> bed, boolean counted) {
        if (!counted || bed.isEmpty() || !ServerConfig.tamperingEnabled()) return;
        ChangeData data = ChangeData.get(player.server);
        ChangeData.PlayerChange state = data.of(player.server, player.getUUID());
        state.wokeTick = player.server.getTickCount();
        state.wokeBed = bed.get();
        data.setDirty();
        // Chance scales with descent intensity; the trigger itself is deferred slightly.
        float chance = (float) Math.min(1.0, CHANCE * DescentManager.intensity());
        if (player.getRandom().nextFloat() < chance) {
            // The trigger waits 2 ticks, so the player's state is checked again when it fires.
            ServerScheduler.later(2, () -> {
                if (!player.isRemoved() && player.connection != null && !StageManager.isHalted(player)) {
                    StageManager.trigger(player, ID, false);
                }
            });
        }
    }

    public String id() {
        return ID;
    }

    @Override
    public int cooldownSeconds() {
        // Pacing comes from the NIGHTS_BETWEEN day check in canRun.
        return 0;
    }

    public EventFamily family() {
        return EventFamily.CHANGE;
    }

    public EventKind kind() {
        return EventKind.REAL;
    }

    public EventTier tier() {
        return EventTier.MAJOR;
    }

    public int minPhase() {
        return 3;
    }

    public float tensionDelta() {
        return 12;
    }

    public boolean personal(EventContext ctx) {
        return true;
    }

    public boolean canRun(EventContext ctx) {
        ChangeData.PlayerChange state = ChangeData.player(ctx.server(), ctx.player().getUUID());
        if (!ctx.forced()) {
            // Long.MIN_VALUE means the event has never run. A run on day 10 blocks days 11 and 12
            // and allows day 13.
            if (state.somnambulistDay != Long.MIN_VALUE && ctx.dayIndex() - state.somnambulistDay < NIGHTS_BETWEEN) return false;
            // Long.MIN_VALUE means no wake is recorded. A stored tick above the current count is
            // rejected too, so a stale value can't pass as recent.
            if (state.wokeTick == Long.MIN_VALUE
                    || ctx.server().getTickCount() - state.wokeTick > WAKE_WINDOW
                    || ctx.server().getTickCount() < state.wokeTick) return false;
            if (ctx.director().state() == DirectorState.HUSH || ctx.phase() == DescentPhase.CLOSING_NIGHT) return false;
        }
        BlockPos bed = bed(ctx, state);
        if (bed == null || ctx.player().isSleeping()) return false;
        // A forced run skips the ghost-light and observer checks, but it still needs a bed and an
        // awake player.
        return ctx.forced() || (!ctx.ghostLightProtects(bed) && !ChangeKit.othersSee(ctx.player()));
    }

    @Nullable
    private static BlockPos bed(EventContext ctx, ChangeData.PlayerChange state) {
        ServerLevel level = ctx.level();
        // The recorded bed is used only if it is in this dimension, loaded, and still a bed.
        if (state.wokeBed != null && state.wokeBed.dimension().equals(level.dimension())
                && level.isLoaded(state.wokeBed.pos()) && level.getBlockState(state.wokeBed.pos()).is(BlockTags.BEDS)) {
            return state.wokeBed.pos();
        }
        // Fall back to the player's hearth bed in this dimension.
        Optional<HearthAnchor> anchor = HearthManager.bed(ctx.player())
                .filter(b -> b.dimension().equals(level.dimension()));
        if (anchor.isPresent() && level.isLoaded(anchor.get().blockPos())
                && level.getBlockState(anchor.get().blockPos()).is(BlockTags.BEDS)) {
            return anchor.get().blockPos();
        }
        return null;
    }

    public boolean run(EventContext ctx) {
        ServerLevel level = ctx.level();
        ServerPlayer player = ctx.player();
        ChangeData data = ChangeData.get(ctx.server());
        ChangeData.PlayerChange state = data.of(ctx.server(), player.getUUID());
        BlockPos bed = bed(ctx, state);
        if (bed == null) return false;
        // The wake spot is found before anything is placed, so failing here leaves the world
        // untouched.
        Optional<BlockPos> wake = ChangeKit.standableNear(level, bed, 1, 3, ctx.random(), null);
        if (wake.isEmpty()) return false;
        // 1. The trail, laid away from the bed.
        List<BlockPos> trail = trail(ctx, level, bed);
        List<BlockState> palette = trailBlocks(ctx.ledger());
        int laid = 0;
        for (int i = 0; i < trail.size(); i++) {
            BlockPos p = trail.get(i);
            // The palette is never empty, so the modulo is safe. A short palette repeats along the
            // trail; with 2 blocks the trail reads A, B, A, B.
            BlockState block = palette.get(i % palette.size());
            if (PropTracker.placeAmbient(level, p, block, player.getUUID(), BlockEditBudget.Channel.TAMPERING)) laid++;
        }
        // 2. The standing sign at the trail's end, facing the bed, lettered with the player's words.
        BlockPos signAt = trail.isEmpty() ? null : trail.get(trail.size() - 1).above();
        if (signAt == null || !level.getBlockState(signAt).isAir()) {
            signAt = ChangeKit.standableNear(level, bed, 3, 5, ctx.random(), wake.get()).orElse(null);
        }
        boolean signed = false;
        if (signAt != null && ChangeKit.mayEdit(ctx, signAt, false)) {
            // The yaw is measured from the bed toward the sign, so the lettering faces someone at
            // the bed.
            float viewerYaw = ChangeKit.yawTo(Vec3.atCenterOf(bed), Vec3.atCenterOf(signAt));
            BlockState sign = ChangeKit.standingSign(level, signAt, viewerYaw);
            signed = sign != null && ChangeKit.placeSign(level, signAt, sign, player.getUUID(), words(ctx));
        }
        // 3. Move the player beside the bed, turned away from where they were facing.
        float yaw = player.getYRot() + 90 + ctx.random().nextFloat() * 180;
        ChangeKit.place(player, wake.get(), yaw, 10.0f);
        ctx.tryRealEdit();
        // 4. Fourth-wall toast.
        if (ServerConfig.fourthWallEnabled()) {
            MetaEventPayload.create(MetaKind.FAKE_TOAST, MetaTemplates.Toast.SLEEPWALKER.id(), ctx.random().nextInt(), 0, 0, List.of())
                    .ifPresent(payload -> PayloadSender.send(player, payload));
        }
        // 5. State.
        state.somnambulistDay = ctx.dayIndex();
        // Clearing the wake means one wake can drive at most one run.
        state.wokeTick = Long.MIN_VALUE;
        data.setDirty();
        // 6. The ledger feels it.
        ctx.logReal(TamperLog.Kind.PLAYER_MOVED, wake.get(), "somnambulist");
        // laid > 0 implies the trail is non-empty, so get(0) is safe.
        if (laid > 0) ctx.logReal(TamperLog.Kind.TRAIL, trail.get(0), laid + " blocks");
        if (signed) ctx.logReal(TamperLog.Kind.PLACED_SIGN, signAt, "somnambulist");
        return true;
    }

    /** Starts at the nearest editable natural ground 3 to SEARCH blocks from the bed and walks outward. */
    private static List<BlockPos> trail(EventContext ctx, ServerLevel level, BlockPos bed) {
        List<BlockPos> starts = new ArrayList<>();
        for (int dx = -SEARCH; dx <= SEARCH; dx++) {
            for (int dz = -SEARCH; dz <= SEARCH; dz++) {
                int d2 = dx * dx + dz * dz;
                // This keeps a ring of columns 3 to 14 blocks from the bed: d2 from 9 to 196, out
                // of the 29 by 29 square.
                if (d2 < 9 || d2 > SEARCH * SEARCH) continue;
                BlockPos ground = surface(level, bed.offset(dx, 0, dz));
                if (ground != null) starts.add(ground);
            }
        }
        // Distance here includes height, because each surface can sit 2 above to 3 below the bed's
        // level.
        starts.sort(Comparator.comparingDouble(p -> p.distSqr(bed)));
        List<BlockPos> out = new ArrayList<>();
        BlockPos start = null;
        // Only the 8 nearest candidates are tried; if none may be edited, the trail is empty.
        for (int i = 0; i < Math.min(8, starts.size()); i++) {
            if (ChangeKit.mayEdit(ctx, starts.get(i), false)) {
                start = starts.get(i);
                break;
            }
        }
        if (start == null) return out;
        // Walk along the horizontal direction closest to the bed-to-start direction; no pathfinding.
        Vec3 away = new Vec3(start.getX() - bed.getX(), 0, start.getZ() - bed.getZ()).normalize();
        Direction step = Direction.getNearest(away.x, 0, away.z);
        BlockPos cursor = start;
        out.add(start);
        while (out.size() < TRAIL) {
            // Stride is 1 or 2, so the trail can have gaps. It stops at the first unusable spot or
            // at TRAIL blocks.
            int stride = 1 + ctx.random().nextInt(2);
            BlockPos next = surface(level, cursor.relative(step, stride));
            if (next == null || !ChangeKit.mayEdit(ctx, next, false)) break;
            out.add(next);
            cursor = next;
        }
        return out;
    }

    /**
     * Highest unplaced natural block from two above to three below {@code around} with two air
     * blocks over it; null if none, or if an unloaded position is reached.
     */
    @Nullable
    private static BlockPos surface(ServerLevel level, BlockPos around) {
        // The scan runs top-down, so the highest match wins. Any unloaded position ends the search
        // instead of being skipped.
        for (int dy = 2; dy >= -3; dy--) {
            BlockPos p = around.above(dy);
            if (!level.isLoaded(p)) return null;
            BlockState state = level.getBlockState(p);
            if (natural(state) && level.getBlockState(p.above()).isAir()
                    && level.getBlockState(p.above(2)).isAir()
                    && !PlacedBlocks.isPlaced(level, p) && !PropTracker.isProp(level, p)) {
                return p;
            }
        }
        return null;
    }

    private static boolean natural(BlockState s) {
        return s.is(ChangeKit.NATURAL_TERRAIN) || s.is(Blocks.GRASS_BLOCK) || s.is(Blocks.DIRT)
                || s.is(Blocks.COARSE_DIRT) || s.is(Blocks.PODZOL) || s.is(Blocks.SAND)
                || s.is(Blocks.GRAVEL) || s.is(Blocks.STONE);
    }

    /** Up to six solid blocks for the trail, drawn from the world's own palette where possible. */
    static List<BlockState> trailBlocks(Ledger ledger) {
        List<ResourceLocation> top = ledger.works().topPalette(32);
        BlockState fallback = null;
        for (ResourceLocation id : top) {
            BlockState s = usable(id);
            if (s != null) {
                fallback = s;
                break;
            }
        }
        // Coarse dirt is used when none of the top 32 entries is usable; an empty palette gives
        // [coarse dirt].
        if (fallback == null) fallback = Blocks.COARSE_DIRT.defaultBlockState();
        List<BlockState> out = new ArrayList<>();
        for (ResourceLocation id : top) {
            if (out.size() >= TRAIL) break;
            BlockState s = usable(id);
            // Unusable entries take the first usable block, so the list keeps its length. For
            // example, [stairs, oak planks, stone] becomes [oak planks, oak planks, stone].
            out.add(s != null ? s : fallback);
        }
        if (out.isEmpty()) out.add(fallback);
        return out;
    }

    @Nullable
    private static BlockState usable(ResourceLocation id) {
        Block b = BuiltInRegistries.BLOCK.getOptional(id).orElse(null);
        if (b == null) return null;
        BlockState s = b.defaultBlockState();
        // Only the default state is tested, against an empty getter, so the result does not depend
        // on position. A block must be a full, occluding collision cube with no block entity.
        return s.is(ChangeKit.PROP_SAFE) && s.canOcclude()
                && s.isCollisionShapeFullBlock(EmptyBlockGetter.INSTANCE, BlockPos.ZERO)
                && !s.hasBlockEntity() ? s : null;
    }

    public static final String QUIET_KEY = "miralia.hearth.somnambulist.quiet.";

    /** Four sign lines built from the player's most-used words. */
    private static Component[] words(EventContext ctx) {
        // Words that are blank or longer than 15 characters are dropped before the lines are
        // picked.
        List<String> top = new ArrayList<>(ctx.ledger().words().topWords(12));
        top.removeIf(w -> w.isBlank() || w.length() > ChangeKit.SIGN_LINE);
        if (top.isEmpty()) {
            // No usable words: fall back to the translated quiet lines.
            return new Component[] {
                    Component.translatable(QUIET_KEY + "1"),
                    Component.translatable(QUIET_KEY + "2"),
                    Component.translatable(QUIET_KEY + "3"),
                    Component.empty()
            };
        }
        // The top word first, then up to two more picked at random from the rest.
        List<String> chosen = new ArrayList<>();
        // The most-used word always takes the first line. Up to two shuffled others follow, and
        // any line left over stays empty.
        chosen.add(top.get(0));
        List<String> rest = new ArrayList<>(top.subList(1, top.size()));
        // The shuffle is seeded from the event's random, so it follows that stream.
        Collections.shuffle(rest, new Random(ctx.random().nextLong()));
        for (String w : rest) {
            if (chosen.size() >= 3) break;
            chosen.add(w);
        }
        Component[] lines = new Component[4];
        int line = 0;
        for (String w : chosen) lines[line++] = Component.literal(ChangeKit.clip(w));
        while (line < 4) lines[line++] = Component.empty();
        return lines;
    }
}
