package com.miralia.somethingfeelsoffremasteredmod.core.director;

import com.miralia.somethingfeelsoffremasteredmod.MiraLia;
import com.miralia.somethingfeelsoffremasteredmod.core.descent.DayClock;
import com.miralia.somethingfeelsoffremasteredmod.core.descent.DescentManager;
import com.miralia.somethingfeelsoffremasteredmod.core.descent.DescentPhase;
import com.miralia.somethingfeelsoffremasteredmod.core.ledger.Ledger;
import com.miralia.somethingfeelsoffremasteredmod.core.safety.ShieldManager;
import com.miralia.somethingfeelsoffremasteredmod.core.schedule.ServerScheduler;
import com.miralia.somethingfeelsoffremasteredmod.registry.ModAttachments;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;

/**
 * Watches what the player does when a horror event fires. After a scare the player is
 * observed server-side; a head turn, a sprint, leaving the spot, climbing straight up,
 * heading home or logging off all move the Director.
 *
 * <p>The watch list is per player. Every watch also remembers which sprint episode was
 * already running when it began, so a sprint already under way does not count as an
 * answer to the new scare.
 *
 * <p>Each signal updates the family's reaction EMA and the ledger's reactions table. Escape
 * styles (sprint, pillar, hearth, logoff) are counted in the ledger's habits.
 *
 * <p>Logging off shortly after a scare is recorded in the ledger; on the next login a notice
 * naming the part the player left at may be shown.
 */
@EventBusSubscriber(modid = "miralia")
public final class FlinchTracker {

    /** EMA weight of one new reaction sample. */
    public static final float EMA_ALPHA = 0.2f;
    /** Consecutive ignored scares before an event retires for five active hours. */
    public static final int IGNORED_TO_RETIRE = 3;
    /** Retirement length — 5 hours of active play. */
    public static final long RETIRE_TICKS = 360000L;

    /**
     * Watch windows in server ticks (20 per second): head turn 1.5 s, sprint 2 s, leaving or
     * climbing 20 s, going home 2 min. HOME_TICKS is also a watch's whole lifetime; the shorter
     * windows just stop accepting signals earlier.
     */
    private static final int HEAD_TURN_TICKS = 30;
    private static final int SPRINT_TICKS = 40;
    private static final int LEAVE_TICKS = 400;
    private static final int HOME_TICKS = 2400;
    /** How recent a scare must be for a logoff to feed the ledger. */
    private static final int LOGOFF_TICKS = 6000;
    /**
     * A fifth scare evicts the oldest open watch, which is settled with whatever signals it has
     * gathered so far.
     */
    private static final int MAX_WATCHES = 4;
    /** Lang key of the notice a returning player is shown. */
    public static final String LEFT_AT_PART_KEY = "miralia.director.left_at_part";
    /**
     * Notice timing in ticks: the first try is 30 s after login, then retries come 20 s apart,
     * four attempts at most.
     */
    private static final int LEFT_AT_PART_DELAY = 600;
    private static final int LEFT_AT_PART_RETRY = 400;
    private static final int LEFT_AT_PART_TRIES = 4;
    /** Longest gap between sprint samples that still counts as the same sprint episode. */
    private static final int SPRINT_GAP_TICKS = 10;
    /** Horizontal distance between two climb anchors that still counts as the same column. */
    private static final double PILLAR_SAME_COLUMN = 3.0;
    /** Minimum spacing between looked_for_it tallies in the ledger. */
    private static final int LOOK_SAME_TICKS = 40;

    private FlinchTracker() {}

    /**
     * One scare under observation. Each signal flag is set at most once. A watch is settled by
     * finish() only after it has been taken out of its open list.
     */
    private static final class Watch {
        final String eventId;
        final EventFamily family;
        final long start;
        final Vec3 startPos;
        final float startYaw;
        final boolean homeAtStart;
        /** Sprint episode the player was already in when this watch opened (-1 if none);
         *  only a later episode counts as a run answering this scare. */
        final long ignoredSprintEpisode;
        /** Signals observed during the watch window. */
        boolean headTurn, sprint, left, home, lookedAt, pillar;
        /** Tick of the first run / look signal, -1 until seen. */
        long ranTick = -1, lookTick = -1;

