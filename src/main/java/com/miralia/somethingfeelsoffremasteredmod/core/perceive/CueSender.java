/*
 * CueSender collects cues per player during a tick and, at the end of each server tick, sends them
 * as CueBatchPayload batches through PayloadSender. Every queued cue gets a per-player increasing
 * id and a short history entry (type, source event, tick, position) that sent() can look up later.
 * Queuing a witnessed cue, or a real change reported through witnessReal, can add ghost-light
 * flicker cues, limited to one per light per player per tick. All state is static and keyed by
 * player UUID, and it is cleared on logout, dimension change or server stop.
 */
package com.miralia.somethingfeelsoffremasteredmod.core.perceive;

import com.miralia.somethingfeelsoffremasteredmod.block.GhostLightIndex;
import com.miralia.somethingfeelsoffremasteredmod.config.ServerConfig;
import com.miralia.somethingfeelsoffremasteredmod.core.descent.DescentManager;
import com.miralia.somethingfeelsoffremasteredmod.core.descent.DescentPhase;
import com.miralia.somethingfeelsoffremasteredmod.net.CueBatchPayload;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

@EventBusSubscriber(modid = "miralia")
public final class CueSender {
    /**
     * Size of each player's history; once exceeded, the oldest insertion is evicted.
     */
    public static final int REMEMBERED = 256;
    public static final double WITNESS_RANGE = 12.0;
    public static final double SHARED_RANGE = 32.0;

    private CueSender() {
    }

    /**
     * History record: which event queued the cue, on which server tick, and where.
     */
    public record SentCue(int id, CueType type, String eventId, long tick, Vec3 pos) {
    }

    private static final Map<UUID, ArrayDeque<Cue>> QUEUES = new HashMap<>();

    private static final Map<UUID, Integer> NEXT_ID = new HashMap<>();

    private static final Map<UUID, LinkedHashMap<Integer, SentCue>> SENT = new HashMap<>();

    /** One flicker per ghost light per player per tick. */
    private static final Map<UUID, Set<BlockPos>> FLICKERED = new HashMap<>();

    /**
     * Never null; setSource maps null to "" and it stays set until changed or the server stops.
     */
    private static String source = "";

    /** The event every subsequently-queued cue is tagged as coming from; null clears it. */
    public static void setSource(@Nullable String eventId) {
        source = eventId == null ? "" : eventId;
    }

    public static String source() {
        return source;
    }

    public static int queue(ServerPlayer player, Cue cue) {
        UUID uuid = player.getUUID();
        // The first call for a player stores 1; later calls add 1, and when that overflows past
        // Integer.MAX_VALUE into negatives the counter restarts at 1.
        int id = NEXT_ID.merge(uuid, 1, Integer::sum);
        if (id <= 0) {
            NEXT_ID.put(uuid, 1);
            id = 1;
        }
        Cue assigned = cue.withId(id);
        QUEUES.computeIfAbsent(uuid, k -> new ArrayDeque<>()).add(assigned);

        LinkedHashMap<Integer, SentCue> sent = SENT.computeIfAbsent(uuid, k -> new LinkedHashMap<>());
        // Records the source tag as it is at queue time, so later setSource calls do not change
        // it.
        sent.put(id, new SentCue(id, cue.type(), source, player.server.getTickCount(), assigned.pos()));
        // LinkedHashMap keeps insertion order, so the first key is always the oldest and at most
        // 256 entries stay.
        if (sent.size() > REMEMBERED) {
            var it = sent.keySet().iterator();
            it.next();
            it.remove();
        }

        // Flicker cues are not witnessed, so the flicker queued from here cannot trigger further
        // flickers.
        if (cue.type().witnessed()) {
            witnessPerceived(player, assigned);
        }
        return id;
    }

    /** Also queues the cue for other players within the shared range when shared hauntings are on. */
    public static int queueShared(ServerPlayer player, Cue cue) {
        int id = queue(player, cue);
        if (ServerConfig.multiplayerSharedHauntings()) {
            for (ServerPlayer other : player.serverLevel().players()) {
                // Uses players of the same level only, within 32 blocks (1024 squared). Each gets
                // its own id from queue, but only the first player's id is returned.
                if (other != player && other.distanceToSqr(player) <= SHARED_RANGE * SHARED_RANGE) {
                    queue(other, cue);
                }
            }
        }
        return id;
    }

