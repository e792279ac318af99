package com.miralia.somethingfeelsoffremasteredmod.events.sound;

import com.miralia.somethingfeelsoffremasteredmod.core.descent.DescentPhase;
import com.miralia.somethingfeelsoffremasteredmod.core.director.EventContext;
import com.miralia.somethingfeelsoffremasteredmod.core.director.EventFamily;
import com.miralia.somethingfeelsoffremasteredmod.core.director.EventKind;
import com.miralia.somethingfeelsoffremasteredmod.core.director.EventTier;
import com.miralia.somethingfeelsoffremasteredmod.core.director.HorrorEvent;
import com.miralia.somethingfeelsoffremasteredmod.registry.ModSounds;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * Environment sound with nobody to make it.
 *
 * <p>Each variant is gated on the player's situation (a forced run skips most of it):
 * {@code FLOORBOARD} | a creak from the wooden floor overhead or in a nearby roofed room, while
 * the player is indoors, alone within 16 blocks and in a wooden build. |
 * {@code CLOTH} | cloth shifting somewhere out of sight, once the player has held still and is
 * alone within 8 blocks (REHEARSAL and later). |
 * {@code RATTLE} | a handle at the closed home door, while the player is indoors at home and
 * inside it (WRONG_HOUSE and later). |
 *
 * <p>Weighted draw across whichever variants are available.
 */
public final class PresenceFoleyEvent extends HorrorEvent {

    public static final String ID = "presence_foley";

    public enum Variant { FLOORBOARD, CLOTH, RATTLE }

    /** Held still ~5 s for the cloth variant. */
    static final long CLOTH_STILL_TICKS = 100;

    @Override public String id() { return ID; }

    @Override public EventFamily family() { return EventFamily.SOUND; }

    @Override public EventKind kind() { return EventKind.PERCEIVED; }

    @Override public EventTier tier() { return EventTier.MINOR; }

    @Override public int minPhase() { return 2; }

    @Override public int cooldownSeconds() { return 15 * 60; }

    @Override public float tensionDelta() { return 4F; }

    @Override
    public boolean canRun(EventContext ctx) {
        // variants() is built here and built again in run(), so both see the same checks; an empty
        // list means nothing could play.
        return !ctx.player().isSleeping() && !variants(ctx).isEmpty();
    }

    /**
     * The variants worth rolling right now.
     *
     * @param ctx the event context
     * @return the viable variants
     */
    static List<Variant> variants(EventContext ctx) {
        ServerPlayer player = ctx.player();
        List<Variant> out = new ArrayList<>(3);
        // The sky check starts one block above the feet block, so any roof over the player's head
        // counts as indoors.
        boolean indoors = !player.level().canSeeSky(player.blockPosition().above());
        // A forced run bypasses the situation checks; the creak still needs a wooden build.
        boolean forced = ctx.forced();

        // The creak only counts while the player is under cover, alone, and in a wooden build.
        if (((forced || (indoors && ctx.aloneWithin(16))) && inWoodenBuild(player))) {
            out.add(Variant.FLOORBOARD);
        }
        // && binds tighter than ||, so forced skips both the stillness and the solitude test, but
        // never the phase gate.
        if (ctx.phase().atLeast(DescentPhase.REHEARSAL)
                && (forced || SoundStaging.stillTicks(player) >= CLOTH_STILL_TICKS
                        && ctx.aloneWithin(8))) {
            out.add(Variant.CLOTH);
        }
        if (ctx.phase().atLeast(DescentPhase.WRONG_HOUSE)
                && (forced || (indoors && ctx.atHome()))) {
            // A forced run skips indoors and home, but the door itself must still be loaded,
            // closed, in the same dimension and at least 2.5 blocks away.
            Optional<HomeSpots.HearthDoor> door = HomeSpots.hearthDoor(player);
            // Only a loaded, closed door in the player's dimension, not right beside the player.
            if (door.isPresent() && door.get().loaded() && !door.get().open()
                    && door.get().pos().dimension() == player.level().dimension()
                    && door.get().centre().distanceTo(player.position()) >= 2.5
                    // Unless forced, the player has to be on the inside of the door.
                    && (forced || door.get().isInside(player.position()))) {
                out.add(Variant.RATTLE);
            }
        }
        return out;
    }

