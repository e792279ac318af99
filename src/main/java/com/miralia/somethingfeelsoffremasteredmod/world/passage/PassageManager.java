package com.miralia.somethingfeelsoffremasteredmod.world.passage;

import com.miralia.somethingfeelsoffremasteredmod.MiraLia;
import com.miralia.somethingfeelsoffremasteredmod.block.GhostLightIndex;
import com.miralia.somethingfeelsoffremasteredmod.config.ServerConfig;
import com.miralia.somethingfeelsoffremasteredmod.core.descent.DayClock;
import com.miralia.somethingfeelsoffremasteredmod.core.descent.DescentManager;
import com.miralia.somethingfeelsoffremasteredmod.core.descent.DescentPhase;
import com.miralia.somethingfeelsoffremasteredmod.core.director.DirectorHooks;
import com.miralia.somethingfeelsoffremasteredmod.core.director.Sightlines;
import com.miralia.somethingfeelsoffremasteredmod.core.illusion.IllusionManager;
import com.miralia.somethingfeelsoffremasteredmod.core.illusion.TamperLog;
import com.miralia.somethingfeelsoffremasteredmod.core.ledger.Ledger;
import com.miralia.somethingfeelsoffremasteredmod.core.ledger.LedgerText;
import com.miralia.somethingfeelsoffremasteredmod.core.ledger.PlaceNamer;
import com.miralia.somethingfeelsoffremasteredmod.core.ledger.PlacedBlocks;
import com.miralia.somethingfeelsoffremasteredmod.core.perceive.CueSender;
import com.miralia.somethingfeelsoffremasteredmod.core.safety.ShieldManager;
import com.miralia.somethingfeelsoffremasteredmod.core.schedule.BlockEditBudget;
import com.miralia.somethingfeelsoffremasteredmod.core.schedule.ServerScheduler;
import com.miralia.somethingfeelsoffremasteredmod.item.PromptBookWriter;
import com.miralia.somethingfeelsoffremasteredmod.registry.ModAttachments;
import com.miralia.somethingfeelsoffremasteredmod.registry.ModBlocks;
import com.miralia.somethingfeelsoffremasteredmod.registry.ModSounds;
import com.miralia.somethingfeelsoffremasteredmod.understudy.UnderstudyEntity;
import com.miralia.somethingfeelsoffremasteredmod.world.props.PropTracker;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.GlobalPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.server.ServerAboutToStartEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;

/**
 * Runs the returning-passage loops: starting and ending them per player,
 * releasing the understudy after an escape, letting shown illusions linger
 * until unseen, writing the survival book line, and placing the scar stone.
 * The loop itself lives in ReturningPassage.
 */
@EventBusSubscriber(modid = "miralia")
public final class PassageManager {

    private PassageManager() {}

    /** How a start attempt ended — the command builds its refusal message from this. */
    public enum StartResult { STARTED, ALREADY_LOOPING, NO_CORRIDOR, TOO_SHORT, SHIELDED }

    // Ledger flags this engine writes.
    public static final String FLAG_LAST_LOOP = "PASSAGE_LAST_LOOP"; // text = descent hex, extra = loop count
    public static final String FLAG_SURVIVED = "PASSAGE_SURVIVED";  // value = loop count, extra = day, text = place, last = passes

    // Tallies. passage_loops counts survived loops; passage_passes counts the
    // passes faced in entered loops that ended in an escape.
    public static final String TALLY_LOOPS = "passage_loops";
    public static final String TALLY_PASSES = "passage_passes";

    public static final String EVENT_ID = "passage";

    public static final String ENTITY_TAG = "sfo_passage";

    /** The post-survival book line key prefix, completed by the voice name. */
    public static final String BOOK_KEY_PREFIX = "miralia.passage.book.survived.";

    /** Descent depth added per survived loop. */
    public static final float DEPTH_PER_LOOP = 0.005f;

    public static final int SCAR_STONE_TICKS = 200;

    // ---- understudy custody after an escape
    private static final int WALKER_TICKS = 5;          // sweep cadence
    private static final int WALKER_MAX_TICKS = 800;    // walker deadline after release
    private static final int WALKER_GRACE_TICKS = 1200; // extra time past the deadline before it is discarded regardless

    // Lingering lies: swept every LINGER_TICKS, all taken back after
    // LINGER_MAX_TICKS, and taken back early once the player is further than
    // LINGER_FAR blocks away.
    private static final int LINGER_TICKS = 5;
    private static final int LINGER_MAX_TICKS = 2400;
    private static final double LINGER_FAR = 40.0;

    // When the player's book has no pages yet, a survived loop's book line is
    // owed instead of lost, and written on a later sweep once pages exist. At
    // most MAX_BOOK_OWED lines are held; once all keys are taken, further lines
    // overwrite the last key.
    public static final String FLAG_BOOK_OWED = "PASSAGE_BOOK_OWED";
    public static final int MAX_BOOK_OWED = 8;

