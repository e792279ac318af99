/*
 * Stateless helpers that find, reuse or place the physical props of a finale scene around a
 * player: an anchor near the hearth, beds, doors, a ghost light, signs and a mark, plus a
 * door-closing sweep and proximity cues. Lookups prefer recorded data (hearth, ledger, index) and
 * fall back to scanning a loaded volume around the anchor. The placement helpers walk candidates
 * from spiral in near-to-far order and test each with standable. They place through
 * PropTracker.placeAmbient on the FINALE_PROPS budget channel under the owner's UUID and return
 * the first position used, or empty.
 */
package com.miralia.somethingfeelsoffremasteredmod.finale;

import com.miralia.somethingfeelsoffremasteredmod.block.GhostLightBlock;
import com.miralia.somethingfeelsoffremasteredmod.block.GhostLightIndex;
import com.miralia.somethingfeelsoffremasteredmod.block.SpikeMarkBlock;
import com.miralia.somethingfeelsoffremasteredmod.core.director.DirectorHooks;
import com.miralia.somethingfeelsoffremasteredmod.core.ledger.Ledger;
import com.miralia.somethingfeelsoffremasteredmod.core.perceive.Cue;
import com.miralia.somethingfeelsoffremasteredmod.core.perceive.CueSender;
import com.miralia.somethingfeelsoffremasteredmod.core.schedule.BlockEditBudget;
import com.miralia.somethingfeelsoffremasteredmod.events.change.ChangeInfo;
import com.miralia.somethingfeelsoffremasteredmod.registry.ModAttachments;
import com.miralia.somethingfeelsoffremasteredmod.registry.ModBlocks;
import com.miralia.somethingfeelsoffremasteredmod.world.hearth.HearthDoor;
import com.miralia.somethingfeelsoffremasteredmod.world.props.PropTracker;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.StandingSignBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.SignBlockEntity;
import net.minecraft.world.level.block.entity.SignText;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.Vec3;

/** Low-level finale stage helpers: placed props, doors, beds, and perception cues. */
public final class FinaleStage {
    private FinaleStage() {}

    /**
     * Cap on the positions slam collects; the scan stops at this many, so one sweep closes and
     * charges for at most 256 blocks.
     */
    public static final int SLAM_MAX_BLOCKS = 256;
    /**
     * Line width handed to wrap for sign text; placeSign asks for at most 4 lines of this width.
     */
    public static final int SIGN_LINE_CHARS = 15;

    /**
     * Returns the hearth only when it is in the player's dimension, loaded, and within 96 blocks
     * (squared distance at most 9216); a hearth 100 blocks away gives 10000 and falls back to the
     * player's own block.
     */
    public static GlobalPos stageAnchor(ServerPlayer player) {
        Optional<GlobalPos> hearth = DirectorHooks.hearth(player);
        if (hearth.isPresent()
                && hearth.get().dimension() == player.level().dimension()
                && hearth.get().pos().distSqr(player.blockPosition()) <= 96.0 * 96.0
                && player.level().isLoaded(hearth.get().pos())) return hearth.get();
        return GlobalPos.of(player.level().dimension(), player.blockPosition());
    }

    /** Find a real bed at or beside a position. */
    public static Optional<BlockPos> bedAt(Level level, BlockPos anchor) {
        // Checks the 27 positions of the 3x3x3 cube around the anchor, anchor included, and
        // returns the first bed in iteration order, which may be a head or a foot part;
        // immutable() is needed because betweenClosed reuses one mutable position.
        for (BlockPos pos : BlockPos.betweenClosed(anchor.offset(-1, -1, -1), anchor.offset(1, 1, 1))) {
            if (level.isLoaded(pos) && level.getBlockState(pos).is(BlockTags.BEDS)) return Optional.of(pos.immutable());
        }
        return Optional.empty();
    }

    /**
     * A bed's head lies one block along its FACING from the foot, so a foot maps there; head parts
     * and non-bed blocks are returned unchanged.
     */
    public static BlockPos bedHead(Level level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        if (state.getBlock() instanceof BedBlock && state.getValue(BedBlock.PART) == BedPart.FOOT) {
            return pos.relative(state.getValue(BedBlock.FACING));
        }
        return pos;
    }

