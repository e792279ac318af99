package com.miralia.somethingfeelsoffremasteredmod.core.ledger;

import com.miralia.somethingfeelsoffremasteredmod.MiraLia;
import com.miralia.somethingfeelsoffremasteredmod.core.descent.DayClock;
import com.miralia.somethingfeelsoffremasteredmod.core.director.DirectorHooks;
import com.miralia.somethingfeelsoffremasteredmod.registry.ModAttachments;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.core.GlobalPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.CanPlayerSleepEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerWakeUpEvent;
import net.neoforged.neoforge.event.level.SleepFinishedTimeEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;

/**
 * Feeds the ledger from nights and sleeps.
 *
 * <ul>
 *   <li>{@link CanPlayerSleepEvent} at lowest priority: stamps the bedtime
 *       hour of an allowed sleep.</li>
 *   <li>{@link SleepFinishedTimeEvent}: counts every player still asleep.</li>
 *   <li>{@link PlayerWakeUpEvent}: notifies wake listeners.</li>
 *   <li>{@link DayClock#onDawn}: records skipped and survived nights.</li>
 * </ul>
 *
 * <p>Other modules react through {@link SleepListener}s and
 * {@link WakeListener}s.
 */
@EventBusSubscriber(modid = "miralia")
public final class SleepTracker {

    private SleepTracker() {}

    /**
     * Copy-on-write lets listeners register while a dispatch is iterating.
     */
    private static final List<SleepListener> SLEEP_LISTENERS = new CopyOnWriteArrayList<>();
    private static final List<WakeListener> WAKE_LISTENERS = new CopyOnWriteArrayList<>();

    /** Hour of day each player was allowed into bed. */
    private static final Map<UUID, Integer> BEDTIME = new HashMap<>();

    /** Players who actually slept tonight. */
    private static final Set<UUID> COUNTED = new HashSet<>();

    /** Players marked as having witnessed tonight. */
    private static final Set<UUID> NIGHT_WITNESSES = new HashSet<>();

    public static void bootstrap() {
        DayClock.onDawn(SleepTracker::dawn);
    }

    public static void onCountedSleep(SleepListener listener) {
        SLEEP_LISTENERS.add(listener);
    }

    public static void onWake(WakeListener listener) {
        WAKE_LISTENERS.add(listener);
    }

    /** True for the rest of this night if the player actually slept. */
    public static boolean countedTonight(ServerPlayer player) {
        return COUNTED.contains(player.getUUID());
    }

    /** Marks the player as having been up for tonight; cleared if they sleep or at dawn. */
    static void witnessNight(ServerPlayer player) {
        NIGHT_WITNESSES.add(player.getUUID());
    }

    /** Runs after every other handler; only a sleep with no problem is stamped. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onCanSleep(CanPlayerSleepEvent event) {
        // Lowest priority runs after the other handlers have set any problem, so only a sleep that
        // is finally allowed gets stamped.
        if (event.getProblem() == null) {
            BEDTIME.put(event.getEntity().getUUID(), DayClock.hourOfDay());
            NextActionPredictor.onAction(event.getEntity(), NextActionPredictor.Word.BED, event.getPos());
        }
    }

    /** The night is skipped by sleeping: count every player still in bed. */
    @SubscribeEvent
    public static void onSleepFinished(SleepFinishedTimeEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        long day = DayClock.dayIndex();

        for (ServerPlayer player : level.players()) {
            // A sleeping player without a sleeping position is not counted.
            if (player.isSleeping() && !player.getSleepingPos().isEmpty()) {
                count(player, GlobalPos.of(level.dimension(), player.getSleepingPos().get()), day);
            }
        }
    }

