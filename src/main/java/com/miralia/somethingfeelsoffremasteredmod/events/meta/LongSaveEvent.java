/*
 * Shows a long-save screen. When its shield closes, the player is turned 180 degrees and moved
 * behind where they faced. send stores the shield id and forced flag per player in PENDING.
 * onClosed acts only for a matching id whose shield still carries the LONG_SAVE reason. findSpot
 * walks backwards along the horizontal look direction and asks standable about each candidate
 * cell. canRun also demands that such a spot exists before the screen is sent.
 */
package com.miralia.somethingfeelsoffremasteredmod.events.meta;

import com.miralia.somethingfeelsoffremasteredmod.MiraLia;
import com.miralia.somethingfeelsoffremasteredmod.core.director.EventContext;
import com.miralia.somethingfeelsoffremasteredmod.core.director.EventFamily;
import com.miralia.somethingfeelsoffremasteredmod.core.director.EventKind;
import com.miralia.somethingfeelsoffremasteredmod.core.director.EventTier;
import com.miralia.somethingfeelsoffremasteredmod.core.director.HorrorEvent;
import com.miralia.somethingfeelsoffremasteredmod.core.safety.ShieldManager;
import com.miralia.somethingfeelsoffremasteredmod.core.safety.ShieldReason;
import com.miralia.somethingfeelsoffremasteredmod.net.MetaKind;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Vec3i;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * The long save. While the screen covers them, the player is quietly turned
 * around and moved a few blocks behind where they were looking. No block ever
 * changes.
 *
 * It only fires when forced or when nobody else is near, and a move is
 * additionally refused if another player is within the witness radius when
 * the screen closes.
 */
public final class LongSaveEvent extends HorrorEvent {

    public static final String ID = "long_save";
    /**
     * findSpot tries 5, then 4, then 3 blocks back, farthest first.
     */
    public static final int BACK_BLOCKS = 5;
    /**
     * Compared squared in someoneWatching, so 48 becomes 2304.
     */
    public static final double WITNESS_RADIUS = 48.0;

    /** The shield sent for the player and whether it was forced. */
    private record Pending(int shieldId, boolean forced) {}
    /**
     * Keyed by player UUID and shared by all players. A newer send replaces an older entry, and
     * forget drops one without moving anyone.
     */
    private static final Map<UUID, Pending> PENDING = new HashMap<>();

    @Override public String id() { return ID; }
    @Override public EventFamily family() { return EventFamily.META; }
    @Override public EventKind kind() { return EventKind.PERCEIVED; }
    @Override public EventTier tier() { return EventTier.MINOR; }
    @Override public int minPhase() { return 4; }
    @Override public int cooldownSeconds() { return 7200; }
    @Override public float tensionDelta() { return 8f; }

    /**
     * The spot found here only proves one exists now. onClosed searches again, because the player
     * may move while the screen is up.
     */
    @Override public boolean canRun(EventContext ctx) {
        return MetaSender.ready(ctx) && ctx.safeState()
                && (ctx.forced() || ctx.aloneWithin(WITNESS_RADIUS))
                && findSpot(ctx.player()).isPresent();
    }

    @Override public boolean run(EventContext ctx) {
        return send(ctx);
    }

    static boolean send(EventContext ctx) {
        // Passed as both tick arguments to sendShielded.
        int ticks = MetaSender.seconds(ctx, 8, 20);
        int shield = MetaSender.sendShielded(ctx.player(), MetaKind.LONG_SAVE,
                ShieldReason.LONG_SAVE, MetaSender.seed(ctx), ticks, ticks);
        if (shield == 0) return false;
        // The forced flag is kept so onClosed can skip the witness recheck for forced runs.
        PENDING.put(ctx.player().getUUID(), new Pending(shield, ctx.forced()));
        return true;
    }

