package com.miralia.somethingfeelsoffremasteredmod.events.change;

import com.miralia.somethingfeelsoffremasteredmod.core.director.EventContext;
import com.miralia.somethingfeelsoffremasteredmod.core.director.Sightlines;
import com.miralia.somethingfeelsoffremasteredmod.core.schedule.BlockEditBudget;
import com.miralia.somethingfeelsoffremasteredmod.world.hearth.HearthAnchor;
import com.miralia.somethingfeelsoffremasteredmod.world.hearth.HearthManager;
import com.miralia.somethingfeelsoffremasteredmod.world.props.PropTracker;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetCarriedItemPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.tags.TagKey;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.StandingSignBlock;
import net.minecraft.world.level.block.WallSignBlock;
import net.minecraft.world.level.block.entity.SignBlockEntity;
import net.minecraft.world.level.block.entity.SignText;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.RotationSegment;
import net.minecraft.world.phys.Vec3;

/**
 * Small helpers shared by the Change events: edit permissions, safe-spot search,
 * sight checks, sign placement and player placement.
 *
 * <p>{@link #mayEdit} combines the hearth rule ({@link #homeAllows}) with
 * {@link EventContext#mayEditReal}, so no event restates either.</p>
 */
final class ChangeKit {

    private ChangeKit() {
    }

    /**
     * Block tags in the mod's namespace. Their contents come from tag data files, not from this
     * class.
     */
    static final TagKey<Block> PROP_SAFE = TagKey.create(Registries.BLOCK,
            ResourceLocation.fromNamespaceAndPath("miralia", "prop_safe"));

    static final TagKey<Block> NATURAL_TERRAIN = TagKey.create(Registries.BLOCK,
            ResourceLocation.fromNamespaceAndPath("miralia", "natural_terrain"));

    /** Maximum sign-line length; {@link #clip} cuts longer text. */
    static final int SIGN_LINE = 15;

    // --- the hearth rule -----------------------------------------------------

    static boolean inHearth(EventContext ctx, BlockPos pos) {
        return HearthManager.inHearth(ctx.player(), ctx.level(), pos);
    }

    /**
     * Outside the hearth everything is allowed. Inside it, edits whose subject is
     * the player's own thing ({@code playersThing}) need
     * {@link EventContext#homeTamperingStarted}; other edits need a forced event
     * or phase 3 or later.
     */
    static boolean homeAllows(EventContext ctx, BlockPos pos, boolean playersThing) {
        if (!inHearth(ctx, pos)) return true;
        // Phase 3 is the first phase where non-player edits inside the hearth are allowed without
        // forcing.
        return playersThing ? ctx.homeTamperingStarted() : (ctx.forced() || ctx.phaseId() >= 3);
    }

    /** The hearth rule, then the context's real-edit check. */
    static boolean mayEdit(EventContext ctx, BlockPos pos, boolean playersThing) {
        // The hearth rule is checked first and short-circuits, so mayEditReal is only asked for
        // positions the hearth rule already allows.
        return homeAllows(ctx, pos, playersThing) && ctx.mayEditReal(pos);
    }

    /** The hearth, but only while it is in THIS dimension. */
    static Optional<HearthAnchor> hearthHere(EventContext ctx) {
        // A hearth in another dimension gives empty, so callers never compare positions across
        // dimensions.
        return HearthManager.resolve(ctx.player())
                .filter(a -> a.dimension().equals(ctx.level().dimension()));
    }

    // --- block vocabulary ----------------------------------------------------

    static boolean isTorch(BlockState state) {
        return state.is(Blocks.TORCH) || state.is(Blocks.WALL_TORCH)
                || state.is(Blocks.SOUL_TORCH) || state.is(Blocks.SOUL_WALL_TORCH);
    }

    static boolean isWallTorch(BlockState state) {
        return state.is(Blocks.WALL_TORCH) || state.is(Blocks.SOUL_WALL_TORCH);
    }

    /** Only air counts as free. */
    static boolean isFree(BlockState state) {
        // Fluids, plants and other replaceable blocks are not free. The sign helpers apply the
        // same air-only rule.
        return state.isAir();
    }

    static boolean dangerous(BlockState state) {
        return state.is(BlockTags.FIRE) || state.is(BlockTags.CAMPFIRES)
                || state.is(Blocks.MAGMA_BLOCK) || state.is(Blocks.CACTUS)
                || state.is(Blocks.SWEET_BERRY_BUSH) || state.is(Blocks.POWDER_SNOW)
                || state.is(Blocks.WITHER_ROSE) || state.is(Blocks.POINTED_DRIPSTONE)
                || state.getFluidState().is(FluidTags.LAVA);
    }