    public static int[] queueAll(ServerPlayer player, List<Cue> cues) {
        int[] ids = new int[cues.size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = queue(player, cues.get(i));
        }
        return ids;
    }

    public static Optional<SentCue> sent(ServerPlayer player, int cueId) {
        LinkedHashMap<Integer, SentCue> sent = SENT.get(player.getUUID());
        return sent == null ? Optional.empty() : Optional.ofNullable(sent.get(cueId));
    }

    /**
     * In the late phases, a real change at a position flickers the ghost lights within twelve
     * blocks of it for every player within 64 blocks of each light.
     */
    public static void witnessReal(ServerLevel level, BlockPos pos) {
        DescentPhase phase = DescentManager.phase(level.getServer());
        if (phase != DescentPhase.UNDERSTUDY && phase != DescentPhase.CLOSING_NIGHT) {
            return;
        }
        for (BlockPos light : GhostLightIndex.get(level).within(pos, WITNESS_RANGE)) {
            for (ServerPlayer viewer : level.players()) {
                // 4096 is 64 squared, the viewer radius for each light.
                if (viewer.blockPosition().distSqr(light) <= 4096.0) {
                    flicker(viewer, light);
                }
            }
        }
    }

    private static void witnessPerceived(ServerPlayer player, Cue cue) {
        int phase = DescentManager.phase(player.server).id();
        // Inclusive range of phase ids, from OBSERVED through INTERMISSION.
        if (phase < DescentPhase.OBSERVED.id() || phase > DescentPhase.INTERMISSION.id()) {
            return;
        }
        // Cues with no position of their own, such as fog pulses or text bursts, are centred on
        // the player.
        Vec3 at = cue.pos().equals(Vec3.ZERO) ? player.position() : cue.pos();
        for (BlockPos light : GhostLightIndex.get(player.serverLevel()).within(BlockPos.containing(at), WITNESS_RANGE)) {
            flicker(player, light);
        }
    }

    private static void flicker(ServerPlayer player, BlockPos light) {
        Set<BlockPos> done = FLICKERED.computeIfAbsent(player.getUUID(), k -> new HashSet<>());
        // Stores an immutable copy because the caller's BlockPos may be mutable; add returning
        // false means the light already flickered for this player this tick.
        if (done.add(light.immutable())) {
            queue(player, Cue.ghostLightFlicker(light));
        }
    }

    /**
     * Lowest priority lets cues queued by other Post-tick handlers in the same tick go out now
     * instead of a tick later.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onServerTick(ServerTickEvent.Post event) {
        // Cleared first so the one-flicker-per-tick limit starts fresh each tick.
        FLICKERED.clear();
        if (QUEUES.isEmpty()) {
            return;
        }
        MinecraftServer server = event.getServer();
        var it = QUEUES.entrySet().iterator();
        while (it.hasNext()) {
            var entry = it.next();
            ArrayDeque<Cue> queue = entry.getValue();
            ServerPlayer player = server.getPlayerList().getPlayer(entry.getKey());
            // Queues of offline players, or of players whose client lacks the channel, are dropped
            // along with any pending cues.
            if (player == null || queue.isEmpty()
                    || !PayloadSender.canReceive(player, CueBatchPayload.TYPE)) {
                it.remove();
                continue;
            }
            List<Cue> batch = new ArrayList<>(Math.min(queue.size(), CueBatchPayload.MAX_CUES));
            // Sends at most MAX_CUES per player per tick; with MAX_CUES + 5 queued, 5 stay behind
            // for the next tick and the entry is kept.
            while (!queue.isEmpty() && batch.size() < CueBatchPayload.MAX_CUES) {
                batch.add(queue.poll());
            }
            PayloadSender.send(player, new CueBatchPayload(batch));
            if (queue.isEmpty()) {
                it.remove();
            }
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        UUID uuid = event.getEntity().getUUID();
        // NEXT_ID is left in place, so a player who logs back in keeps counting up from their last
        // id.
        QUEUES.remove(uuid);
        SENT.remove(uuid);
    }

    @SubscribeEvent
    public static void onChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        // Only pending cues are discarded; history and the id counter survive the dimension
        // change.
        QUEUES.remove(event.getEntity().getUUID());
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // Static maps outlive a server within one JVM, so every map and the source tag are reset
        // here.
        QUEUES.clear();
        NEXT_ID.clear();
        SENT.clear();
        FLICKERED.clear();
        source = "";
    }
}
