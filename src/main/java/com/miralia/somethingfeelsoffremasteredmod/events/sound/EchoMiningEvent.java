package com.miralia.somethingfeelsoffremasteredmod.events.sound;

import com.miralia.somethingfeelsoffremasteredmod.core.descent.DescentManager;
import com.miralia.somethingfeelsoffremasteredmod.core.descent.DescentPhase;
import com.miralia.somethingfeelsoffremasteredmod.core.director.Archetype;
import com.miralia.somethingfeelsoffremasteredmod.core.director.ArchetypeModel;
import com.miralia.somethingfeelsoffremasteredmod.core.director.EventContext;
import com.miralia.somethingfeelsoffremasteredmod.core.director.EventFamily;
import com.miralia.somethingfeelsoffremasteredmod.core.director.EventKind;
import com.miralia.somethingfeelsoffremasteredmod.core.director.EventTier;
import com.miralia.somethingfeelsoffremasteredmod.core.director.HorrorEvent;
import com.miralia.somethingfeelsoffremasteredmod.core.director.TensionModel;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.Tags;

/**
 * Sound answering sound.
 *
 * While you mine underground alone, the rock taps back from somewhere 8–14 blocks
 * away — with the sound of the block you last broke, at your own mining rhythm — and
 * stops once you stop mining or walk away from it.
 */
public final class EchoMiningEvent extends HorrorEvent {

    public static final String ID = "echo_mining";

    static final double MIN_DISTANCE = 8.0;
    static final double MAX_DISTANCE = 14.0;
    /** Hard limit on how long one echo runs. */
    static final int MAX_TICKS = 1200;
    static final float HIT_GAIN = 0.26f;

    @Override public String id() { return ID; }
    @Override public EventFamily family() { return EventFamily.SOUND; }
    @Override public EventKind kind() { return EventKind.PERCEIVED; }
    @Override public EventTier tier() { return EventTier.MINOR; }
    @Override public int minPhase() { return 2; }
    @Override public int cooldownSeconds() { return 1200; }

    @Override
    public float archetypeAffinity(ArchetypeModel.Blend blend) {
        return blend.affinity(1.0f, Archetype.BURROWER);
    }

    @Override
    public boolean personal(EventContext ctx) {
        // Personal only once the ledger holds a mining rhythm above zero.
        return ctx.ledger().habits().miningIntervalEma() > 0f;
    }

    @Override
    public boolean canRun(EventContext ctx) {
        ServerPlayer p = ctx.player();
        if (SoundHabits.echoRunning(p)) return false; // one at a time
        if (ctx.forced()) return true; // forced: skip the situational checks
        // The echo has to be able to ANSWER.
        return SoundHabits.miningNow(p)
                && TensionModel.underground(p)
                && ctx.aloneWithin(24.0)
                && answersInTime(p, interval(ctx, p));
    }

