package com.miralia.somethingfeelsoffremasteredmod.core.director;

import com.miralia.somethingfeelsoffremasteredmod.core.ledger.Ledger;
import com.miralia.somethingfeelsoffremasteredmod.core.schedule.ServerScheduler;
import com.miralia.somethingfeelsoffremasteredmod.registry.ModAttachments;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.GlobalPos;
import net.minecraft.core.SectionPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.level.ChunkPos;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.level.BlockEvent;

/**
 * The rolling behavioural model. Every {@link #SAMPLE_TICKS} it samples the player's behaviour —
 * underground exposure, time near the hearth — into the director's {@code archetypeWindow}; block
 * placements, new chunks entered and hostile kills are counted as they happen. From the window totals
 * it recomputes a normalized blend over the five archetypes.
 *
 * <p>When no archetype's signal clears {@link #MIN_SIGNAL} the blend stays neutral.
 */
@EventBusSubscriber(modid = "miralia")
public final class ArchetypeModel {
    private ArchetypeModel() {}

    public static final int SAMPLE_TICKS = 100; // 5 s of active play

    /** Window slots: total, dark, home, place, chunk, kill. */
    private static final int SLOT_DARK = 1;
    private static final int SLOT_HOME = 2;
    private static final int SLOT_PLACE = 3;
    private static final int SLOT_CHUNK = 4;
    private static final int SLOT_KILL = 5;

    /** The blend is only non-neutral if the strongest raw signal reaches this. */
    public static final float MIN_SIGNAL = 0.35f;

    /** How soon after the last major event a shift in the dominant archetype triggers a hide-boost. */
    public static final long HIDE_WINDOW_TICKS = 12000L;

    /** How long a hide-boost lasts. */
    public static final long HIDE_BOOST_TICKS = 72000L;

    /**
     * A small rolling set of recently entered chunk keys per player, so only new chunks count towards
     * the WANDERER signal.
     *
     * <p>Kept in memory only and cleared on logout.
     */
    private static final int RECENT_CHUNKS = 256;
    private static final Map<UUID, ArrayDeque<Long>> RECENT = new HashMap<>();
    private static final Map<UUID, Set<Long>> RECENT_SET = new HashMap<>();

    /** A read-only, normalized view of a player's archetype blend. Neutral = empty map. */
    public record Blend(Map<Archetype, Float> weights) {
        public static final Blend NEUTRAL = new Blend(Map.of());

        /**
         * The entries are copied into an EnumMap, so the blend doesn't follow later changes to the
         * caller's map and iterates in enum order.
         */
        public Blend {
            EnumMap<Archetype, Float> m = new EnumMap<>(Archetype.class);
            m.putAll(weights);
            weights = Collections.unmodifiableMap(m);
        }

        public static Blend of(PlayerDirectorState d) {
            return d.archetypeBlend().isEmpty() ? NEUTRAL : new Blend(d.archetypeBlend());
        }

        /** A blend fully committed to one archetype. */
        public static Blend pure(Archetype a) {
            return new Blend(Map.of(a, 1f));
        }

        public float weight(Archetype a) {
            return weights.getOrDefault(a, 0f);
        }

        /** Whether the signal was too weak to read. */
        public boolean isNeutral() {
            return weights.isEmpty();
        }

        public Optional<Archetype> dominant() {
            // On a tie, the entry met first wins, which is the earlier enum constant. A neutral
            // blend gives empty.
            return weights.entrySet().stream()
                    .max(Map.Entry.comparingByValue())
                    .map(Map.Entry::getKey);
        }

        /** {@code 1 + strength·Σ weight(a)} — how much a pick leans on the given archetypes. */
        public float affinity(float strength, Archetype... archetypes) {
            float sum = 0f;
            for (Archetype a : archetypes) {
                sum += weight(a);
            }
            // For example, strength 2 with weight 0.8 gives 2.6. A neutral blend always gives 1.
            return 1f + strength * sum;
        }
    }