    /** Standing place beside the bed, else a nearby standable spot, else above the bed. */
    public static Vec3 standUpPosition(ServerLevel level, BlockPos bed) {
        // Uses the vanilla stand-up search with the bed's facing; failing that, the first
        // standable spot within radius 3, and as a last resort the block above the bed, each as a
        // bottom-centre point.
        BlockState state = level.getBlockState(bed);
        if (state.getBlock() instanceof BedBlock) {
            var stand = BedBlock.findStandUpPosition(
                    EntityType.PLAYER, level, bed,
                    state.getValue(BedBlock.FACING), 0.0f);
            if (stand.isPresent()) return stand.get();
        }
        return findStandable(level, bed, 3).map(Vec3::atBottomCenterOf).orElse(Vec3.atBottomCenterOf(bed.above()));
    }

    /** Ledger material palette lookup with a plain white bed fallback. */
    public static Block bedBlock(Ledger ledger) {
        // Picks the palette entry whose path ends in "_bed" with the highest count; the comparison
        // is strict, so ties keep the first seen and counts of zero never win. Example: red_bed 3
        // and white_bed 5 give white_bed.
        Map<ResourceLocation, Integer> palette = ledger.palette();
        ResourceLocation best = null;
        int count = 0;
        for (var e : palette.entrySet()) {
            if (e.getKey().getPath().endsWith("_bed") && e.getValue() > count) {
                best = e.getKey(); count = e.getValue();
            }
        }
        if (best != null) {
            // An id that does not resolve to a BedBlock falls through to the white bed.
            Block block = BuiltInRegistries.BLOCK.get(best);
            if (block instanceof BedBlock) return block;
        }
        return Blocks.WHITE_BED;
    }

    /** Place a prop bed, owner-tagged. */
    public static Optional<BlockPos> placePropBed(
            ServerLevel level, BlockPos near, Block bedBlock, UUID owner, int radius) {
        // Each spiral position is tried as the foot with each horizontal direction for the head,
        // and both blocks must be standable; any failed placement ends the search with empty
        // rather than moving on to the next spot.
        for (BlockPos foot : spiral(near, radius)) {
            for (Direction dir : Direction.Plane.HORIZONTAL) {
                BlockPos head = foot.relative(dir);
                if (!standable(level, foot) || !standable(level, head)) continue;
                BlockState f = bedBlock.defaultBlockState().setValue(BedBlock.FACING, dir)
                        .setValue(BedBlock.PART, BedPart.FOOT);
                BlockState h = f.setValue(BedBlock.PART, BedPart.HEAD);
                // A bed is two placements, so at least 2 edits must remain before the foot goes
                // down.
                if (BlockEditBudget.remaining(BlockEditBudget.Channel.FINALE_PROPS) < 2) return Optional.empty();
                if (!PropTracker.placeAmbient(
                        level, foot, f, owner, BlockEditBudget.Channel.FINALE_PROPS)) return Optional.empty();
                if (!PropTracker.placeAmbient(
                        level, head, h, owner, BlockEditBudget.Channel.FINALE_PROPS)) {
                    return Optional.empty();
                }
                // The foot is returned; bedHead turns it into the head position.
                return Optional.of(foot.immutable());
            }
        }
        return Optional.empty();
    }

    /**
     * Lights a ghost light near the anchor: the owner's recorded one first, then an
     * indexed or scanned one nearby, and only if none exists places a lit one.
     */
    public static Optional<BlockPos> lightTheGhostLight(
            ServerLevel level, BlockPos anchor, @Nullable BlockPos door, UUID owner) {
        // The owner's own recorded ghost light, if it is close enough to the anchor.
        ServerPlayer p = level.getServer().getPlayerList().getPlayer(owner);
        // An offline owner has no recorded ghost light, so the search starts at the index.
        var own = p == null ? Optional.<GlobalPos>empty()
                : ChangeInfo.ghostLight(p);
        // The recorded light counts only when it is in this dimension, loaded, still a
        // GhostLightBlock, and within 32 blocks of the anchor (squared distance at most 1024).
        if (own.isPresent()
                && own.get().dimension() == level.dimension()
                && level.isLoaded(own.get().pos())
                && level.getBlockState(own.get().pos()).getBlock() instanceof GhostLightBlock
                && own.get().pos().distSqr(anchor) <= 32.0 * 32.0) {
            GhostLightBlock.setLit(level, own.get().pos(), true);
            return Optional.of(own.get().pos());
        }

        // A ghost light the index already recorded nearby.
        for (BlockPos q : GhostLightIndex.get(level).within(anchor, 16.0)) {
            if (!level.isLoaded(q)) continue;
            if (level.getBlockState(q).getBlock() instanceof GhostLightBlock) {
                GhostLightBlock.setLit(level, q, true);
                return Optional.of(q);
            }
        }
        // Scan a small volume for one that is not indexed.
        for (BlockPos pos : BlockPos.betweenClosed(
                anchor.offset(-12, -4, -12), anchor.offset(12, 4, 12))) {
            if (!level.isLoaded(pos)) continue;
            if (level.getBlockState(pos).getBlock() instanceof GhostLightBlock) {
                GhostLightBlock.setLit(level, pos, true);
                return Optional.of(pos.immutable());
            }
        }
        // None found: place one lit, near the door or near (but not on) the anchor.
        for (BlockPos pos : spiral(door != null ? door : anchor, door != null ? 2 : 3)) {
            if (door == null && pos.distManhattan(anchor) < 2) continue;
            if (!standable(level, pos)) continue;
            BlockState light = ModBlocks.GHOST_LIGHT.get().defaultBlockState()
                    .setValue(GhostLightBlock.LIT, true);
            if (!PropTracker.placeAmbient(level, pos, light, owner,
                    BlockEditBudget.Channel.FINALE_PROPS)) return Optional.empty();
            // Only a newly placed light sends the witness cue; relit existing lights return
            // without one.
            CueSender.witnessReal(level, pos);
            return Optional.of(pos.immutable());
        }
        return Optional.empty();
    }