    // Used instead of BOOK_KEY_PREFIX from the second survived loop on, both
    // for live lines and for owed lines written later.
    public static final String BOOK_AGAIN_PREFIX = "miralia.passage.book.again.";

    /**
     * until is the release tick + WALKER_MAX_TICKS, and the grace period is added on top of it.
     */
    private record Walker(UUID entity, ResourceKey<Level> dimension, UUID viewer, long until) {}

    // Runtime state (server-only). Cleared on ServerStoppedEvent.
    private static final Map<UUID, ReturningPassage> ACTIVE = new HashMap<>();
    private static final List<Walker> WALKERS = new ArrayList<>();
    private static final Map<UUID, Linger> LINGER = new HashMap<>();
    private static final RandomSource RANDOM = RandomSource.create();

    /**
     * shown maps each shown block position to its illusion id in IllusionManager.
     */
    private record Linger(ResourceKey<Level> dimension, java.util.Map<BlockPos, Integer> shown, long until) {}

    /** Wire the engine onto the server scheduler. */
    public static void bootstrap() {
        // Heading samples and probes both run per player every 10 ticks.
        ServerScheduler.perPlayer(PassageDetector.HEADING_TICKS, "passage.heading", PassageDetector::sampleHeading);
        ServerScheduler.perPlayer(PassageDetector.PROBE_TICKS, "passage.probe", PassageDetector::probe);
        // The loops themselves run every tick.
        ServerScheduler.every(1, "passage.loops", PassageManager::tickLoops);
        // Owed book lines and pending scar stones.
        ServerScheduler.every(SCAR_STONE_TICKS, "passage.scar_stones", PassageManager::placePendingStones);
    }

    @SubscribeEvent
    public static void onServerAboutToStart(ServerAboutToStartEvent event) {
        bootstrap();
    }

    /** True iff this player is inside a looping corridor right now. */
    public static boolean isLooping(ServerPlayer player) {
        return ACTIVE.containsKey(player.getUUID());
    }

    /** The live loop, if any. */
    public static Optional<ReturningPassage> active(ServerPlayer player) {
        return Optional.ofNullable(ACTIVE.get(player.getUUID()));
    }

    /** How many corridors are open right now. */
    public static int activeCount() {
        return ACTIVE.size();
    }

    /** The dominant escape habit: from the passage escapes "break", "look" or "survive";
     *  with none counted, from the general escape styles "sprint", "pillar", "home",
     *  "logoff", or "none". */
    public static String habitKey(Ledger ledger) {
        Ledger.Habits h = ledger.habits();
        int[] p = h.passageEscapes();
        int best = -1, bc = 0;
        for (int i = 0; i < p.length; i++) {
            // The strict > keeps the lowest index on ties. All-zero counts leave best at -1, which
            // falls through to the general escape styles.
            if (p[i] > bc) {
                bc = p[i]; best = i;
            }
        }
        if (best >= 0) {
            return switch (best) {
                case 0 -> "break";
                case 1 -> "look";
                // Every index from 2 upward reads as "survive".
                default -> "survive";
            };
        }
        int[] s = h.escapeStyles();
        best = -1;
        bc = 0;
        for (int i = 0; i < s.length; i++) {
            if (s[i] > bc) { bc = s[i];
                best = i; }
        }
        return switch (best) {
            case 0 -> "sprint";
            case 1 -> "pillar";
            case 2 -> "home";
            case 3 -> "logoff";
            default -> "none";
        };
    }

    /** True when the last two recorded passage escapes were both this kind; read before a new
     *  loop resolves, so it describes the habit carried in. */
    public static boolean lastTwoWere(Ledger ledger, int kind) {
        List<Integer> recent = ledger.habits().recentPassageEscapes();
        int n = recent.size();
        // The Integer from the list is unboxed against the int, so this compares values, not
        // references.
        return n >= 2 && recent.get(n - 1) == kind && recent.get(n - 2) == kind;
    }

    // ---- starting ----

    /**
     * Start a forced loop right where the player stands, facing the way they face.
     */
    public static StartResult startHere(ServerPlayer player) {
        return startHere(player, false);
    }

    /**
     * Start a forced loop where the player stands; {@code fullForTests} forces a full loop.
     */
    public static StartResult startHere(ServerPlayer player, boolean fullForTests) {
        // A running loop is reported before shielding, so a shielded player who is already looping
        // gets ALREADY_LOOPING.
        if (isLooping(player)) return StartResult.ALREADY_LOOPING;
        if (ShieldManager.isShielded(player) || DirectorHooks.finaleActive(player)) {
            return StartResult.SHIELDED;
        }
        Optional<PassageDetector.Corridor> found = PassageDetector.probe(
            player.level(), player.blockPosition(), player.getDirection(), pos -> true, PassageDetector.PROBE_LENGTH, true);
        if (found.isEmpty()) return StartResult.NO_CORRIDOR;
        // A corridor with no loopable length is refused before start. A null segment inside start
        // is reported as TOO_SHORT too.
        if (found.get().maxLoopLength() == 0) return StartResult.TOO_SHORT;
        return start(player, found.get(), true, fullForTests)
            ? StartResult.STARTED : StartResult.TOO_SHORT;
    }