    /** Called when the shield closes: the movement fires when the save ends. */
    public static void onClosed(ServerPlayer player, int shieldId) {
        Pending p = PENDING.get(player.getUUID());
        // A different id means the closing shield is not the one stored for this player. The
        // stored entry stays for its own close.
        if (p == null || p.shieldId() != shieldId) return;
        // Removed before the remaining checks, so a close that is refused for reason or witnesses
        // still consumes the entry, and the move can run at most once per send.
        PENDING.remove(player.getUUID());
        // Only move if the shield is still a long save one.
        boolean stillOurs = ShieldManager.get(shieldId)
                .map(s -> s.reason() == ShieldReason.LONG_SAVE).orElse(false);
        if (!stillOurs) return;
        // Recheck for witnesses unless forced.
        if (!p.forced() && someoneWatching(player)) return;

        // Example: a yaw of 170 plus 180 gives 350, which wrapDegrees folds to -10.
        float yaw = Mth.wrapDegrees(player.getYRot() + 180f);
        Optional<BlockPos> spot = findSpot(player);
        if (spot.isPresent()) {
            BlockPos s = spot.get();
            // The +0.5 centres the player on the block in X and Z. Y is the block's bottom, which
            // is the top of the floor block below.
            player.teleportTo(player.serverLevel(), s.getX() + 0.5, s.getY(), s.getZ() + 0.5,
                    yaw, player.getXRot());
        } else {
            // No spot is found at close time, so the player keeps their position and is only
            // turned around.
            player.teleportTo(player.serverLevel(), player.getX(), player.getY(), player.getZ(),
                    yaw, player.getXRot());
        }
        // Head yaw is set to the same value as the body yaw passed to teleportTo.
        player.setYHeadRot(yaw);
        MiraLia.LOGGER.debug("[SFO] long save moved {} to {}",
                player.getGameProfile().getName(), spot.map(Vec3i::toShortString).orElse("(turned only)"));
    }

    private static boolean someoneWatching(ServerPlayer player) {
        for (ServerPlayer other : player.serverLevel().players()) {
            // Neither the player themself nor spectators count as witnesses.
            if (other == player || other.isSpectator()) continue;
            if (other.distanceToSqr(player) <= WITNESS_RADIUS * WITNESS_RADIUS) return true;
        }
        return false;
    }

    static void forget(UUID player) {
        PENDING.remove(player);
    }

    /** A safe standing spot between 3 and BACK_BLOCKS blocks along -look from the player. */
    static Optional<BlockPos> findSpot(ServerPlayer player) {
        ServerLevel level = player.serverLevel();
        Vec3 look = player.getLookAngle();
        // The vertical part is dropped so looking up or down does not shorten the step backwards.
        Vec3 horizontal = new Vec3(look.x, 0, look.z);
        // When looking almost straight up or down, the horizontal length is under 0.01 and would
        // normalize badly. The fallback is the yaw's direction at pitch 0.
        if (horizontal.lengthSqr() < 1.0E-4) horizontal = Vec3.directionFromRotation(0, player.getYRot());
        horizontal = horizontal.normalize();
        for (int back = BACK_BLOCKS; back >= 3; back--) {
            // Subtracting steps behind the facing direction. Example: at (0, 64, 0) facing +Z,
            // back 5 targets (0, 64, -5).
            Vec3 target = player.position().subtract(horizontal.scale(back));
            // The small lift keeps a feet height a hair under a block boundary, such as 63.9999,
            // from rounding down into the floor block.
            BlockPos base = BlockPos.containing(target.x, player.getY() + 0.01, target.z);
            // Heights are tried nearest first, alternating up and down, up to 3 blocks either way.
            // The first standable cell at the farthest distance wins.
            for (int dy : new int[] {0, 1, -1, 2, -2, 3, -3}) {
                BlockPos feet = base.above(dy);
                if (standable(level, feet)) return Optional.of(feet);
            }
        }
        return Optional.empty();
    }

    private static boolean standable(ServerLevel level, BlockPos feet) {
        // Unloaded feet or floor cells make the spot unusable.
        if (!level.isLoaded(feet) || !level.isLoaded(feet.below())) return false;
        if (!level.getWorldBorder().isWithinBounds(feet)) return false;
        BlockState floor = level.getBlockState(feet.below());
        // The floor needs a sturdy top face and must not be a hazard block.
        if (!floor.isFaceSturdy(level, feet.below(), Direction.UP) || dangerous(floor)) return false;
        for (BlockPos p : new BlockPos[] {feet, feet.above()}) {
            BlockState s = level.getBlockState(p);
            // The feet cell and the head cell above it must both have no collision shape and no
            // fluid, so a spot always offers two clear cells over a solid floor.
            if (!s.getCollisionShape(level, p).isEmpty()) return false;
            if (!s.getFluidState().isEmpty()) return false;
            if (dangerous(s)) return false;
        }
        return true;
    }

    /**
     * Applied to the floor and to both body cells in standable.
     */
    private static boolean dangerous(BlockState state) {
        return state.is(BlockTags.FIRE) || state.is(BlockTags.CAMPFIRES)
                || state.is(Blocks.MAGMA_BLOCK) || state.is(Blocks.SWEET_BERRY_BUSH)
                || state.is(Blocks.WITHER_ROSE) || state.is(Blocks.POWDER_SNOW)
                || state.is(Blocks.CACTUS) || state.is(Blocks.LAVA);
    }
}