    /** Front door: the recorded hearth door, else the ledger's front door, else the
     *  most-opened door, else the nearest door found by scanning around the anchor. */
    public static Optional<BlockPos> hearthDoor(ServerPlayer player, ServerLevel level, BlockPos anchor) {
        // The three recorded sources share the same tests (same dimension, a DoorBlock there,
        // within 24 blocks, squared 576) and are returned as the lower half.
        Optional<GlobalPos> recorded = HearthDoor.of(player);
        if (recorded.isPresent()
                && recorded.get().dimension() == level.dimension()
                && isDoor(level, recorded.get().pos())
                && recorded.get().pos().distSqr(anchor) <= 24.0 * 24.0) {
            return Optional.of(lowerHalf(level, recorded.get().pos()));
        }
        Ledger ledger = player.getData(ModAttachments.LEDGER);
        Optional<GlobalPos> front = ledger.home().frontDoor();
        if (front.isPresent()
                && front.get().dimension() == level.dimension()
                && isDoor(level, front.get().pos())
                && front.get().pos().distSqr(anchor) <= 24.0 * 24.0) {
            return Optional.of(lowerHalf(level, front.get().pos()));
        }
        Optional<Ledger.DoorRecord> most = ledger.home().mostOpenedDoor();
        if (most.isPresent()
                && most.get().pos().dimension() == level.dimension()
                && isDoor(level, most.get().pos().pos())
                && most.get().pos().pos().distSqr(anchor) <= 24.0 * 24.0) {
            return Optional.of(lowerHalf(level, most.get().pos().pos()));
        }
        // Fallback scan of 25x7x25 positions keeps the door with the smallest squared distance;
        // ties keep the first found, and either half of a door maps to its lower half.
        BlockPos best = null;
        double bestDist = Double.MAX_VALUE;
        for (BlockPos pos : BlockPos.betweenClosed(anchor.offset(-12, -3, -12), anchor.offset(12, 3, 12))) {
            if (!level.isLoaded(pos) || !isDoor(level, pos)) continue;
            double d = pos.distSqr(anchor);
            if (d < bestDist) { bestDist = d; best = lowerHalf(level, pos); }
        }
        return Optional.ofNullable(best);
    }

    /**
     * The loaded test comes first, so no unloaded position is read.
     */
    private static boolean isDoor(Level level, BlockPos pos) {
        return level.isLoaded(pos) && level.getBlockState(pos).getBlock() instanceof DoorBlock;
    }

    /**
     * An upper door half maps to the block below it; anything else is returned as an immutable
     * copy.
     */
    private static BlockPos lowerHalf(Level level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        if (state.getBlock() instanceof DoorBlock
                && state.getValue(DoorBlock.HALF) == DoubleBlockHalf.UPPER) {
            return pos.below().immutable();
        }
        return pos.immutable();
    }