    /**
     * Start a loop in an already probed corridor.
     *
     * @param forced true for on-demand starts (such as startHere)
     */
    public static boolean start(ServerPlayer player, PassageDetector.Corridor corridor, boolean forced) {
        return start(player, corridor, forced, false);
    }

    private static boolean start(ServerPlayer player, PassageDetector.Corridor corridor, boolean forced,
                                 boolean fullForTests) {
        if (isLooping(player)) return false;
        // Pick the looped segment: {length, offset along the corridor}.
        int[] segment = PassageDetector.chooseSegment(player.level(), corridor, RANDOM, !forced);
        if (segment == null) return false;
        int loopLength = segment[0], aOffset = segment[1];

        // Take back any lies still lingering from an earlier loop.
        flushLinger(player);

        Ledger ledger = player.getData(ModAttachments.LEDGER);
        DescentPhase phase = DescentManager.phase(player.server);
        boolean full = fullForTests
            || PassagePass.fullLoop(phase, ledger.hasFlag("CONFIRMATION_DONE"), forced);
        // Escape habits carried in (0 = break, 1 = look): two breaks in a row make the
        // walls hold, two looks in a row mark the look as learned.
        int passes = PassagePass.passesToSurvive(ServerConfig.passageMaxPasses(), full);
        // This is read before end counts this loop's escape, so both flags describe earlier loops
        // only.
        boolean wallsHold = lastTwoWere(ledger, 0);
        boolean lookLearned = lastTwoWere(ledger, 1);
        ReturningPassage loop = new ReturningPassage(
            player, corridor, loopLength, aOffset, passes, full, forced, wallsHold, lookLearned);
        // The loop is put into ACTIVE before the flag write and begin, so isLooping is already
        // true while begin runs.
        ACTIVE.put(player.getUUID(), loop);

        // Count this loop against the current descent.
        ledger.setFlag(FLAG_LAST_LOOP, new Ledger.Flag(ledger.activeTicks(),
            loopsThisDescent(player) + 1, Long.toHexString(DescentManager.descentId(player.server)), ""));
        loop.begin(player);

        MiraLia.LOGGER.debug(
            "[SFO] {} passage started: L {} at +{} along {}, {} passes{}{}{}",
            player.getGameProfile().getName(), loopLength, aOffset, corridor.axis(), passes,
            full ? "" : " (short)", wallsHold ? ", walls hold" : "", lookLearned ? ", look learned" : "");
        return true;
    }

    /** How many loops this player has started in the current descent. A flag written in another
     *  descent counts as 0; the count is clamped to [0, 1000]. */
    public static int loopsThisDescent(ServerPlayer player) {
        String descent = Long.toHexString(DescentManager.descentId(player.server));
        return player.getData(ModAttachments.LEDGER).flag(FLAG_LAST_LOOP)
            .filter(f -> descent.equals(f.text()))
            .map(f -> (int) Math.max(0L, Math.min(1_000L, f.extra())))
            .orElse(0);
    }

    // ---- ending ----

    /**
     * End this player's loop. Returns true iff a live loop was ended; a second call does
     * nothing. Disconnect and dimension-change ends are SILENT.
     */
    public static boolean end(ServerPlayer player, ReturningPassage.EndReason reason) {
        // Removing first makes end idempotent. A second call, including one reached while this end
        // is still running, finds no loop and returns false.
        ReturningPassage loop = ACTIVE.remove(player.getUUID());
        if (loop == null) return false;
        String name = player.getGameProfile().getName();

        // Shown illusions either linger, fading once looked away from or left far
        // behind, or are reverted at once.
        if (reason.lingers()) {
            Map<BlockPos, Integer> shown = loop.release(player);
            if (!shown.isEmpty()) {
                LINGER.put(player.getUUID(),
                    new Linger(loop.dimension(), shown, player.server.getTickCount() + LINGER_MAX_TICKS));
                MiraLia.LOGGER.debug(
                    "[SFO] {} passage lingering: {} lies fade when unseen", name, shown.size());
            } else {
                MiraLia.LOGGER.debug(
                    "[SFO] {} passage restored: nothing was left to take back", name);
            }
        } else {
            int shown = loop.illusionCount();
            loop.cleanup(player);
            MiraLia.LOGGER.debug(
                "[SFO] {} passage restored: {} illusions reverted at once", name, shown);
        }

        // After an escape the understudy stays as a walker in the loop's dimension;
        // otherwise it is discarded.
        UUID walker = reason.isEscape() ? loop.releaseUnderstudy() : null;
        if (walker != null) {
            WALKERS.add(new Walker(walker, loop.dimension(), player.getUUID(),
                player.server.getTickCount() + WALKER_MAX_TICKS));
        } else {
            loop.discardUnderstudy(player);
        }

        Ledger ledger = player.getData(ModAttachments.LEDGER);
        // Habits and passes are counted only for escapes from an entered loop. survived below runs
        // for SURVIVE whether or not that holds.
        if (reason.isEscape() && loop.entered()) {
            ledger.habits().countPassageEscape(reason.escapeKind());
            if (loop.passes() > 0) ledger.bumpTally(TALLY_PASSES, loop.passes());
        }
        if (reason == ReturningPassage.EndReason.SURVIVE) {
            survived(player, loop);
        }
        MiraLia.LOGGER.debug("[SFO] {} passage ended: {} after {} passes{}",
            name, reason, loop.passes(), reason.isEscape() ? " (escape)" : "");
        return true;
    }