    /**
     * Can a body stand here safely: loaded, a sturdy non-dangerous floor below,
     * and two blocks of space without collision, fluid, danger, beds or portals.
     */
    static boolean standable(ServerLevel level, BlockPos feet) {
        // Both blocks are checked for loading first, so the reads below stay within loaded chunks.
        if (!level.isLoaded(feet) || !level.isLoaded(feet.below())) return false;
        BlockPos below = feet.below();
        BlockState floor = level.getBlockState(below);
        // The floor needs a full supporting top face, so slabs, fences and similar partial tops
        // are rejected.
        if (!floor.isFaceSturdy(level, below, Direction.UP) || dangerous(floor)) return false;
        // Feet and head: the two blocks a standing player occupies.
        for (BlockPos p : new BlockPos[]{feet, feet.above()}) {
            BlockState state = level.getBlockState(p);
            // Any collision shape rejects the spot, even a partial one. Fluids are tested
            // separately because water has no collision shape.
            if (!state.getCollisionShape(level, p).isEmpty()) return false;
            if (!state.getFluidState().isEmpty()) return false;
            if (dangerous(state)) return false;
            if (state.is(BlockTags.BEDS) || state.is(BlockTags.PORTALS)) return false;
        }
        return true;
    }

    /**
     * A random safe spot whose horizontal distance from {@code around} lies in
     * {@code [minR, maxR]}, or empty. Each column is tried one block below, level
     * and one block above. Never returns {@code avoid}.
     */
    static Optional<BlockPos> standableNear(ServerLevel level, BlockPos around, int minR, int maxR,
                                            RandomSource random, @Nullable BlockPos avoid) {
        List<BlockPos> spots = new ArrayList<>();
        // Scans the whole square, (2*maxR+1)^2 columns with up to three heights each. With maxR 8
        // that is 289 columns and up to 867 standable checks.
        for (int dx = -maxR; dx <= maxR; dx++) {
            for (int dz = -maxR; dz <= maxR; dz++) {
                int d2 = dx * dx + dz * dz;
                // Keeps a ring. With minR 3 and maxR 5, (3,4) has d2 25 and is kept, while (1,1)
                // has d2 2 and is dropped. If minR is greater than maxR, nothing is kept.
                if (d2 < minR * minR || d2 > maxR * maxR) continue;
                // The lowest standable height in the column is taken and the column stops there.
                // Each column adds at most one spot, so every column is equally likely to be
                // picked. A skipped avoid position moves on to the next height.
                for (int dy = -1; dy <= 1; dy++) {
                    BlockPos p = around.offset(dx, dy, dz);
                    if (avoid != null && p.equals(avoid)) continue;
                    if (standable(level, p)) {
                        spots.add(p);
                        break;
                    }
                }
            }
        }
        if (spots.isEmpty()) return Optional.empty();
        return Optional.of(spots.get(random.nextInt(spots.size())));
    }

    // --- faces ----------------------------------------------------------------

    /** The horizontal direction for a yaw. */
    static Direction direction(float yaw) {
        return Direction.fromYRot(yaw);
    }

    /** Yaw (Minecraft convention) that points from {@code from} at {@code to}. */
    static float yawTo(Vec3 from, Vec3 to) {
        double dx = to.x - from.x;
        double dz = to.z - from.z;
        // atan2 measures the angle from +X. Subtracting 90 turns it into Minecraft yaw, where 0
        // faces +Z. For example, a target straight at +Z gives 90-90 = 0, and a target at -X gives
        // 180-90 = 90. The result is not normalised and lies in (-270, 90].
        return (float) (Mth.atan2(dz, dx) * (180.0 / Math.PI)) - 90.0F;
    }

    // --- sight ---------------------------------------------------------------

    /** True if the player can see the centre of {@code pos}. */
    static boolean playerSees(ServerPlayer player, BlockPos pos) {
        return Sightlines.canSee(player, Vec3.atCenterOf(pos));
    }

    /** True if no non-spectator player is within {@code radius} of {@code pos}. */
    static boolean nobodyNear(ServerLevel level, BlockPos pos, double radius) {
        Vec3 centre = Vec3.atCenterOf(pos);
        for (ServerPlayer other : level.players()) {
            if (other.isSpectator()) continue;
            // Squared distances are compared, so no square root is taken. The other player's feet
            // position is measured against the block centre.
            if (other.position().distanceToSqr(centre) <= radius * radius) return false;
        }
        return true;
    }