    /** Close open doors, trapdoors and fence gates nearby. Returns count. */
    public static int slam(ServerLevel level, BlockPos anchor) {
        // Collect every open block first, then close them in a second pass.
        List<BlockPos> open = new ArrayList<>();
        // Sweeps 25x17x25 positions around the anchor.
        for (BlockPos pos : BlockPos.betweenClosed(
                anchor.offset(-12, -8, -12), anchor.offset(12, 8, 12))) {
            if (!level.isLoaded(pos)) continue;
            BlockState state = level.getBlockState(pos);
            // A block qualifies only if it has an OPEN property that is true and is tagged as a
            // door, trapdoor or fence gate.
            if (!state.hasProperty(BlockStateProperties.OPEN)
                    || !state.getValue(BlockStateProperties.OPEN)) continue;
            if (!(state.is(BlockTags.DOORS) || state.is(BlockTags.TRAPDOORS) || state.is(BlockTags.FENCE_GATES)))
                continue;
            open.add(pos.immutable());
            if (open.size() >= SLAM_MAX_BLOCKS) break;
        }
        // One budget charge for the whole sweep.
        BlockEditBudget.take(BlockEditBudget.Channel.FINALE_PROPS, open.size());
        for (BlockPos pos : open) {
            BlockState state = level.getBlockState(pos);
            level.setBlock(pos, state.setValue(BlockStateProperties.OPEN, false), 50);
        }
        // Returns how many blocks were closed; a result of 256 means the scan stopped at the cap.
        return open.size();
    }

    /** Place a sign facing a position, waxed and with the given text. */
    public static Optional<BlockPos> placeSign(
            ServerLevel level, BlockPos near, BlockPos faceTowards, String text, UUID owner) {
        // Tries standable spots within radius 2 of near, nearest ring first.
        for (BlockPos pos : spiral(near, 2)) {
            if (!standable(level, pos)) continue;
            double dx = faceTowards.getX() - pos.getX();
            double dz = faceTowards.getZ() - pos.getZ();
            // Yaw in degrees toward the target, with +z at 0; a target at the same x and z gives
            // 0.
            float yaw = (float) Math.toDegrees(Math.atan2(-dx, dz));
            // Converts yaw into one of 16 sign rotations of 22.5 degrees each. Example: a target 5
            // blocks east gives dx 5, dz 0, yaw -90, -4 after rounding, and floorMod wraps it to
            // 12.
            int rotation = Math.floorMod(Math.round(yaw * 16.0f / 360.0f), 16);
            BlockState sign = Blocks.OAK_SIGN.defaultBlockState().setValue(StandingSignBlock.ROTATION, rotation);
            if (!PropTracker.placeAmbient(
                    level, pos, sign, owner, BlockEditBudget.Channel.FINALE_PROPS)) return Optional.empty();
            // If no sign block entity is present, the sign stays blank but the position is still
            // returned.
            BlockEntity be = level.getBlockEntity(pos);
            if (be instanceof SignBlockEntity signEntity) {
                SignText signText = new SignText();
                // Up to 4 wrapped lines fill the front lines from the top; unused lines keep
                // SignText's empty default.
                List<String> lines = wrap(text, SIGN_LINE_CHARS, 4);
                for (int i = 0; i < lines.size(); i++) {
                    signText = signText.setMessage(i, Component.literal(lines.get(i)));
                }
                signEntity.setText(signText, true);
                signEntity.setWaxed(true);
                signEntity.setChanged();
                // Sends the block update so clients receive the new text.
                level.sendBlockUpdated(pos, sign, sign, 3);
            }
            CueSender.witnessReal(level, pos);
            return Optional.of(pos.immutable());
        }
        return Optional.empty();
    }

    /** Format against the server language file, not the client language. */
    public static String serverText(String key, Object... args) {
        // getOrDefault gives back the key itself when the server language has no entry for it.
        String pattern = Language.getInstance().getOrDefault(key);
        try {
            return String.format(pattern, args);
        } catch (RuntimeException invalid) {
            return pattern;
        }
    }

    /** Whitespace wrap on visible characters. Longer unbroken tokens are split. */
    public static List<String> wrap(String text, int width, int maxLines) {
        // Width must be at least 1; at 0 the split loop never shortens a word. Blank text yields
        // an empty list.
        List<String> lines = new ArrayList<>();
        StringBuilder line = new StringBuilder();
        for (String word : text.trim().split("\\s+")) {
            // Flushes any partial line, then emits width-sized chunks; e.g. a 20-character word at
            // width 15 gives a 15-character line and carries the last 5 on.
            while (word.length() > width) {
                if (!line.isEmpty()) { lines.add(line.toString()); line.setLength(0); }
                lines.add(word.substring(0, width));
                word = word.substring(width);
            }
            // Starts a new line when the word plus a joining space would exceed width. Example:
            // "the quick brown fox" at width 9 gives "the quick" (3+1+5=9 fits) then "brown fox".
            if (line.length() + (line.isEmpty() ? 0 : 1) + word.length() > width) {
                lines.add(line.toString()); line.setLength(0);
            }
            if (!line.isEmpty()) line.append(' ');
            line.append(word);
        }
        if (!line.isEmpty()) lines.add(line.toString());
        // Lines past maxLines are dropped silently; the kept lines are copied out of the sublist.
        return lines.size() > maxLines ? new ArrayList<>(lines.subList(0, maxLines)) : lines;
    }