    /** Drop a loop without any cleanup (its player is gone). */
    private static void endQuietly(UUID id) {
        ACTIVE.remove(id);
    }

    // ---- per-tick ----

    static void tickLoops(MinecraftServer server) {
        if (!ACTIVE.isEmpty()) {
            // The keys are copied first because tickLoop can call end, which removes from ACTIVE;
            // walking the live key set while that happens would throw
            // ConcurrentModificationException.
            for (UUID id : List.copyOf(ACTIVE.keySet())) {
                ServerPlayer player = server.getPlayerList().getPlayer(id);
                ReturningPassage loop = ACTIVE.get(id);
                // A player who is gone loses only the ACTIVE entry. Illusions aren't reverted, the
                // understudy isn't discarded and nothing is written to the ledger.
                if (player == null || loop == null) { endQuietly(id);
                    continue; }
                tickLoop(player, loop);
            }
        }
        // Walkers and lingering lies are swept every fifth tick, on ticks whose count is divisible
        // by 5.
        if (!WALKERS.isEmpty() && server.getTickCount() % WALKER_TICKS == 0) {
            tickWalkers(server);
        }
        if (!LINGER.isEmpty() && server.getTickCount() % LINGER_TICKS == 0) {
            tickLinger(server);
        }
    }

    /** Ticks one player's loop with the same guards and end calls as the scheduled tick. */
    public static void tickLoop(ServerPlayer player) {
        ReturningPassage loop = ACTIVE.get(player.getUUID());
        if (loop != null) {
            tickLoop(player, loop);
        }
    }

    private static void tickLoop(ServerPlayer player, ReturningPassage loop) {
        // A shield, the finale, a disabled engine (unless the loop was forced) or
        // the Breath ends the loop silently.
        if (ShieldManager.isShielded(player) || DirectorHooks.finaleActive(player)
                || (!ServerConfig.passageEnabled() && !loop.forced())
                || breathing(player)) {
            end(player, ReturningPassage.EndReason.SILENT);
            return;
        }
        Optional<ReturningPassage.EndReason> reason;
        try {
            reason = loop.tick(player);
        } catch (RuntimeException e) {
            MiraLia.LOGGER.error(
                "[SFO] passage loop failed for {}", player.getGameProfile().getName(), e);
            reason = Optional.of(ReturningPassage.EndReason.SILENT);
        }
        reason.ifPresent(r -> end(player, r));
    }

    private static void tickWalkers(MinecraftServer server) {
        long now = server.getTickCount();
        Iterator<Walker> it = WALKERS.iterator();
        while (it.hasNext()) {
            Walker walker = it.next();
            ServerLevel level = server.getLevel(walker.dimension());
            ServerPlayer viewer = server.getPlayerList().getPlayer(walker.viewer());
            // A walker whose entity can't be found in its level drops the record without a discard
            // call, because there is nothing loaded to discard.
            if (level == null || !(level.getEntity(walker.entity()) instanceof UnderstudyEntity entity)) {
                it.remove();
                continue;
            }
            // A walker goes once its viewer is offline or in another dimension, or at until +
            // WALKER_GRACE_TICKS, which is 800 + 1200 = 2000 ticks after release. While the viewer
            // keeps it seen within range, only that sum ends it; until alone is never checked.
            boolean gone = viewer == null || viewer.level() != level
                || now > walker.until() + WALKER_GRACE_TICKS;
            if (!gone) {
                // The walker stays only while the viewer can see it within 48
                // blocks; it goes once unseen or once the viewer walks into it.
                double d2 = entity.distanceToSqr(viewer);
                // Squared distances are compared, so 48 * 48 = 2304 is the 48-block range and d2 <
                // 1.0 means the viewer is within one block of it.
                boolean seen = d2 <= 48.0 * 48.0
                    && Sightlines.canSee(viewer, entity.getEyePosition());
                gone = !seen || d2 < 1.0;
            }
            if (gone) {
                entity.discard();
                it.remove();
            }
        }
    }

    // ---- survival ----