    private static void count(ServerPlayer player, GlobalPos bed, long day) {
        Ledger ledger = player.getData(ModAttachments.LEDGER);
        // With no stamped bedtime, the hour at which the night ends is used instead.
        int hour = BEDTIME.getOrDefault(player.getUUID(), DayClock.hourOfDay());
        // Read before this sleep is recorded, so it reflects earlier nights only.
        boolean first = ledger.beds().isEmpty();    // no bed recorded before this one

        ledger.home().countSleep(bed, day, hour);
        ledger.habits().countSleep(hour);
        ledger.firsts().recordFirstBed(new Ledger.FirstPlace(bed, day));

        // Slept in the hearth's bed: tally the night.
        Optional<GlobalPos> hearth = DirectorHooks.hearth(player);
        if (hearth.isPresent() && isSameBed(hearth.get(), bed)) {
            ledger.bumpTally("nights_slept_here");
        }

        COUNTED.add(player.getUUID());
        // A counted sleep cancels a witness mark, so dawn treats the night as slept, not skipped.
        NIGHT_WITNESSES.remove(player.getUUID());

        // Snapshot only when this is the first bed the ledger has seen.
        if (first) HearthSnapshots.captureFirst(player, bed);

        // Isolate listeners: a failing listener must not break the others.
        for (SleepListener listener : SLEEP_LISTENERS) {
            try {
                listener.onCountedSleep(player, bed, hour);
            } catch (RuntimeException e) {
                MiraLia.LOGGER.error("[SFO] sleep listener failed", e);
            }
        }
    }

    /** Same bed, loosely: the two positions may be the head and foot blocks. */
    private static boolean isSameBed(GlobalPos anchor, GlobalPos bed) {
        return anchor.dimension().equals(bed.dimension())
                && anchor.pos().distManhattan(bed.pos()) <= 1;
    }

    @SubscribeEvent
    public static void onWake(PlayerWakeUpEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        Optional<GlobalPos> bed = player.getSleepingPos()
                .map(pos -> GlobalPos.of(player.level().dimension(), pos));
        // False when the player wakes before the night is skipped by sleep.
        boolean counted = COUNTED.contains(player.getUUID());

        // Dropped on every wake, so the next time the player gets into bed a fresh stamp is taken.
        BEDTIME.remove(player.getUUID());
        for (WakeListener listener : WAKE_LISTENERS) {
            try {
                listener.onWake(player, bed, counted);
            } catch (RuntimeException e) {
                MiraLia.LOGGER.error("[SFO] wake listener failed", e);
            }
        }
    }

    /** The morning: settle the night for every online player, then reset. */
    private static void dawn(ServerLevel overworld) {
        long day = DayClock.dayIndex();
        // Only online players are settled. Marks left by players offline at dawn are cleared below
        // without being read.
        for (ServerPlayer player : overworld.getServer().getPlayerList().getPlayers()) {
            UUID uuid = player.getUUID();
            boolean slept = COUNTED.contains(uuid);
            boolean up = NIGHT_WITNESSES.contains(uuid);
            // Players neither counted nor witnessed get no record for this night.
            if (!slept && !up) continue;

            Ledger ledger = player.getData(ModAttachments.LEDGER);
            // Witnessed but not slept counts as a skipped night. Both cases count the night as
            // survived.
            if (!slept) ledger.habits().countNightSkipped();
            ledger.firsts().recordFirstNightSurvived(day);
        }
        // Cleared after the loop, so every player is settled against the same night's marks.
        COUNTED.clear();
        NIGHT_WITNESSES.clear();
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        BEDTIME.remove(event.getEntity().getUUID());
        // COUNTED and NIGHT_WITNESSES are kept until dawn.
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // Static state outlives a server in the same JVM, so it is reset on stop so the next
        // server starts clean.
        BEDTIME.clear();
        COUNTED.clear();
        NIGHT_WITNESSES.clear();
    }

    @FunctionalInterface
    public interface SleepListener {
        /**
         * bedtimeHour is the stamped hour, or the fallback hour used in count().
         */
        void onCountedSleep(ServerPlayer player, GlobalPos bed, int bedtimeHour);
    }

    @FunctionalInterface
    public interface WakeListener {
        /**
         * bed is empty when the player has no sleeping position at wake.
         */
        void onWake(ServerPlayer player, Optional<GlobalPos> bed, boolean countedTonight);
    }
}
