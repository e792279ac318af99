/*
 * Runs periodic, per-player, delayed and block-edit work from one post-tick handler. Each tick,
 * onServerTick records the tick number and calls BlockEditBudget.beginTick. It then runs due
 * every() jobs, then due perPlayer() jobs for each online player, then delayed tasks whose tick
 * has come. Last, it steps each BlockEditJob until the job reports done. Work added during a tick
 * lands in a buffer (INCOMING or JOBS_INCOMING) and is picked up only at its matching step, so no
 * list is changed while it is being walked.
 */
package com.miralia.somethingfeelsoffremasteredmod.core.schedule;

import com.miralia.somethingfeelsoffremasteredmod.MiraLia;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

@EventBusSubscriber(modid = "miralia")
public final class ServerScheduler {
    private ServerScheduler() {}

    public interface Handle { void cancel(); }
    /**
     * The offset is fixed at registration from the name's hash, so jobs sharing a period fall on
     * different ticks instead of all at once.
     */
    private record EveryJob(String name, int period, int offset, Consumer<MinecraftServer> action) {}
    private record PlayerJob(String name, int period, Consumer<ServerPlayer> action) {}
    /**
     * seq breaks ties between tasks due on the same tick, so they run in submission order.
     */
    private record Delayed(long due, long seq, Runnable task) {}
    private record PendingDelay(int delay, Runnable task) {}

    /**
     * Copy-on-write lists let an action call every, perPlayer or a Handle while onServerTick
     * iterates; the loop keeps walking the list as it was when iteration began.
     */
    private static final List<EveryJob> EVERY = new CopyOnWriteArrayList<>();
    private static final List<PlayerJob> PER_PLAYER = new CopyOnWriteArrayList<>();
    /**
     * later() only appends here; the tick's drain moves tasks into LATER and assigns their due
     * tick.
     */
    private static final ConcurrentLinkedQueue<PendingDelay> INCOMING = new ConcurrentLinkedQueue<>();
    private static final PriorityQueue<Delayed> LATER = new PriorityQueue<>((a, b) -> a.due != b.due
            ? Long.compare(a.due, b.due) : Long.compare(a.seq, b.seq));
    private static final List<BlockEditJob> JOBS = new ArrayList<>();
    /**
     * queue() adds here rather than to JOBS, so a job queued from inside a BlockEditJob's tick
     * leaves JOBS untouched while its iterator is in use; the buffer is merged at the start of the
     * block-job step.
     */
    private static final List<BlockEditJob> JOBS_INCOMING = new ArrayList<>();
    private static final Map<String, Long> LAST_ERROR_LOG = new HashMap<>();

    private static long seq = 0L;
    private static long currentTick = 0L;

    /**
     * Registering under an existing name replaces that job; a period below 1 becomes 1, meaning
     * every tick.
     */
    public static Handle every(int periodTicks, String name, Consumer<MinecraftServer> action) {
        int period = Math.max(1, periodTicks);
        EVERY.removeIf(job -> job.name.equals(name));
        EveryJob job = new EveryJob(name, period, TickBuckets.offset(name, period), action);
        EVERY.add(job);
        // Removes by identity, so the handle targets this registration rather than the
        // name.
        return () -> EVERY.removeIf(j -> j == job);
    }

    public static Handle perPlayer(int periodTicks, String name, Consumer<ServerPlayer> action) {
        int period = Math.max(1, periodTicks);
        PER_PLAYER.removeIf(job -> job.name.equals(name));
        PlayerJob job = new PlayerJob(name, period, action);
        PER_PLAYER.add(job);
        return () -> PER_PLAYER.removeIf(j -> j == job);
    }

    /**
     * The delay is at least one tick. Example: later(0, t) called from an every() job on tick 100
     * is drained that same tick with due 101, while one called from a BlockEditJob on tick 100 is
     * drained on tick 101 with due 102.
     */
    public static void later(int delayTicks, Runnable task) {
        INCOMING.add(new PendingDelay(Math.max(1, delayTicks), task));
    }

    public static void queue(BlockEditJob job) { JOBS_INCOMING.add(job); }