    /**
     * True if at least one OTHER non-spectator player can see any part of the
     * player — feet, middle, or eyes.
     */
    static boolean othersSee(ServerPlayer player) {
        // Three sample points mean a player partly hidden behind a block still counts as seen. The
        // feet point is lifted 0.2 so it sits above the floor surface rather than on it.
        Vec3 feet = player.position().add(0, 0.2, 0);
        Vec3 middle = player.position().add(0, player.getBbHeight() * 0.5, 0);
        Vec3 head = player.getEyePosition();
        for (ServerPlayer other : player.serverLevel().players()) {
            if (other == player || other.isSpectator()) continue;
            if (Sightlines.canSee(other, feet)
                    || Sightlines.canSee(other, middle)
                    || Sightlines.canSee(other, head)) {
                return true;
            }
        }
        return false;
    }

    /**
     * True while the player's gate deadline is still ahead and no more than
     * {@code window} away; otherwise any entry is removed and false is returned.
     */
    static boolean waiting(Map<UUID, Long> gate, UUID player, long now, long window) {
        Long next = gate.get(player);
        if (next == null) return false;
        // For example, with next 1000 and window 200, now 900 waits. Now 700 (300 ahead) or now
        // 1000 drops the entry, so a deadline too far ahead is treated as stale as well.
        if (now < next && next - now <= window) return true;
        gate.remove(player);
        return false;
    }

    // --- signs ---------------------------------------------------------------

    /** An oak wall sign facing {@code facing}, if {@code pos} is air and the sign can survive there. */
    @Nullable
    static BlockState wallSign(ServerLevel level, BlockPos pos, Direction facing) {
        BlockState state = Blocks.OAK_WALL_SIGN.defaultBlockState().setValue(WallSignBlock.FACING, facing);
        // Only air is accepted, so grass, snow layers and other replaceable blocks block the sign.
        if (!level.getBlockState(pos).isAir()) return null;
        if (!state.canSurvive(level, pos)) return null;
        return state;
    }

    /** A standing oak sign turned to face a viewer with the given yaw. */
    @Nullable
    static BlockState standingSign(ServerLevel level, BlockPos pos, float viewerYaw) {
        BlockState state = Blocks.OAK_SIGN.defaultBlockState()
                .setValue(StandingSignBlock.ROTATION, RotationSegment.convertToSegment(viewerYaw + 180.0F));
        if (!level.getBlockState(pos).isAir()) return null;
        if (!state.canSurvive(level, pos)) return null;
        return state;
    }

    /**
     * Place the sign through the prop tracker, then write its lines. Returns false
     * only if the tracker refuses the placement.
     */
    static boolean placeSign(ServerLevel level, BlockPos pos, BlockState sign,
                             UUID owner, Component... lines) {
        // Placing through PropTracker records the owner, so PropTracker.revertAll can later remove
        // the sign. The placement is charged to the TAMPERING channel.
        if (!PropTracker.placeAmbient(level, pos, sign, owner, BlockEditBudget.Channel.TAMPERING)) {
            return false;
        }
        // The result of writeSign is not checked, so true is returned once the tracker has
        // accepted the block.
        writeSign(level, pos, lines);
        return true;
    }

    /** Write up to four lines to an existing sign and wax it. */
    static boolean writeSign(ServerLevel level, BlockPos pos, Component... lines) {
        if (!(level.getBlockEntity(pos) instanceof SignBlockEntity sign)) return false;
        SignText text = new SignText();
        // Lines past the fourth are ignored. A null entry leaves that line blank.
        for (int i = 0; i < Math.min(4, lines.length); i++) {
            if (lines[i] != null) text = text.setMessage(i, lines[i]);
        }
        // true writes the front side of the sign.
        sign.setText(text, true);
        // Waxing keeps players from editing the text.
        sign.setWaxed(true);
        return true;
    }

    /** Cut text to the sign-line length. */
    static String clip(String text) {
        // Counts UTF-16 chars. A 20-char string keeps its first 15.
        return text.length() <= SIGN_LINE ? text : text.substring(0, SIGN_LINE);
    }

    // --- player state --------------------------------------------------------

    /**
     * Select a hotbar slot and tell the client, since changing the selection on
     * the server is not synced by itself.
     */
    static void selectSlot(ServerPlayer player, int slot) {
        // A slot outside the hotbar is ignored without any effect.
        if (!Inventory.isHotbarSlot(slot)) return;
        player.getInventory().selected = slot;
        player.connection.send(new ClientboundSetCarriedItemPacket(slot));
    }

    /** Teleport to the centre of {@code feet} with the given yaw and pitch. */
    static void place(ServerPlayer player, BlockPos feet, float yaw, float pitch) {
        player.teleportTo(player.serverLevel(), feet.getX() + 0.5, feet.getY(), feet.getZ() + 0.5, yaw, pitch);
        // Set separately, so the head faces the same way as the teleported body.
        player.setYHeadRot(yaw);
    }
}