        /**
         * Snapshots position, yaw and hearth state at the moment of the scare; every signal is
         * measured against these.
         */
        Watch(ServerPlayer player, String eventId, EventFamily family,
              long ignoredSprintEpisode) {
            this.eventId = eventId;
            this.family = family;
            this.start = player.server.getTickCount();
            this.startPos = player.position();
            this.startYaw = player.getYRot();
            this.homeAtStart = DirectorHooks.isInHearth(player);
            this.ignoredSprintEpisode = ignoredSprintEpisode;
        }

        /** Records the tick of the first run signal. */
        void ran(long tick) {
            if (ranTick < 0) ranTick = tick;
        }

        /** Records the tick of the first look signal. */
        void looked(long tick) {
            if (lookTick < 0) lookTick = tick;
        }
    }

    /** Per-player observation state. Survives across watches within a session. */
    private static final class Episodes {
        /**
         * Starts at 0 and only grows, and a sprinting sample always makes it at least 1, so a
         * watch's -1 "none" marker never equals a live episode.
         */
        long sprintEpisode;
        /**
         * Half of Long.MIN_VALUE keeps now - lastSprintSeen from overflowing, and the huge
         * difference makes the first sprint always open a new episode.
         */
        long lastSprintSeen = Long.MIN_VALUE / 2;
        /** The sprint episode last counted as an escape — one sprint is one escape. */
        long sprintCounted = -1;
        /** Tick and anchor of the last credited pillar climb. */
        long pillarCountedTick = Long.MIN_VALUE / 2;
        Vec3 pillarAnchor;
        /** Throttle for the hearth-occupancy check. */
        long nextHomeCheck;
        /** Dedupes the hearth-stay credit per stay. */
        boolean homeStayCounted;
        /** Throttles for the ran / looked_for_it tallies. */
        long ranTallyTick = Long.MIN_VALUE / 2;
        long lookTallyTick = Long.MIN_VALUE / 2;

        /** Advance the sprint episode; true while the player is currently sprinting. */
        boolean sampleSprint(ServerPlayer player, long now) {
            if (!player.isSprinting()) return false;
            // Samples arrive every 2 ticks from tick() plus one per watch() call; a pause of more
            // than 10 ticks starts a new episode.
            if (now - lastSprintSeen > SPRINT_GAP_TICKS) sprintEpisode++;
            lastSprintSeen = now;
            return true;
        }
    }

    /**
     * Logout needs only the id, family and time, so recent scares outlive their watches.
     */
    private record Recent(String eventId, EventFamily family, long tick) {}

    /** Open watches per player. */
    private static final Map<UUID, List<Watch>> WATCHES = new HashMap<>();
    /** A small ring of recent scares per player, consulted on logout. */
    private static final Map<UUID, ArrayDeque<Recent>> RECENT = new HashMap<>();
    private static final Map<UUID, Episodes> EPISODES = new HashMap<>();

    public static void bootstrap() {
        // Runs every 2 ticks, so window edges are judged to within 2 ticks.
        ServerScheduler.every(2, "director.flinch_watch", FlinchTracker::tick);
    }

    /** Begin observing a player after a horror event fires. At most {@link #MAX_WATCHES}
     *  watches stay open; the oldest is settled to make room. */
    public static void watch(ServerPlayer player, String eventId, EventFamily family) {
        long now = player.server.getTickCount();
        Episodes episodes = EPISODES.computeIfAbsent(player.getUUID(), k -> new Episodes());
        // A sprint already under way is not an answer to this scare — only a later
        // episode counts.
        long ignored = episodes.sampleSprint(player, now) ? episodes.sprintEpisode : -1;

        List<Watch> list = WATCHES.computeIfAbsent(player.getUUID(), k -> new ArrayList<>());
        // Settled with no extra evidence; an evicted watch with no signals counts toward its
        // event's ignored streak.
        if (list.size() >= MAX_WATCHES) finish(player, list.remove(0), 0.0f);
        Watch watch = new Watch(player, eventId, family, ignored);
        // Being outside the hearth re-arms the hearth-stay credit.
        if (!watch.homeAtStart) episodes.homeStayCounted = false;
        list.add(watch);
        ArrayDeque<Recent> recent = RECENT.computeIfAbsent(player.getUUID(), k -> new ArrayDeque<>());
        // The deque stays in firing order and holds at most 8 entries; logout relies on that order
        // to pick the newest.
        recent.addLast(new Recent(eventId, family, now));
        while (recent.size() > 8) recent.removeFirst();
    }