    @Override
    public boolean run(EventContext ctx) {
        List<Variant> options = variants(ctx);
        ServerPlayer player = ctx.player();
        // Near-empty list, so a redraw loop is free.
        while (!options.isEmpty()) {
            // Each drawn variant is removed, so each is tried at most once and the loop ends after
            // at most three draws.
            Variant pick = pick(options, ctx.random());
            options.remove(pick);
            // A variant whose spot is dead falls through to the next live one.
            switch (pick) {
                // This continue applies to the while loop, skipping the return and drawing again
                // from what is left.
                case FLOORBOARD -> { if (!floorboard(player, ctx.random())) continue; }
                case CLOTH -> { if (!cloth(player, ctx.random())) continue; }
                case RATTLE -> { if (!rattle(player)) continue; }
            }
            return true;
        }
        return false;
    }

    /**
     * Draws one variant, weighted slightly toward the home door.
     *
     * @param options the viable variants (non-empty)
     * @param random the event's random
     * @return the pick
     */
    private static Variant pick(List<Variant> options, RandomSource random) {
        int total = 0;
        for (Variant v : options) total += weight(v);
        // total is always positive, which nextInt needs: the list is non-empty and every weight is
        // at least 2. With all three variants total is 7: RATTLE 3/7, the others 2/7 each.
        int roll = random.nextInt(total);
        for (Variant v : options) {
            roll -= weight(v);
            if (roll < 0) return v;
        }
        // Only reached if the loop falls through, which cannot happen while roll starts below
        // total.
        return options.get(0);
    }

    private static int weight(Variant v) {
        return v == Variant.RATTLE ? 3 : 2;
    }

    // ----- wood build proof -----

    /**
     * True when the block underfoot is wood, or the first solid block within 4 blocks above the
     * player's head is.
     *
     * @param player the player
     * @return whether the player is in a wooden build
     */
    static boolean inWoodenBuild(ServerPlayer player) {
        ServerLevel level = player.serverLevel();
        // Standing on wood is already a wooden floor.
        if (isWood(level.getBlockState(player.getOnPos()))) return true;
        // Otherwise look up to the ceiling: a stone floor under a wooden ceiling still counts.
        BlockPos head = BlockPos.containing(player.getEyePosition());
        for (int dy = 1; dy <= 4; dy++) {
            BlockPos p = head.above(dy);
            BlockState state = level.getBlockState(p);
            // Blocks with no collision are skipped, so the first solid block decides; a solid
            // non-wood ceiling returns false at once.
            if (state.getCollisionShape(level, p).isEmpty()) continue;
            return isWood(state);
        }
        return false;
    }

    static boolean isWood(BlockState state) {
        return state.is(BlockTags.PLANKS) || state.is(BlockTags.WOODEN_SLABS)
                || state.is(BlockTags.LOGS) || state.is(BlockTags.WOODEN_STAIRS)
                || state.getSoundType().getStepSound().getLocation().getPath().contains("wood");
    }

    // ----- floorboard creak -----

    /**
     * A creak from the boards: the floor above or a nearby room, tried in random order with the
     * other as fallback.
     *
     * @param player the player
     * @param random the event's random
     * @return whether a creak played
     */
    private static boolean floorboard(ServerPlayer player, RandomSource random) {
        // The coin flip sets the order; the fallback supplier only runs, and only draws
        // randomness, when the first lookup comes back empty.
        Optional<Vec3> spot = random.nextBoolean() ? above(player, random).or(() -> nextRoom(player, random)) : nextRoom(player, random).or(() -> above(player, random));
        if (spot.isEmpty()) return false;
        // Pitch falls between 0.9 and 1.05.
        float pitch = 0.9f + random.nextFloat() * 0.15f;
        SoundStaging.playShared(player, ModSounds.FLOORBOARD_CREAK.value(), spot.get(), 0.38f, pitch, SoundSource.AMBIENT);
        return true;
    }