    /**
     * Cancels and removes each running or queued block job whose name starts with prefix and
     * returns how many; an empty prefix matches all.
     */
    public static int cancelJobs(MinecraftServer server, String prefix) {
        int n = 0;
        for (List<BlockEditJob> list : List.of(JOBS, JOBS_INCOMING)) {
            Iterator<BlockEditJob> it = list.iterator();
            while (it.hasNext()) {
                BlockEditJob job = it.next();
                if (job.name().startsWith(prefix)) {
                    safeCancel(server, job);
                    it.remove();
                    n++;
                }
            }
        }
        return n;
    }

    public static List<String> runningJobs() {
        List<String> names = new ArrayList<>();
        JOBS.forEach(j -> names.add(j.name()));
        JOBS_INCOMING.forEach(j -> names.add(j.name()));
        return names;
    }

    public static long tick() { return currentTick; }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onServerTick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        long now = server.getTickCount();
        currentTick = now;
        BlockEditBudget.beginTick(server);

        for (EveryJob job : EVERY) {
            if (TickBuckets.isDue(now, job.period, job.offset)) {
                try { job.action.accept(server); } catch (RuntimeException e) { logError(job.name, now, e); }
            }
        }

        if (!PER_PLAYER.isEmpty()) {
            List<ServerPlayer> online = server.getPlayerList().getPlayers();
            if (!online.isEmpty()) {
                // A snapshot of the player list, so actions that add or remove players don't
                // disturb the loop; the isRemoved check skips players gone since the snapshot.
                List<ServerPlayer> players = List.copyOf(online);
                for (PlayerJob job : PER_PLAYER) {
                    for (ServerPlayer player : players) {
                        if (!player.isRemoved() && TickBuckets.isDue(now, job.period, player.getUUID())) {
                            try { job.action.accept(player); } catch (RuntimeException e) { logError(job.name, now, e); }
                        }
                    }
                }
            }
        }

        // Tasks added by the delayed tasks run below go to INCOMING, not LATER, so they wait at
        // least until the next tick's drain.
        PendingDelay pending;
        while ((pending = INCOMING.poll()) != null) LATER.add(new Delayed(now + pending.delay, seq++, pending.task));
        while (!LATER.isEmpty() && LATER.peek().due <= now) {
            Delayed task = LATER.poll();
            try { task.task.run(); } catch (RuntimeException e) { logError("later", now, e); }
        }

        if (!JOBS_INCOMING.isEmpty()) { JOBS.addAll(JOBS_INCOMING); JOBS_INCOMING.clear(); }
        Iterator<BlockEditJob> it = JOBS.iterator();
        while (it.hasNext()) {
            BlockEditJob job = it.next();
            boolean done;
            try {
                done = job.tick(server);
            } catch (RuntimeException e) {
                // A throwing job is cancelled and treated as finished, so it is removed and never
                // ticked again.
                logError("job " + job.name(), now, e);
                safeCancel(server, job);
                done = true;
            }
            if (done) it.remove();
        }
    }

    /**
     * Cancels and discards block jobs and delayed tasks; every() and perPlayer() registrations,
     * seq and the tick counter are kept.
     */
    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        MinecraftServer server = event.getServer();
        for (BlockEditJob job : JOBS) safeCancel(server, job);
        for (BlockEditJob job : JOBS_INCOMING) safeCancel(server, job);
        JOBS.clear();
        JOBS_INCOMING.clear();
        LATER.clear();
        INCOMING.clear();
        LAST_ERROR_LOG.clear();
    }

    private static void safeCancel(MinecraftServer server, BlockEditJob job) {
        try { job.cancel(server); }
        catch (RuntimeException e) { MiraLia.LOGGER.warn("[SFO] cancelling job {} failed", job.name(), e); }
    }

    /**
     * Logs each name at most once per window: after a log at tick 5000, further failures stay
     * silent until tick 6201. All delayed tasks share the name "later".
     */
    private static void logError(String name, long now, RuntimeException e) {
        Long last = LAST_ERROR_LOG.get(name);
        if (last == null || now - last > 1200) {
            LAST_ERROR_LOG.put(name, now);
            MiraLia.LOGGER.error("[SFO] scheduled job '{}' failed", name, e);
        }
    }
}