    /** Begin observing a player after the given horror event fires. */
    public static void watch(ServerPlayer player, HorrorEvent event) {
        watch(player, event.id(), event.family());
    }

    /** The player looked at an active phantom. Stamps the most recent matching watch; with
     *  no open watch it still records the reaction directly. */
    public static void lookedAtPhantom(ServerPlayer player, String eventId, EventFamily fallbackFamily) {
        long now = player.server.getTickCount();
        List<Watch> list = WATCHES.get(player.getUUID());
        if (list != null) {
            for (int i = list.size() - 1; i >= 0; i--) {
                Watch w = list.get(i);
                // An empty id matches the newest watch whatever its event. Only one watch is
                // stamped per look.
                if (eventId.isEmpty() || w.eventId.equals(eventId)) {
                    w.lookedAt = true;
                    w.looked(now);
                    return;
                }
            }
        }
        // No matching open watch — record the look against the fallback family.
        PlayerDirectorState director = player.getData(ModAttachments.DIRECTOR);
        Ledger ledger = player.getData(ModAttachments.LEDGER);
        // 0.3 matches the weight finish() gives a looked-at phantom.
        director.updateFamily(fallbackFamily, 0.3f, EMA_ALPHA);
        ledger.reactions().record(fallbackFamily, Ledger.Reaction.LOOKED_FOR_IT, eventId);
        // Same tally cadence as the watch path.
        Episodes episodes = EPISODES.computeIfAbsent(player.getUUID(), k -> new Episodes());
        if (now - episodes.lookTallyTick > LOOK_SAME_TICKS) {
            episodes.lookTallyTick = now;
            ledger.bumpTally("looked_for_it");
        }
    }

    /** Copy of the player's escape-style counts. */
    public static int[] escapeStyles(ServerPlayer player) {
        // The clone keeps callers from writing into the ledger's counts.
        return player.getData(ModAttachments.LEDGER).habits().escapeStyles().clone();
    }

    /** Open observation windows on the player (0 when idle). */
    public static int openWatches(ServerPlayer player) {
        List<Watch> list = WATCHES.get(player.getUUID());
        return list == null ? 0 : list.size();
    }

    /** Observe every open watch right now. */
    public static void observeNow(ServerPlayer player) {
        List<Watch> list = WATCHES.get(player.getUUID());
        // Updates signals only; nothing is settled or removed.
        if (list != null) observe(player, list, player.server.getTickCount());
    }

    /** Settle every open watch now. */
    public static void finishAll(ServerPlayer player) {
        // Removed before settling so tick() cannot settle the same watches again.
        List<Watch> list = WATCHES.remove(player.getUUID());
        if (list != null) list.forEach(w -> finish(player, w, 0.0f));
    }