    /**
     * A walking point on the floor above the player: the first solid block within 4 blocks over
     * the column must be wood with two passable blocks on top of it.
     *
     * @param player the player
     * @param random the event's random
     * @return the position above, or empty
     */
    private static Optional<Vec3> above(ServerPlayer player, RandomSource random) {
        ServerLevel level = player.serverLevel();
        BlockPos head = BlockPos.containing(player.getEyePosition());
        // Try the column over them first, then small offsets, a few times over.
        for (int attempt = 0; attempt < 6; attempt++) {
            // Attempt 0 is the column straight overhead; later attempts shift x and z by -2 to 2
            // each, and may repeat a column.
            BlockPos column = attempt == 0 ? head : head.offset(random.nextInt(5) - 2, 0, random.nextInt(5) - 2);
            // Climb to the ceiling of that column.
            int dy = 1;
            while (dy <= 4) {
                BlockPos ceiling = column.above(dy);
                // An unloaded block ends this column without reading it.
                if (!level.isLoaded(ceiling)) break;
                BlockState state = level.getBlockState(ceiling);
                if (state.getCollisionShape(level, ceiling).isEmpty()) {
                    dy++;
                    continue;
                }
                // The walking point is on top of the ceiling: require wood and 2 blocks of room above it.
                if (isWood(state) && passable(level, ceiling.above()) && passable(level, ceiling.above(2))) {
                    // Lifted 0.05 so the sound sits just above the floor surface.
                    return Optional.of(Vec3.atBottomCenterOf(ceiling.above()).add(0, 0.05, 0));
                }
                // Only the first solid block is judged; an unsuitable one ends the column rather
                // than searching higher.
                break;
            }
        }
        return Optional.empty();
    }

    /**
     * Another room's wooden floor: a loaded spot 4-8 blocks away with two passable blocks over a
     * wooden block, roofed, and not visible to the player.
     *
     * @param player the player
     * @param random the event's random
     * @return the creak position, or empty
     */
    private static Optional<Vec3> nextRoom(ServerPlayer player, RandomSource random) {
        ServerLevel level = player.serverLevel();
        BlockPos feet = player.blockPosition();
        for (int attempt = 0; attempt < 14; attempt++) {
            double yaw = random.nextDouble() * Math.PI * 2;
            // Horizontal distance is 4 to 8 before rounding, and y shifts by -1 to 1. For example,
            // dist 5 at yaw 0 gives an offset of (5, y, 0).
            double dist = 4 + random.nextDouble() * 4;
            BlockPos spot = feet.offset((int) Math.round(Math.cos(yaw) * dist),
                    random.nextInt(3) - 1,
                    (int) Math.round(Math.sin(yaw) * dist));
            if (!level.isLoaded(spot)) continue;
            if (!passable(level, spot) || !passable(level, spot.above())) continue;
            if (!isWood(level.getBlockState(spot.below()))) continue;
            // An actual room: something overhead, not open sky.
            if (level.canSeeSky(spot)) continue;
            // The spot must be out of the player's sight.
            if (SoundStaging.canSeeBlock(player, spot)) continue;
            return Optional.of(Vec3.atBottomCenterOf(spot).add(0, 0.05, 0));
        }
        return Optional.empty();
    }

    private static boolean passable(ServerLevel level, BlockPos pos) {
        // An unloaded block never counts as passable.
        return level.isLoaded(pos) && level.getBlockState(pos).getCollisionShape(level, pos).isEmpty();
    }

    // ----- cloth shift -----

    /**
     * Cloth shifting just out of sight.
     *
     * @param player the player
     * @param random the event's random
     * @return always true
     */
    private static boolean cloth(ServerPlayer player, RandomSource random) {
        // Always returns true, so a CLOTH pick always ends the redraw loop.
        Vec3 at = SoundStaging.unseen(player, 0.9, 1f, 70f);
        SoundStaging.play(player, ModSounds.CLOTH_SHIFT.value(), at, 0.34f, 0.95f + random.nextFloat() * 0.1f, SoundSource.AMBIENT);
        return true;
    }

    // ----- the home door -----

    /**
     * A handle rattling on the outside of the closed home door.
     *
     * @param player the player
     * @return whether the rattle played
     */
    private static boolean rattle(ServerPlayer player) {
        Optional<HomeSpots.HearthDoor> door = HomeSpots.hearthDoor(player);
        // The door is looked up again here; only open state and dimension are rechecked, not
        // loaded, distance or side.
        if (door.isEmpty() || door.get().open()
                || door.get().pos().dimension() != player.level().dimension()) return false;
        // The sound comes from the outside of the door, as seen from the player's eyes.
        Vec3 at = door.get().outsidePoint(player.getEyePosition(), 0.35);
        SoundStaging.play(player, ModSounds.HANDLE_RATTLE.value(), at, 0.55f, 1f, SoundSource.AMBIENT);
        return true;
    }
}