    /** Schedules the rolling sample. The event hooks are registered via {@code @EventBusSubscriber}. */
    public static void bootstrap() {
        ServerScheduler.perPlayer(SAMPLE_TICKS, "director.archetype_sample", ArchetypeModel::sample);
    }

    /** The current blend for a player. */
    public static Blend blend(ServerPlayer player) {
        return Blend.of(player.getData(ModAttachments.DIRECTOR));
    }

    /** Sample the player's behaviour into the current bucket, then recompute the blend and hide-boost. */
    private static void sample(ServerPlayer player) {
        // Spectator time never enters the window totals.
        if (player.isSpectator()) {
            return;
        }
        PlayerDirectorState d = player.getData(ModAttachments.DIRECTOR);
        Ledger l = player.getData(ModAttachments.LEDGER);
        // Buckets are keyed by the ledger's active-play clock, the same clock the event counters
        // use.
        long now = l.activeTicks();
        int[] b = d.currentBucket(now);
        b[PlayerDirectorState.BUCKET_SAMPLES]++; // total
        // below y 40 with no sky above counts as underground
        if (player.getBlockY() < 40
                && !player.level().canSeeSky(player.blockPosition().above())) {
            b[SLOT_DARK]++; // dark
        }
        Optional<GlobalPos> h = DirectorHooks.hearth(player);
        // The home signal uses a 48-block sphere, compared as squared distance (2304). This is a
        // different test from the hearth box in DirectorHooks.isInHearth.
        if (h.isPresent()
                && h.get().dimension() == player.level().dimension()
                && h.get().pos().distSqr(player.blockPosition()) <= 48.0 * 48.0) {
            b[SLOT_HOME]++; // home
        }
        recompute(d, now);
    }

    /**
     * Recompute the blend from the window totals and apply the hide-boost when the dominant archetype
     * has shifted since the last major event.
     *
     * <p>Dark and home signals are shares of all samples; place, chunk and kill signals are per-hour
     * rates over the time the window spans. If the strongest signal is below {@link #MIN_SIGNAL} the
     * blend is {@link Blend#NEUTRAL}; otherwise each signal is capped at 3, squared and normalized.
     */
    public static void recompute(PlayerDirectorState d, long now) {
        // At least one bucket is assumed, so an empty window still yields a usable span.
        int nb = Math.max(1, d.archetypeWindow().size());
        // The span is floored at a quarter hour so a short window can't inflate the per-hour
        // rates. For example, 1 bucket is 6000/72000 ≈ 0.083 h and gets raised to 0.25; 4 buckets
        // are 0.333 h.
        double hours = Math.max(0.25,
                nb * (double) PlayerDirectorState.ARCHETYPE_BUCKET_TICKS / StageManager.HOUR);
        int total = d.windowTotal(PlayerDirectorState.BUCKET_SAMPLES); // samples — denominator for the share signals
        EnumMap<Archetype, Float> raw = new EnumMap<>(Archetype.class);
        // With no samples, BURROWER and KEEPER are left out of the raw map, so they cannot enter
        // the blend.
        if (total > 0) {
            // Dividing by 0.50 makes a 50% share score 1.0. For example, 30 dark samples out of
            // 100 score 0.6. MIN_SIGNAL 0.35 therefore needs a share of 17.5%.
            raw.put(Archetype.BURROWER, (float) (d.windowTotal(SLOT_DARK) / (double) total / 0.50));
            raw.put(Archetype.KEEPER, (float) (d.windowTotal(SLOT_HOME) / (double) total / 0.50));
        }
        // The raw signal is 1.0 at 150 placements, 60 new chunks or 20 kills per hour. For
        // example, 75 placements over 0.5 h score 1.0.
        raw.put(Archetype.BUILDER, (float) (d.windowTotal(SLOT_PLACE) / hours / 150));
        raw.put(Archetype.WANDERER, (float) (d.windowTotal(SLOT_CHUNK) / hours / 60));
        raw.put(Archetype.HUNTER, (float) (d.windowTotal(SLOT_KILL) / hours / 20));

        float max = 0f;
        for (float v : raw.values()) {
            max = Math.max(max, v);
        }

        EnumMap<Archetype, Float> blend = new EnumMap<>(Archetype.class);
        if (max >= MIN_SIGNAL) {
            // square the capped signals to favour the stronger archetypes, then normalize
            float sum = 0f;
            for (Map.Entry<Archetype, Float> e : raw.entrySet()) {
                // For example, raw BUILDER 1.0 and HUNTER 0.5 give weights 1 and 0.25, which
                // normalize to 0.8 and 0.2. Any signal above 3 weighs at most 9.
                float s = Math.min(3f, e.getValue());
                float w = s * s;
                // Zero signals are dropped, so the blend holds only archetypes with a positive
                // weight. Since max ≥ MIN_SIGNAL here, sum is never zero.
                if (w > 0f) {
                    blend.put(e.getKey(), w);
                    sum += w;
                }
            }
            for (Map.Entry<Archetype, Float> e : blend.entrySet()) {
                e.setValue(e.getValue() / sum);
            }
        }
        // The blend is written on every recompute. An empty map here is what Blend reads as
        // neutral.
        d.setArchetypeBlend(blend);

        // ── drift → hide-boost ────────────────────────────────────────────────
        Optional<Archetype> dominant = d.dominantArchetype();
        Optional<Archetype> last = d.lastMajorArchetype();
        // The boost is only set when the dominant archetype differs from the last major one, the
        // change falls within HIDE_WINDOW_TICKS of that event, and the archetype isn't already the
        // boosted one. The last check keeps repeated samples from re-extending the boost.
        if (dominant.isPresent()
                && last.isPresent()
                && dominant.get() != last.get()
                && now - d.lastMajorTick() <= ArchetypeModel.HIDE_WINDOW_TICKS
                && !dominant.equals(d.hideBoostArchetype())) {
            d.setHideBoost(dominant.get(), now + ArchetypeModel.HIDE_BOOST_TICKS);
        }
    }