    private static void tick(MinecraftServer server) {
        // Lists that empty out are dropped below, so an idle server returns here at once.
        if (WATCHES.isEmpty()) return;
        long now = server.getTickCount();
        Iterator<Map.Entry<UUID, List<Watch>>> it = WATCHES.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, List<Watch>> entry = it.next();
            ServerPlayer player = server.getPlayerList().getPlayer(entry.getKey());
            if (player == null) {
                it.remove();   // stale — the logout hook owns settling
                continue;
            }
            // Observed before the timeout pass so a signal on the last tick still counts.
            observe(player, entry.getValue(), now);
            for (Iterator<Watch> watches = entry.getValue().iterator(); watches.hasNext();) {
                Watch w = watches.next();
                // Past HOME_TICKS no window can accept a signal, so the watch is settled.
                if (now - w.start > HOME_TICKS) {
                    watches.remove();
                    finish(player, w, 0.0f);
                }
            }
            if (entry.getValue().isEmpty()) it.remove();
        }
    }

    /** Feed one player's open watches their signals and count escape styles. */
    private static void observe(ServerPlayer player, List<Watch> watches, long now) {
        Episodes ep = EPISODES.computeIfAbsent(player.getUUID(), k -> new Episodes());
        Ledger.Habits habits = player.getData(ModAttachments.LEDGER).habits();
        // Sampled once per call and shared by every watch, so one sprint advances the episode only
        // once.
        boolean sprinting = ep.sampleSprint(player, now);
        // Flying, riding or gliding upwards is not a climb.
        boolean flying = player.getAbilities().flying || player.isPassenger()
                || player.isFallFlying();
        // Null means "not checked this call". The hearth is queried at most every 20 ticks, and a
        // home signal can only fire on those calls.
        Boolean inHearth = null;   // only checked once per second
        if (now >= ep.nextHomeCheck) {
            ep.nextHomeCheck = now + 20;
            inHearth = DirectorHooks.isInHearth(player);
            // Leaving the hearth re-arms the stay credit.
            if (!inHearth) ep.homeStayCounted = false;
        }
        for (Watch w : watches) {
            long elapsed = now - w.start;
            // wrapDegrees folds the difference into -180..180, so a turn from 170° to -170° is
            // 20°, not 340°. More than 120° within 1.5 s counts as a head turn.
            if (elapsed <= HEAD_TURN_TICKS && !w.headTurn
                    && Math.abs(Mth.wrapDegrees(player.getYRot() - w.startYaw)) > 120f) {
                w.headTurn = true;
                w.looked(now);
            }
            // A sprint already running when the watch opened carries the ignored episode number
            // and cannot answer this scare.
            if (elapsed <= SPRINT_TICKS && !w.sprint && sprinting
                    && ep.sprintEpisode != w.ignoredSprintEpisode) {
                w.sprint = true;
                w.ran(now);
                // The escape is counted once per sprint episode.
                if (ep.sprintCounted != ep.sprintEpisode) {
                    ep.sprintCounted = ep.sprintEpisode;
                    // Slot 0 is sprint, 1 pillar, 2 hearth, 3 logoff.
                    habits.countEscape(Ledger.Habits.ESCAPE_SPRINT);
                }
            }
            if (elapsed <= LEAVE_TICKS && !w.left
                    && player.position().distanceToSqr(w.startPos) >= 256) { // 16 blocks
                w.left = true;
                w.ran(now);
            }
            if (elapsed <= LEAVE_TICKS && !w.pillar && !flying) {
                // At least 2.5 blocks up while still within 2 blocks horizontally of the start
                // (4.0 is 2 squared).
                if (player.getY() - w.startPos.y >= 2.5f
                        && player.position().subtract(w.startPos).horizontalDistanceSqr()
                        <= 4.0) {
                    w.pillar = true;
                    // Credit once per climb: a recent climb from the same column is the
                    // same escape.
                    boolean sameClimb = ep.pillarAnchor != null
                            && now - ep.pillarCountedTick <= LEAVE_TICKS
                            && ep.pillarAnchor.subtract(w.startPos).horizontalDistanceSqr()
                            <= PILLAR_SAME_COLUMN * PILLAR_SAME_COLUMN;
                    if (!sameClimb) habits.countEscape(Ledger.Habits.ESCAPE_PILLAR);
                    // The anchor and tick move even when nothing is credited, so a steady tower
                    // keeps extending the same climb.
                    ep.pillarAnchor = w.startPos;
                    ep.pillarCountedTick = now;
                }
            }
            // Needs a hearth check on this call and a watch that began outside the hearth.
            if (inHearth != null && inHearth && elapsed <= HOME_TICKS
                    && !w.homeAtStart && !w.home) {
                w.home = true;
                // Once per separate stay in the hearth.
                if (!ep.homeStayCounted) {
                    ep.homeStayCounted = true;
                    habits.countEscape(Ledger.Habits.ESCAPE_HOME);
                }
            }
        }
    }

    /**
     * Settle one watch into the director's state. Fired on timeout, on eviction, and from
     * the logout hook. {@code evidence} is added to the reaction strength (0 except for a
     * scare matched by a logoff).
     */
    private static void finish(ServerPlayer player, Watch w, float evidence) {
        PlayerDirectorState director = player.getData(ModAttachments.DIRECTOR);
        Ledger ledger = player.getData(ModAttachments.LEDGER);
        Episodes ep = EPISODES.computeIfAbsent(player.getUUID(), k -> new Episodes());

        // Signal weights are head turn 0.5, sprint 0.2, leaving 0.2, home 0.3 and looked-at 0.3,
        // capped at 1. Sprint plus leaving gives 0.4; all five give 1.5, which is capped to 1.
        float sum = evidence;
        boolean ran = w.sprint || w.left;
        boolean looked = w.headTurn || w.lookedAt;
        if (w.headTurn) sum += 0.5f;
        if (w.sprint)   sum += 0.2f;
        if (w.left)     sum += 0.2f;
        if (w.home)     sum += 0.3f;
        if (w.lookedAt) sum += 0.3f;
        sum = Math.min(1.0f, sum);

        director.updateFamily(w.family, sum, EMA_ALPHA);
        // Reactions are recorded per scare; the tallies are throttled so a burst of scares
        // answered by one run or one look counts once.
        if (ran) {
            ledger.reactions().record(w.family, Ledger.Reaction.RAN, w.eventId);
            // ranTick is set whenever ran is true. Math.abs lets watches settled out of firing
            // order still be compared; a run within 400 ticks of the last tallied one is the same
            // run.
            if (Math.abs(w.ranTick - ep.ranTallyTick) > LEAVE_TICKS) {
                ep.ranTallyTick = w.ranTick;
                ledger.bumpTally("ran");
            }
        }
        if (looked) {
            ledger.reactions().record(w.family, Ledger.Reaction.LOOKED_FOR_IT, w.eventId);
            // The same rule applies to looks, with 40-tick spacing.
            if (Math.abs(w.lookTick - ep.lookTallyTick) > LOOK_SAME_TICKS) {
                ep.lookTallyTick = w.lookTick;
                ledger.bumpTally("looked_for_it");
            }
        }
        if (w.home)  ledger.reactions().record(w.family, Ledger.Reaction.WENT_HOME, w.eventId);

        // Only a watch with zero evidence and no signal reaches here; any signal or logoff credit
        // resets the streak instead.
        if (sum <= 0f) {
            int streak = director.countIgnored(w.eventId);
            if (streak >= IGNORED_TO_RETIRE) {
                // Retired until the ledger's active-play counter advances 360,000 ticks (5 h at 20
                // ticks per second). The streak then restarts from zero.
                director.retire(w.eventId, ledger.activeTicks() + RETIRE_TICKS);
                director.resetIgnored(w.eventId);
                MiraLia.LOGGER.debug(
                        "[SFO] {} {} retired for 5 active hours (ignored {} times)",
                        player.getGameProfile().getName(), w.eventId, streak);
            }
        } else {
            director.resetIgnored(w.eventId);
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        UUID uuid = player.getUUID();
        PlayerDirectorState director = player.getData(ModAttachments.DIRECTOR);
        // Both maps are detached first so the periodic tick no longer sees this player's watches.
        List<Watch> watches = WATCHES.remove(uuid);
        ArrayDeque<Recent> recent = RECENT.remove(uuid);
        try {
            logout(player, director, watches, recent);
        } finally {
            // Removed last because finish() recreates a missing Episodes entry, so clearing
            // earlier would leave one behind. The finally also clears it if scoring throws.
            EPISODES.remove(uuid);
        }
    }

    /**
     * Whether a logout was caused by the server shutting down rather than the player
     * leaving: the server is no longer running and the player is not the singleplayer owner.
     */
    public static boolean shutdownKick(boolean serverRunning, boolean singleplayerOwner) {
        // True only when the server has stopped running and the player is not the singleplayer
        // owner.
        return !serverRunning && !singleplayerOwner;
    }

    /**
     * Score a logout against recent scares. A scare it scored resets that event's ignored
     * streak — walking away is not ignoring.
     */
    private static void logout(ServerPlayer player, PlayerDirectorState director,
                               @Nullable List<Watch> watches, @Nullable ArrayDeque<Recent> recent) {
        // Expected logouts and shutdown kicks settle the watches without logoff credit.
        if (director.expectedLogout() || shutdownKick(player.server.isRunning(),
                player.server.isSingleplayerOwner(player.getGameProfile()))) {
            // The flag covers one logout only.
            director.setExpectedLogout(false);
            if (watches != null) watches.forEach(w -> finish(player, w, 0.0f));
            return;
        }

        long now = player.server.getTickCount();
        Recent found = null;
        if (recent != null) {
            for (Recent r : recent) {
                // Recent is in firing order, so the last in-window match is the newest scare
                // within 6000 ticks (5 min).
                if (now - r.tick() <= LOGOFF_TICKS) found = r; // keep newest in-window
            }
        }
        Recent scare = found;

        // Settle open watches, lending the scored event the logoff evidence.
        if (watches != null) {
            for (Watch w : watches) {
                // Evidence 1.0 caps the sum at 1, so the matched watch records a full reaction and
                // resets its ignored streak.
                finish(player, w, scare != null && w.eventId.equals(scare.eventId()) ? 1.0f : 0.0f);
            }
        }

        if (scare != null) {
            Ledger ledger = player.getData(ModAttachments.LEDGER);
            boolean watched = watches != null
                    && watches.stream().anyMatch(w -> w.eventId.equals(scare.eventId()));
            // A watched scare was already folded in by finish().
            if (!watched) {
                director.updateFamily(scare.family(), 1.0f, EMA_ALPHA);
                director.resetIgnored(scare.eventId());
            }
            ledger.reactions().record(scare.family(), Ledger.Reaction.LOGGED_OFF, scare.eventId());
            // Logging off counts as its own escape style.
            ledger.habits().countEscape(Ledger.Habits.ESCAPE_LOGOFF);
            ledger.reactions().setLastScareLogoff(
                    new Ledger.LogoffScare(scare.eventId(), DayClock.dayIndex(), true));
            MiraLia.LOGGER.debug(
                    "[SFO] {} logged off after {}", player.getGameProfile().getName(), scare.eventId());
        }
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        PlayerDirectorState director = player.getData(ModAttachments.DIRECTOR);
        // A stale expected-logout flag from an earlier session must not spare the next logout.
        director.setExpectedLogout(false);
        // From the rehearsal phase on, a pending logoff line is shown after login.
        Ledger ledger = player.getData(ModAttachments.LEDGER);
        if (DescentManager.phase(player.server).id() >= DescentPhase.REHEARSAL.id()
                && ledger.reactions().lastScareLogoff()
                .filter(Ledger.LogoffScare::linePending).isPresent()) {
            scheduleLeftAtPart(player.server, player.getUUID(), LEFT_AT_PART_DELAY, LEFT_AT_PART_TRIES);
        }
    }

    /** Show the line after a delay. Retries while shielded or dying, up to {@code tries}
     *  attempts. */
    private static void scheduleLeftAtPart(MinecraftServer server, UUID uuid, int delay, int tries) {
        ServerScheduler.later(delay, () -> {
            // The player may have left during the delay, so they are looked up again by UUID.
            ServerPlayer online = server.getPlayerList().getPlayer(uuid);
            if (online == null) return; // gone again — the next login re-checks
            Ledger l = online.getData(ModAttachments.LEDGER);
            Ledger.LogoffScare scare = l.reactions().lastScareLogoff()
                    .filter(Ledger.LogoffScare::linePending).orElse(null);
            if (scare == null) return; // already shown or cleared
            if (ShieldManager.isShielded(online) || online.isDeadOrDying()) {
                // With 4 tries, attempts fall 600, 1000, 1400 and 1800 ticks after login. After
                // the last one the line stays pending for the next login.
                if (tries > 1) scheduleLeftAtPart(server, uuid, LEFT_AT_PART_RETRY, tries - 1);
                return;
            }
            Component part = Component.translatable(
                    "miralia.part." + scare.eventId());
            // Shown on the action bar.
            online.displayClientMessage(Component.translatable(LEFT_AT_PART_KEY, part)
                            .withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC),
                    true);
            // Cleared by rewriting with linePending false while keeping the original day.
            l.reactions().setLastScareLogoff(
                    new Ledger.LogoffScare(scare.eventId(), scare.day(), false));
        });
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // The maps are static, so they are emptied here; otherwise a later server in the same JVM
        // would inherit them.
        WATCHES.clear();
        RECENT.clear();
        EPISODES.clear();
    }
}