    public static Optional<BlockPos> secondBed(
            ServerLevel level, BlockPos anchor, @Nullable BlockPos firstBed) {
        // firstBed may be either half, so it is normalised to its head before comparing.
        BlockPos firstHead = firstBed == null ? null : bedHead(level, firstBed);
        // Counting only head parts finds each bed once; the first other bed in iteration order of
        // 25x9x25 positions is returned, not the nearest.
        for (BlockPos pos : BlockPos.betweenClosed(anchor.offset(-12, -4, -12), anchor.offset(12, 4, 12))) {
            if (!level.isLoaded(pos)) continue;
            BlockState state = level.getBlockState(pos);
            if (!(state.getBlock() instanceof BedBlock)
                    || state.getValue(BedBlock.PART) != BedPart.HEAD) continue;
            if (firstHead != null && firstHead.equals(pos)) continue;
            return Optional.of(pos.immutable());
        }
        return Optional.empty();
    }

    public static Optional<BlockPos> placePermanentMark(ServerLevel level, BlockPos bed, UUID owner) {
        for (BlockPos pos : spiral(bed, 2)) {
            // Skips the bed position itself, spots that are not standable, and spots resting on a
            // bed.
            if (pos.equals(bed) || !standable(level, pos)
                    || level.getBlockState(pos.below()).is(BlockTags.BEDS)) continue;
            // Set the permanent flag explicitly rather than relying on the default state.
            BlockState mark = ModBlocks.SPIKE_MARK.get().defaultBlockState();
            // The value is set only when the block state actually has that property.
            if (mark.hasProperty(SpikeMarkBlock.PERMANENT)) {
                mark = mark.setValue(SpikeMarkBlock.PERMANENT, true);
            }
            if (!PropTracker.placeAmbient(
                    level, pos, mark, owner, BlockEditBudget.Channel.FINALE_PROPS)) return Optional.empty();
            return Optional.of(pos.immutable());
        }
        return Optional.empty();
    }

    /**
     * A spot is standable when it and the block above are loaded air and the block below has a
     * sturdy top face, leaving room for a two-block-tall standing body.
     */
    public static boolean standable(Level level, BlockPos pos) {
        if (!level.isLoaded(pos) || !level.isLoaded(pos.above())) return false;
        BlockState at = level.getBlockState(pos);
        BlockState above = level.getBlockState(pos.above());
        BlockPos below = pos.below();
        return at.isAir() && above.isAir() && level.getBlockState(below).isFaceSturdy(level, below, Direction.UP);
    }

    public static Optional<BlockPos> findStandable(Level level, BlockPos near, int radius) {
        // Returns the first standable position in spiral order; offset already yields immutable
        // positions.
        for (BlockPos pos : spiral(near, radius)) if (standable(level, pos)) return Optional.of(pos);
        return Optional.empty();
    }

    /**
     * Lists rings by growing square radius, each ring in layers at dy 0, 1, -1, 2, -2; ring r has
     * 8r columns (1 at r 0), so radius 2 gives (1+8+16)*5 = 125 positions. The vertical reach
     * stays at 2 whatever the radius, and a negative radius gives an empty list.
     */
    public static List<BlockPos> spiral(BlockPos centre, int radius) {
        List<BlockPos> out = new ArrayList<>();
        for (int r = 0; r <= radius; r++) for (int dy : new int[] { 0, 1, -1, 2, -2 })
            for (int dx = -r; dx <= r; dx++) for (int dz = -r; dz <= r; dz++)
                if (Math.max(Math.abs(dx), Math.abs(dz)) == r) out.add(centre.offset(dx, dy, dz));
        return out;
    }

    /**
     * Queues the cue for every player in this level whose squared distance to pos is at most
     * radius squared, boundary included, which avoids a square root.
     */
    public static void cueNear(ServerLevel level, Vec3 pos, double radius, Cue cue) {
        for (ServerPlayer viewer : level.players()) {
            if (viewer.position().distanceToSqr(pos) <= radius * radius) CueSender.queue(viewer, cue);
        }
    }
}