    // ── signal counters (into the current bucket of the director attachment) ─────────────────────

    private static void count(ServerPlayer player, int slot) {
        PlayerDirectorState d = player.getData(ModAttachments.DIRECTOR);
        Ledger l = player.getData(ModAttachments.LEDGER);
        d.currentBucket(l.activeTicks())[slot]++;
    }

    @SubscribeEvent
    public static void onPlace(BlockEvent.EntityPlaceEvent event) {
        if (event.getEntity() instanceof ServerPlayer p) {
            count(p, SLOT_PLACE);
        }
    }

    @SubscribeEvent
    public static void onKill(LivingDeathEvent event) {
        if (event.getSource().getEntity() instanceof ServerPlayer p
                && event.getEntity() instanceof Enemy) {
            count(p, SLOT_KILL);
        }
    }

    @SubscribeEvent
    public static void onEnteringSection(EntityEvent.EnteringSection event) {
        // Moves between sections of the same chunk, such as vertical ones, don't count.
        if (!event.didChunkChange() || !(event.getEntity() instanceof ServerPlayer p)) {
            return;
        }
        long key = ChunkPos.asLong(
                SectionPos.x(event.getPackedNewPos()), SectionPos.z(event.getPackedNewPos()));
        UUID id = p.getUUID();
        Set<Long> seen = RECENT_SET.computeIfAbsent(id, k -> new HashSet<>());
        // Revisiting any of the last RECENT_CHUNKS chunks adds nothing.
        if (seen.contains(key)) {
            return;
        }
        ArrayDeque<Long> ring = RECENT.computeIfAbsent(id, k -> new ArrayDeque<>());
        ring.addLast(key);
        seen.add(key);
        // The deque and the set hold the same keys; both must be trimmed together.
        if (ring.size() > RECENT_CHUNKS) {
            seen.remove(ring.removeFirst()); // drop the oldest so the set doesn't grow without bound
        }
        count(p, SLOT_CHUNK);
    }

    /** Drop the in-memory recent-chunk data on logout. */
    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Both maps are cleared so they stay in step.
        RECENT.remove(event.getEntity().getUUID());
        RECENT_SET.remove(event.getEntity().getUUID());
    }
}