    @Override
    public boolean run(EventContext ctx) {
        ServerPlayer p = ctx.player();
        // Worked out once; the tap count, the stop timeout and all the beat timing below come from
        // it.
        int interval = interval(ctx, p);

        // Re-check: the conditions may have lapsed since canRun.
        if (!ctx.forced() && !answersInTime(p, interval)) return false;

        // A failed search returns before the running flag is set, so nothing needs clearing.
        Optional<Vec3> rock = findRock(p.serverLevel(), p, ctx.random());
        if (rock.isEmpty()) return false;
        Vec3 at = rock.get();

        // With no rock recorded, the echo sounds like plain stone.
        BlockState block = SoundHabits.lastRock(p).orElse(Blocks.STONE.defaultBlockState());
        SoundType type = block.getSoundType();

        // About 60% of an interval filled with taps 4 ticks apart: interval 16 gives 2.4, rounded
        // to 2 hits; interval 60 gives 9, clamped to 5.
        int hits = Mth.clamp(Math.round(interval * 0.6f / 4f), 1, 5);
        int stopAfter = stopAfter(interval); // ticks without a break before the echo stops
        // The taps come about half a break-interval after a break. If the last break is
        // recent enough, the first train is timed from it.
        int half = Math.max(2, interval / 2);
        long firstBreak = SoundHabits.lastUndergroundBreak(p);
        // One-element arrays, because the lambda can only capture effectively final locals and
        // these change every tick.
        long[] seenBreak = {firstBreak};
        // A break 3 ticks ago with half 8 puts the first beat at elapsed 5; an older break puts it
        // at half.
        int[] beatAt = {firstBreak != Long.MIN_VALUE
                && p.server.getTickCount() - firstBreak <= interval
                ? (int) Math.max(1, firstBreak - p.server.getTickCount() + half)
                : half};
        // Starting at minus one interval lets a forced echo's own cadence fire at elapsed 0.
        int[] lastBeat = {-interval};
        int[] hitsLeft = {0};
        int[] nextHit = {0};
        boolean forced = ctx.forced();
        // Breaks before this tick belong to the player's mining before the echo, not during it.
        long started = p.server.getTickCount();
        // -1 here and in beatAt means nothing is pending.
        int[] breakAt = {-1};

        // Runs every tick and re-checks the conditions each time.
        SoundHabits.setEchoRunning(p, true);

        // Every exit (stop, walking away and both end callbacks) clears the running flag; without
        // that, canRun would refuse every later echo.
        SoundStaging.repeat(p, 1, MAX_TICKS, ID, (pl, elapsed) -> {
            // A forced echo lasts at least three intervals plus 20 ticks: 68 ticks at interval 16.
            long now = pl.server.getTickCount();
            long lastBreak = SoundHabits.lastUndergroundBreak(pl);
            // It stops because you stopped mining. Forced playback with no breaks of its
            // own ends after a few intervals instead.
            boolean stop = forced
                    ? elapsed > interval * 3 + 20 && (lastBreak < started
                            || now - lastBreak > stopAfter)
                    : lastBreak == Long.MIN_VALUE || now - lastBreak > stopAfter;
            // 40 blocks from the rock counts as walking away.
            boolean walkedAway = pl.position().distanceTo(at) > 40.0;
            if (stop || walkedAway) {
                SoundHabits.setEchoRunning(pl, false);
                return false;
            }

            // A new break schedules the next tap train half an interval later, unless
            // one is already pending.
            if (lastBreak != seenBreak[0] && lastBreak != Long.MIN_VALUE) {
                seenBreak[0] = lastBreak;
                // The break tick is moved onto the elapsed scale from started, half an interval
                // on, with -1, 0 or +1 tick of jitter.
                if (beatAt[0] < 0) beatAt[0] = (int) (lastBreak - started) + half
                        + pl.getRandom().nextInt(3) - 1;
            } else if (forced && beatAt[0] < 0 && lastBreak < started
                    && elapsed - lastBeat[0] >= interval) {
                // Forced play has no player breaks: keep the echo's own cadence.
                beatAt[0] = elapsed;
            }

            // Checked every tick: the phase can change while the echo runs.
            boolean honest = DescentManager.phase(pl.server).atLeast(DescentPhase.REHEARSAL);

            // Start a tap train once the scheduled beat is due and nothing is playing.
            if (beatAt[0] >= 0 && elapsed >= beatAt[0] && hitsLeft[0] == 0
                    && breakAt[0] < 0) {
                // Clearing beatAt lets the next break schedule the following train.
                hitsLeft[0] = hits;
                nextHit[0] = elapsed;
                lastBeat[0] = elapsed;
                beatAt[0] = -1;
            }

            if (hitsLeft[0] > 0 && elapsed >= nextHit[0]) {
                // A tap every 4 ticks, at about half the block's pitch.
                float pitch = type.getPitch() * 0.5f * (0.97f + pl.getRandom().nextFloat() * 0.06f);
                SoundStaging.play(pl,
                        honest ? SoundStaging.honestMining(type).value() : type.getHitSound(),
                        at, HIT_GAIN, pitch, SoundSource.AMBIENT);
                hitsLeft[0]--;
                nextHit[0] = elapsed + 4;
                // A pending break sound holds back the next train until it has played.
                if (hitsLeft[0] == 0 && !honest) breakAt[0] = elapsed + 3;
            }

            // Once, after the taps stop: the block breaks. Not in the honest phase.
            if (breakAt[0] >= 0 && elapsed >= breakAt[0]) {
                // Softer than the taps' own gain is not implied; it plays at 0.338 and 0.8 of the
                // block's pitch.
                SoundStaging.play(pl, type.getBreakSound(), at,
                        0.33799997f, type.getPitch() * 0.8f, SoundSource.AMBIENT);
                breakAt[0] = -1;
            }
            return true;
        }, pl -> SoundHabits.setEchoRunning(pl, false),
           pl -> { if (pl != null) SoundHabits.setEchoRunning(pl, false); });
        return true;
    }