    /** Records a survived loop: tally, flag, depth, book line and scar. */
    private static void survived(ServerPlayer player, ReturningPassage loop) {
        MinecraftServer server = player.server;
        ServerLevel level = player.serverLevel();
        Ledger ledger = player.getData(ModAttachments.LEDGER);
        // The returned tally is used as this survival's number, so the first survival selects
        // BOOK_KEY_PREFIX and later ones BOOK_AGAIN_PREFIX.
        int loops = ledger.bumpTally(TALLY_LOOPS);

        BlockPos mid = loop.midpoint();
        String place = PlaceNamer.text(player, GlobalPos.of(level.dimension(), mid));

        ledger.setFlag(FLAG_SURVIVED, new Ledger.Flag(
            loops, DayClock.dayIndex(), place, Integer.toString(loop.passes())));
        if (ServerConfig.descentEventDepth()) {
            DescentManager.data(server).addDepth(DEPTH_PER_LOOP);
        }
        // Without book pages yet the line is owed and written later.
        if (PromptBookWriter.docs(player).pages().isEmpty()) {
            // Owed flags keep value = passes, extra = loop count and text = place. writeOwedLines
            // reads them back in that layout, and owedLines sorts on extra.
            oweBookLine(ledger, new Ledger.Flag(loop.passes(), loops, place, ""));
        } else {
            PromptBookWriter.addEntry(player, bookLine(server, place, loop.passes(), loops));
        }

        // The scar at the corridor mouth, with its stone placed now if possible.
        PassageDetector.Corridor corridor = loop.corridor();
        BlockPos mouth = mouth(level, corridor);
        BlockPos stone = stonePosition(level, loop);
        // The size falls between MIN_SIZE and MAX_SIZE inclusive (40 to 120).
        int size = PassageScarLog.MIN_SIZE
            + RANDOM.nextInt(PassageScarLog.MAX_SIZE - PassageScarLog.MIN_SIZE + 1);
        // The band is the loop count clamped to 1..5; for example, seven survivals give band 5.
        int band = Math.max(1, Math.min(5, loops));
        PassageScarLog.Scar scar = new PassageScarLog.Scar(level.dimension(), mouth, mid,
            corridor.axis(), player.getUUID(), DayClock.dayIndex(), size, stone, band, false);
        PassageScarLog log = PassageScarLog.get(server);
        log.add(scar);
        // If the stone can't be placed now, the scar stays pending and placePendingStones retries
        // it every 200 ticks.
        tryPlaceStone(server, log, scar);
    }

    /** The survived-loop book line in the current phase's voice; from the second survived loop
     *  on, the "again" variant. */
    static Component bookLine(
            MinecraftServer server, String place, int passes, int loops) {
        LedgerText.Voice voice =
            PromptBookWriter.voiceFor(DescentManager.phase(server));
        String prefix = loops >= 2 ? BOOK_AGAIN_PREFIX : BOOK_KEY_PREFIX;
        // Locale.ROOT keeps the lowercased voice name, and so the translation key, the same under
        // any server locale.
        return Component.translatable(prefix + voice.name().toLowerCase(Locale.ROOT),
            place, passes, loops);
    }

    /** The ledger-flag key for the {@code n}-th owed line (0 → the bare family key, 1+ → _n). */
    public static String owedKey(int index) {
        // For example, index 0 gives the bare FLAG_BOOK_OWED and index 3 gives FLAG_BOOK_OWED +
        // "_3".
        return index == 0 ? FLAG_BOOK_OWED : FLAG_BOOK_OWED + "_" + index;
    }

    /** Holds a survived-loop line for later, or overwrites the last key once all keys are taken. */
    public static void oweBookLine(Ledger ledger, Ledger.Flag line) {
        // The first free key of the eight is taken. With all keys held, key 7 is overwritten, so
        // the newest line replaces the one held there and at most eight lines are kept.
        for (int i = 0; i < MAX_BOOK_OWED; i++) {
            if (!ledger.hasFlag(owedKey(i))) {
                ledger.setFlag(owedKey(i), line);
                return;
            }
        }
        ledger.setFlag(owedKey(MAX_BOOK_OWED - 1), line);
    }

    /** The owed lines a player holds, in loop order. */
    public static List<Ledger.Flag> owedLines(Ledger ledger) {
        List<Ledger.Flag> out = new ArrayList<>();
        for (int i = 0; i < MAX_BOOK_OWED; i++) {
            ledger.flag(owedKey(i)).ifPresent(out::add);
        }
        // Sorted by the loop count in extra: once the last key has been
        // overwritten, key order is no longer loop order.
        out.sort(Comparator.comparingLong(f -> f.extra()));
        return out;
    }