    /**
     * Whether the first tap answering a break {@code sinceBreak} ticks ago would still
     * land before the echo's stop timeout.
     */
    public static boolean answersInTime(long sinceBreak, int interval) {
        if (sinceBreak < 0) return false; // negative: nothing to answer
        int half = Math.max(2, interval / 2);
        // The first tap lags the break by half an interval, counted from the break if
        // it is recent, otherwise from now.
        long lag = sinceBreak > interval ? half : Math.max(1, half - sinceBreak);
        // Interval 16 gives half 8 and stopAfter 40: a break 30 ticks ago needs 30 + 8 + 2 = 40
        // and passes, 31 ticks ago fails.
        return sinceBreak + lag + 2 <= stopAfter(interval);
    }

    /** Ticks without a break after which the echo stops. */
    static int stopAfter(int interval) {
        // Never under 40 ticks; interval 16 gives 40, interval 60 gives 150.
        return Math.max(40, Math.round(interval * 2.5f));
    }

    static boolean answersInTime(ServerPlayer p, int interval) {
        long lastBreak = SoundHabits.lastUndergroundBreak(p);
        return lastBreak != Long.MIN_VALUE
                && answersInTime(p.server.getTickCount() - lastBreak, interval);
    }

    /** The player's mining rhythm, or a calm fallback if the ledger is thin. */
    static int interval(EventContext ctx, ServerPlayer p) {
        float i = ctx.ledger().habits().miningIntervalEma();
        // Written as not-greater-than-zero so NaN falls through as well as zero.
        if (!(i > 0f)) i = SoundHabits.recentBreakInterval(p);
        // 16 ticks is the calm fallback when no rhythm is known.
        if (i <= 0f) i = 16f;
        // The result is always between 6 and 60 ticks.
        return Mth.clamp(Math.round(i), 6, 60);
    }

    /**
     * A rock block 8–14 blocks away and within 3 blocks of eye height, enclosed enough
     * to sound like part of a wall.
     */
    static Optional<Vec3> findRock(ServerLevel level, ServerPlayer p, RandomSource random) {
        Vec3 eye = p.getEyePosition();
        // 24 tries; after that no rock is returned and run gives up.
        for (int i = 0; i < 24; i++) {
            double a = random.nextDouble() * Math.PI * 2;
            double dist = MIN_DISTANCE + random.nextDouble() * (MAX_DISTANCE - MIN_DISTANCE);
            // dy is a whole number from -3 to 3.
            double dy = random.nextInt(7) - 3;
            BlockPos pos = BlockPos.containing(eye.x + Math.cos(a) * dist,
                    eye.y + dy, eye.z + Math.sin(a) * dist);
            // Positions in unloaded chunks are skipped rather than read.
            if (!level.isLoaded(pos)) continue;
            BlockState state = level.getBlockState(pos);
            if (!isRock(state)) continue;
            // At least five of the six neighbours must be solid.
            int solid = 0;
            for (Direction dir : Direction.values()) {
                BlockPos next = pos.relative(dir);
                // An unloaded neighbour counts as not solid.
                if (level.isLoaded(next) && level.getBlockState(next).isSolidRender(level, next)) solid++;
            }
            // The sound plays from the centre of the block.
            if (solid >= 5) return Optional.of(Vec3.atCenterOf(pos));
        }
        return Optional.empty();
    }

    private static boolean isRock(BlockState state) {
        return state.is(BlockTags.BASE_STONE_OVERWORLD) || state.is(BlockTags.BASE_STONE_NETHER)
                || state.is(Tags.Blocks.ORES) || state.is(Blocks.TUFF) || state.is(Blocks.CALCITE);
    }
}