    static void writeOwedLines(MinecraftServer server) {
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            writeOwedLines(server, player);
        }
    }

    /** Once this player's book has pages, clears their owed lines and writes them. */
    public static void writeOwedLines(MinecraftServer server, ServerPlayer player) {
        Ledger ledger = player.getData(ModAttachments.LEDGER);
        List<Ledger.Flag> owed = owedLines(ledger);
        if (owed.isEmpty()) {
            return;
        }
        // Pages are checked before any key is cleared, so lines are never dropped while the book
        // is still empty.
        if (PromptBookWriter.docs(player).pages().isEmpty()) {
            return; // no pages yet, keep holding them
        }
        // All keys are cleared after the owed list was read, so the lines are written once and the
        // keys are free for new owed lines.
        for (int i = 0; i < MAX_BOOK_OWED; i++) {
            ledger.clearFlag(owedKey(i));
        }
        for (Ledger.Flag f : owed) {
            PromptBookWriter.addEntry(player, bookLine(server, f.text(), (int) f.value(), (int) f.extra()));
        }
    }

    /**
     * The corridor mouth: probe backwards from the corridor start and step to
     * the far end of that probe (the start itself when nothing is found).
     */
    static BlockPos mouth(Level level, PassageDetector.Corridor corridor) {
        BlockPos first = corridor.at(corridor.start(), 0, 0);
        Optional<PassageDetector.Corridor> back = PassageDetector.probe(
            level, first, corridor.axis().getOpposite(), pos -> false, 64);
        // The mouth is length - 1 steps back, the last block of the backward probe. With no probe
        // it is 0 steps, the corridor start itself.
        int steps = back.map(c -> c.length() - 1).orElse(0);
        return first.relative(corridor.axis().getOpposite(), steps);
    }

    /**
     * Natural stone for the scar: just outside either wall, one block up,
     * within three steps of the loop's midpoint. Falls back to the block below
     * the midpoint.
     */
    static BlockPos stonePosition(Level level, ReturningPassage loop) {
        PassageDetector.Corridor c = loop.corridor();
        // The middle offset is aOffset + loopLength / 2; for example, aOffset 3 and loopLength 7
        // give 6.
        int mid = loop.aOffset() + loop.loopLength() / 2;
        // The search order is mid, then mid + 1, mid - 1, out to ±3. At d = 0 both signs test the
        // same slice. The lo side is tried before the hi side, always one block up.
        for (int d = 0; d <= 3; d++) {
            for (int sign : new int[] {1, -1}) {
                int i = mid + d * sign;
                // Offsets outside the corridor are skipped because lo and hi are indexed by them.
                if (i < 0 || i >= c.length()) continue;
                for (int lat : new int[] {c.lo()[i] - 1, c.hi()[i] + 1}) {
                    BlockPos pos = c.at(i, lat, 1);
                    if (naturalStone(level, pos)) {
                        return pos;
                    }
                }
            }
        }
        // The fallback isn't checked for stone; tryPlaceStone retires the scar later if this spot
        // isn't natural stone.
        return c.at(mid, 0, -1);
    }

    static boolean naturalStone(Level level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        // Player-placed blocks, props and blocks with block entities never count, so the scar only
        // replaces untouched base stone.
        return (state.is(BlockTags.BASE_STONE_OVERWORLD) || state.is(BlockTags.BASE_STONE_NETHER))
            && !state.hasBlockEntity()
            && !PlacedBlocks.isPlaced(level, pos)
            && !PropTracker.isProp(level, pos);
    }

    // ---- the scar stone ----

    /**
     * Writes owed book lines and retries the pending scar stones.
     */
    static void placePendingStones(MinecraftServer server) {
        writeOwedLines(server);
        PassageScarLog log = PassageScarLog.get(server);
        for (PassageScarLog.Scar scar : log.pendingStones()) {
            tryPlaceStone(server, log, scar);
        }
    }

    /**
     * Places a pending scar stone when the passage is enabled, the descent has
     * reached REHEARSAL, the owner is online with CONFIRMATION_DONE, the spot is
     * loaded natural stone, no ghost light is near it during REHEARSAL, and
     * nobody is watching. A spot that is no longer natural stone retires the
     * scar. Returns true when the stone was placed.
     */
    static boolean tryPlaceStone(MinecraftServer server, PassageScarLog log, PassageScarLog.Scar scar) {
        if (!ServerConfig.passageEnabled()) return false;
        DescentPhase phase = DescentManager.phase(server);
        if (phase.id() < DescentPhase.REHEARSAL.id()) return false;
        ServerPlayer owner = server.getPlayerList().getPlayer(scar.owner());
        if (owner == null || !owner.getData(ModAttachments.LEDGER).hasFlag("CONFIRMATION_DONE")) {
            return false;
        }
        ServerLevel level = server.getLevel(scar.dimension());
        BlockPos pos = scar.stonePos();
        if (level == null || !level.isLoaded(pos)) return false;
        // A spot that is no longer natural stone is marked placed, which retires the scar so it
        // isn't retried every sweep. It still returns false.
        if (!naturalStone(level, pos)) {
            log.markStonePlaced(scar);
            return false;
        }
        // Since phases below REHEARSAL already returned, this ghost-light check applies only at
        // exactly REHEARSAL.
        if (phase.id() <= DescentPhase.REHEARSAL.id() && GhostLightIndex.get(level).anyWithin(pos, 12.0)) {
            return false;
        }
        if (!Sightlines.isUnobserved(level, pos)) {
            return false;
        }
        BlockState stone = ModBlocks.SCRATCHED_STONE.get().withMarks(scar.marks());
        // A refused placement, for example by the edit budget, leaves the scar pending for the
        // next 200-tick sweep.
        if (!PropTracker.placeAmbient(level, pos, stone,
            scar.owner(), BlockEditBudget.Channel.PASSAGE_SCARS)) {
            return false;
        }
        // Passing a null player sends the sound to every nearby listener, the owner included.
        level.playSound(null, pos, ModSounds.STONE_SCRATCH.get(), SoundSource.BLOCKS, 0.8F, 1.0F);
        TamperLog.get(server).log(
            scar.owner(), TamperLog.Kind.SCRATCHED_STONE, level.dimension(), pos, "passage");
        CueSender.witnessReal(level, pos);
        log.markStonePlaced(scar);
        return true;
    }

    // ---- block hooks ----

    /**
     * While the loop's walls hold, the player's block breaks are cancelled.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onBreakHold(BlockEvent.BreakEvent event) {
        if (!(event.getPlayer() instanceof ServerPlayer player)) {
            return;
        }
        ReturningPassage loop = ACTIVE.get(player.getUUID());
        if (loop != null && loop.wallsHoldNow()) {
            event.setCanceled(true);
        }
    }

    /**
     * A break that went through ends the loop: BREAK once the loop was
     * entered, SILENT before that.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onBreak(BlockEvent.BreakEvent event) {
        if (event.isCanceled() || !(event.getPlayer() instanceof ServerPlayer player)) {
            return;
        }
        ReturningPassage loop = ACTIVE.get(player.getUUID());
        if (loop != null) {
            end(player, loop.entered()
                ? ReturningPassage.EndReason.BREAK : ReturningPassage.EndReason.SILENT);
        }
    }

    @SubscribeEvent
    public static void onDamage(LivingDamageEvent.Post event) {
        // Damage fully absorbed to zero doesn't end the loop.
        if (event.getEntity() instanceof ServerPlayer player
            && event.getNewDamage() > 0.0f
            && isLooping(player)) {
            end(player, ReturningPassage.EndReason.SILENT);
        }
    }

    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        if (event.getEntity() instanceof ServerPlayer player && isLooping(player)) {
            end(player, ReturningPassage.EndReason.SILENT);
        }
    }

    // Disconnect and dimension-change ends are SILENT; a logout also discards
    // the walkers this player was viewing.
    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // Ending a player with no loop just returns false, so this is harmless for players who
            // weren't looping.
            end(player, ReturningPassage.EndReason.SILENT);
            PassageDetector.forget(player.getUUID());
            discardWalkersOf(player);
            // The lies are dropped without revert on logout and on dimension change.
            LINGER.remove(player.getUUID());
        }
    }

    @SubscribeEvent
    public static void onChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            end(player, ReturningPassage.EndReason.SILENT);
            PassageDetector.forget(player.getUUID());
            LINGER.remove(player.getUUID());
        }
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // These maps are static, so without clearing they would carry loops, walkers and lies into
        // the next server started in the same process.
        ACTIVE.clear();
        WALKERS.clear();
        LINGER.clear();
        PassageDetector.clearAll();
    }

    // ---- shown-block interaction ----

    /**
     * Starting to hit a shown block: while the walls hold the illusion is
     * applied again; a shown block without collision ends the loop (BREAK once
     * entered); otherwise the hit counts as a touch.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onLeftClickBlock(PlayerInteractEvent.LeftClickBlock event) {
        if (event.getAction() != PlayerInteractEvent.LeftClickBlock.Action.START
                || !(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        ReturningPassage loop = ACTIVE.get(player.getUUID());
        if (loop == null || !loop.shows(event.getPos())) {
            return;
        }
        BlockState fake = loop.shownAt(event.getPos()).orElse(null);
        // A shown block with an empty collision shape gives way at once, so hitting it ends the
        // loop instead of counting as a touch.
        boolean breaksAtOnce = fake != null
            && fake.getCollisionShape(player.level(), event.getPos()).isEmpty();
        // The walls-holding check comes first, so while they hold even a collisionless shown block
        // only has its illusion re-applied.
        if (loop.wallsHoldNow()) {
            loop.apply(player);
        } else if (breaksAtOnce) {
            end(player, loop.entered()
                ? ReturningPassage.EndReason.BREAK : ReturningPassage.EndReason.SILENT);
        } else {
            loop.touch(event.getPos());
        }
    }

    /** Right-clicking a shown block counts as a touch. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            ReturningPassage loop = ACTIVE.get(player.getUUID());
            if (loop != null && loop.shows(event.getPos())) {
                loop.touch(event.getPos());
            }
        }
    }

    /** True while the director's breathing pause is still running for this player. */
    private static boolean breathing(ServerPlayer player) {
        // Both sides use the ledger's activeTicks clock, so breathing holds until that counter
        // reaches breatheUntil.
        return player.getData(ModAttachments.DIRECTOR).breatheUntil()
            > player.getData(ModAttachments.LEDGER).activeTicks();
    }

    // ---- lingering illusions ----

    /**
     * Takes back lingering illusions once the player looks more than 80° away
     * from one, is further than LINGER_FAR from it, or the linger time has run
     * out. Illusions already gone are dropped; a player who left or changed
     * dimension drops their whole entry.
     */
    private static void tickLinger(MinecraftServer server) {
        long now = server.getTickCount();
        Iterator<Map.Entry<UUID, Linger>> it = LINGER.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, Linger> e = it.next();
            ServerPlayer player = server.getPlayerList().getPlayer(e.getKey());
            Linger linger = e.getValue();
            if (player == null || player.level().dimension() != linger.dimension()) {
                it.remove();
                continue;
            }
            // Once the linger deadline (end tick + 2400) has passed, every remaining lie is
            // reverted on this sweep whatever the player's angle or distance.
            boolean all = now > linger.until();
            var shown = linger.shown().entrySet().iterator();
            while (shown.hasNext()) {
                Map.Entry<BlockPos, Integer> s = shown.next();
                // A lie the IllusionManager no longer knows is dropped without a revert call.
                if (IllusionManager.get(player, s.getValue()).isEmpty()) {
                    shown.remove();
                    continue;
                }
                Vec3 centre = Vec3.atCenterOf(s.getKey());
                // LINGER_FAR is compared squared (40 * 40 = 1600) against the distance from the
                // eyes to the block centre.
                if (all || Sightlines.angleTo(player, centre) > ReturningPassage.HIDDEN_ANGLE
                        || player.getEyePosition().distanceToSqr(centre) > LINGER_FAR * LINGER_FAR) {
                    IllusionManager.revert(player, s.getValue());
                    shown.remove();
                }
            }
            // The player's entry is removed only when no lie is left, so a partly faded set keeps
            // being swept.
            if (linger.shown().isEmpty()) {
                it.remove();
                MiraLia.LOGGER.debug(
                    "[SFO] {} passage restored: the last lie taken back", player.getGameProfile().getName());
            }
        }
    }

    /** Take back one player's lingering lies immediately. */
    public static void flushLinger(ServerPlayer player) {
        Linger linger = LINGER.remove(player.getUUID());
        if (linger != null) {
            for (Integer id : linger.shown().values()) {
                IllusionManager.revert(player, id);
            }
        }
    }

    /** How many lingering lies this player still has. */
    public static int lingering(ServerPlayer player) {
        Linger linger = LINGER.get(player.getUUID());
        return linger == null ? 0 : linger.shown().size();
    }

    /** Discards the walkers this player was viewing. */
    private static void discardWalkersOf(ServerPlayer player) {
        Iterator<Walker> it = WALKERS.iterator();
        while (it.hasNext()) {
            Walker walker = it.next();
            if (walker.viewer().equals(player.getUUID())) {
                ServerLevel level = player.server.getLevel(walker.dimension());
                if (level != null && level.getEntity(walker.entity()) instanceof UnderstudyEntity entity) {
                    entity.discard();
                }
                it.remove();
            }
        }
    }

    // ---- debug ----

    /**
     * Runs the given pass on the player's live loop. Returns false when no
     * loop runs.
     */
    public static boolean debugPass(ServerPlayer player, int pass) {
        ReturningPassage loop = ACTIVE.get(player.getUUID());
        if (loop == null) {
            return false;
        }
        loop.debugPass(player, pass);
        return true;
    }

    /** The live loop's two planes, or null when no loop runs. */
    @Nullable
    public static double[] planes(ServerPlayer player) {
        ReturningPassage loop = ACTIVE.get(player.getUUID());
        // A new array is built on each call.
        return loop == null ? null : new double[] {loop.planeA(), loop.planeB()};
    }

    /**
     * The point {@code along} blocks down the corridor axis from the base
     * block, at the base's Y.
     */
    public static Vec3 pointAlong(ReturningPassage loop, double along) {
        PassageDetector.Corridor c = loop.corridor();
        Direction axis = c.axis();
        // Along is measured from the base block's near face along the axis, and the cross-axis
        // coordinate stays at the block centre. For EAST with base x = 10, along 0 gives 10.0, 0.5
        // gives 10.5 and 1 gives 11.0. For WEST, along 0 gives 11.0.
        double x = c.base().getX() + 0.5 + axis.getStepX() * (along - 0.5);
        double z = c.base().getZ() + 0.5 + axis.getStepZ() * (along - 0.5);
        return new Vec3(x, c.base().getY(), z);
    }
}
