/*
 * Keeps one player's event-director state: a clamped tension value and discrete state, per-event
 * use times and cooldown history, per-family reaction averages, an archetype blend fed by a
 * rotating activity window, survival counters, and deduplicated one-shot and beat key sets.
 * Callers read and change it through accessors, and several of these (breatheUses, lastUseView,
 * archetypeBlend, archetypeWindow, oneShots, beats) return the live collections, so outside edits
 * skip the caps enforced by the recording methods. The nested Codecs class splits the fields into
 * five map sections for saving. On load it builds a fresh instance, reclamps tension and
 * familiarity, and rebuilds one-shots and beats through the same methods used at runtime.
 */
package com.miralia.somethingfeelsoffremasteredmod.core.director;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.miralia.somethingfeelsoffremasteredmod.core.ledger.LedgerCodecs;
import com.miralia.somethingfeelsoffremasteredmod.understudy.UnderstudyStage;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.util.Mth;

/**
 * All director/ledger state for ONE player, serialized via {@link #CODEC}.
 *
 * Tension is a single 0..100 value plus a discrete {@link DirectorState}.
 * Everything else is memory: per-event cooldown history, per-family taste,
 * archetype blend, familiarity, and one-shots.
 */
public final class PlayerDirectorState {

    /**
     * Written into saved data through LedgerCodecs.version when encoding; the decode lambda
     * receives the version value but does not branch on it.
     */
    public static final int VERSION = 1;
    /**
     * Cap on stored timestamps per event id, so usesSince can never count more than 16 uses
     * however wide the window.
     */
    public static final int MAX_USE_HISTORY = 16;

    // --- Archetype activity window ---
    /** Number of buckets kept in the archetype window. */
    public static final int ARCHETYPE_BUCKETS = 36;
    /** Ticks per archetype-window bucket (5 minutes). */
    public static final int ARCHETYPE_BUCKET_TICKS = 6_000;
    // bucket layout
    public static final int BUCKET_SAMPLES = 0;
    /**
     * Each int[] in archetypeWindow is indexed by these constants, for example
     * bucket[BUCKET_HOSTILE_KILLS]++ counts a kill in the current five-minute slice.
     */
    public static final int BUCKET_DEEP_SAMPLES = 1;
    public static final int BUCKET_HEARTH_SAMPLES = 2;
    public static final int BUCKET_BLOCKS_PLACED = 3;
    public static final int BUCKET_NEW_CHUNKS = 4;
    public static final int BUCKET_HOSTILE_KILLS = 5;
    /**
     * Length of every bucket array, both when currentBucket creates one and when MODEL encodes
     * one.
     */
    public static final int BUCKET_SIZE = 6;
    /**
     * recordBreathe drops the oldest entries beyond this count, so breatheUsesSince returns at
     * most 32.
     */
    public static final int MAX_BREATHE_USES = 32;
    /**
     * markOneShot evicts before adding once the set holds this many keys; when every key is
     * protected nothing is evicted and the set grows past the cap.
     */
    public static final int MAX_ONE_SHOTS = 128;
    /**
     * recordBeat drops the oldest key before adding a new one once this many are held.
     */
    public static final int MAX_BEATS = 256;

    /**
     * One-shot keys under these prefixes are never evicted at the cap; stale
     * ones are removed by {@link #pruneProtectedOneShots}.
     */
    public static final List<String> PROTECTED_ONE_SHOT_PREFIXES =
            List.of("opener.", "illusion.real.");

    /**
     * Delegates to the nested holder so the section records and their codecs stay private.
     */
    public static final Codec<PlayerDirectorState> CODEC = Codecs.CODEC;

    /**
     * Kept in 0..100 by setTension; the decoder writes the field directly but clamps it too.
     */
    private float tension = 0f;
    private DirectorState state = DirectorState.HUSH;
    /**
     * Stored as given; nothing in this class compares it to the current tick.
     */
    private long stateUntil = 0L;
    private boolean paused;
    private long lastEventTick;
    private long lastMajorTick;
    /**
     * Only ever raised by recordBreathe, because it keeps the later of the old and new end ticks.
     */
    private long breatheUntil;
    /**
     * Breathe timestamps in the order they were recorded, oldest first, which is why trimming
     * removes index 0.
     */
    private final List<Long> breatheUses = new ArrayList<>();

    /**
     * Most recent tick per event id; ids never used are absent, and lastUse reports Long.MIN_VALUE
     * for them.
     */
    private final Map<String, Long> lastUse = new LinkedHashMap<>();
    /**
     * Up to MAX_USE_HISTORY ticks per event id, oldest first, used for windowed counts in
     * usesSince.
     */
    private final Map<String, List<Long>> useHistory = new LinkedHashMap<>();
    /**
     * Consecutive-ignore counters; an absent entry means a streak of zero.
     */
    private final Map<String, Integer> ignoreStreaks = new LinkedHashMap<>();
    /**
     * Tick until which each event id counts as retired; entries are overwritten, never expired.
     */
    private final Map<String, Long> retiredUntil = new LinkedHashMap<>();
    /**
     * Per-family moving average kept in 0..1 by updateFamily; families without an entry read as 0.
     */
    private final EnumMap<EventFamily, Float> familyEma = new EnumMap<>(EventFamily.class);

    // --- Archetype model: per-player blend vector ---
    private final EnumMap<Archetype, Float> archetypeBlend = new EnumMap<>(Archetype.class);
    /** Level-signal counters per window bucket (see BUCKET_* constants). */
    private final List<int[]> archetypeWindow = new ArrayList<>();
    /** Absolute game tick at which bucket 0 of {@link #archetypeWindow} began. */
    private long archetypeWindowStart;
    /** Dominant archetype at the most recent major event. */
    private Optional<Archetype> lastMajorArchetype = Optional.empty();
    /** Archetype boosted until {@link #hideBoostUntil}. */
    private Optional<Archetype> hideBoostArchetype = Optional.empty();
    private long hideBoostUntil;

    /**
     * Held in 0..100; raiseFamiliarity can only raise it, forceFamiliarity can lower it.
     */
    private float familiarity;
    private UnderstudyStage understudyStage = UnderstudyStage.NONE;
    private int fakeCrashCount;
    private int freezeCount;
    private int clipboardCount;
    private boolean expectedLogout;
    /**
     * Insertion order is the eviction order: the first non-protected key in iteration is the one
     * dropped at the cap.
     */
    private final Set<String> oneShots = new LinkedHashSet<>();

    // --- Narrative beat keys ---
    // Every beat is deduped by key. The descent/since pair identifies which
    // descent the keys belong to (0 = never scoped).
    private long beatsDescent;
    /**
     * Tick at which the current descent scope began, or Long.MIN_VALUE when the first scope was
     * taken from the never-scoped state.
     */
    private long beatsSince;
    private final Set<String> beats = new LinkedHashSet<>();

    /** Whether the most recently picked event was a guaranteed-tier event. */
    private boolean lastGuaranteed;
    /** Same, but for the most recent MAJOR pick. */
    private boolean lastGuaranteedMajor;

    // --- tension accessors ---
    public float tension() { return tension; }

    /**
     * Out-of-range input is clamped rather than rejected, e.g. 130 becomes 100 and -5 becomes 0.
     */
    public void setTension(float tension) {
        this.tension = Mth.clamp(tension, 0f, 100f);
    }

    /**
     * Routes through setTension so the sum is clamped, e.g. tension 10 plus -25 gives 0, not -15.
     */
    public void addTension(float delta) {
        setTension(this.tension + delta);
    }

    /**
     * Integer division into tenths of the range; 37.5 gives band 3, and 100 would give 10, so the
     * outer clamp folds it into band 9, which covers 90 to 100.
     */
    public int tensionBand() {
        return Mth.clamp((int) (tension / 10f), 0, 9);
    }

    public DirectorState state() { return state; }
    public long stateUntil() { return stateUntil; }
    /**
     * No ordering or validity check is made on the state or the end tick.
     */
    public void setState(DirectorState state, long until) {
        this.state = state;
        this.stateUntil = until;
    }

    public boolean paused() { return paused; }
    public void setPaused(boolean paused) { this.paused = paused; }

    // --- cooldowns & history ---
    public long lastEventTick() { return lastEventTick; }
    public long lastMajorTick() { return lastMajorTick; }
    public long breatheUntil() { return breatheUntil; }
    public List<Long> breatheUses() { return breatheUses; }

    /**
     * The comparison is strict: with now 1000 and a window of 200, a use at 800 is outside and one
     * at 801 is inside. A timestamp later than now gives a negative difference and is counted.
     */
    public int breatheUsesSince(long now, long windowTicks) {
        int n = 0;
        for (long t : breatheUses) {
            if (now - t < windowTicks)
                n++;
        }
        return n;
    }

    /**
     * Taking the maximum means a shorter hold recorded during a longer one never cuts the longer
     * one short.
     */
    public void recordBreathe(long now, long holdTicks) {
        breatheUses.add(now);
        // Keep only the most recent uses.
        while (breatheUses.size() > MAX_BREATHE_USES)
            breatheUses.remove(0);
        breatheUntil = Math.max(breatheUntil, now + holdTicks);
    }

    /**
     * Updates both the latest-use map and the bounded history. Only a major use moves
     * lastMajorTick and lastMajorArchetype, and a null dominant archetype there replaces any
     * earlier one with an empty Optional.
     */
    public void recordUse(String eventId, long now, boolean major, @Nullable Archetype dominant) {
        lastUse.put(eventId, now);
        List<Long> history = useHistory.computeIfAbsent(eventId, k -> new ArrayList<>());
        history.add(now);
        // Drops the oldest tick, so after a seventeenth use the history still holds the sixteen
        // most recent.
        while (history.size() > MAX_USE_HISTORY)
            history.remove(0);
        lastEventTick = now;
        if (major) {
            lastMajorTick = now;
            lastMajorArchetype = Optional.ofNullable(dominant);
        }
    }

    /**
     * Record a use in {@code lastUse} and the per-event history without
     * touching {@code lastEventTick} or the major-event bookkeeping.
     */
    public void recordSpecialUse(String eventId, long now) {
        // Same history trimming as recordUse, so both paths keep the MAX_USE_HISTORY cap per id.
        lastUse.put(eventId, now);
        List<Long> history = useHistory.computeIfAbsent(eventId, k -> new ArrayList<>());
        history.add(now);
        while (history.size() > MAX_USE_HISTORY)
            history.remove(0);
    }

    public long lastUse(String eventId) {
        // Long.MIN_VALUE marks an id that was never used and sorts below any real tick.
        return lastUse.getOrDefault(eventId, Long.MIN_VALUE);
    }

    /** How many times the id was used inside the window ending at now. */
    public int usesSince(String eventId, long now, long windowTicks) {
        // An id with no history counts zero uses. The same strict window rule as breatheUsesSince
        // applies, with at most MAX_USE_HISTORY matches.
        List<Long> history = useHistory.get(eventId);
        if (history == null)
            return 0;
        int n = 0;
        for (long t : history) {
            if (now - t < windowTicks)
                n++;
        }
        return n;
    }

    /**
     * The live map, not a copy, so writes through it change the saved state.
     */
    public Map<String, Long> lastUseView() {
        return lastUse;
    }

    public int ignoreStreak(String eventId) {
        return ignoreStreaks.getOrDefault(eventId, 0);
    }

    public int countIgnored(String eventId) {
        // merge stores and returns the new count, so the first ignore returns 1 and the third in a
        // row returns 3.
        return ignoreStreaks.merge(eventId, 1, Integer::sum);
    }

    public void resetIgnored(String eventId) {
        // Removing the entry, rather than storing 0, makes ignoreStreak fall back to its default
        // of 0.
        ignoreStreaks.remove(eventId);
    }

    public boolean isRetired(String eventId, long now) {
        // Strict comparison: an event retired until 500 is still retired at 499 and usable again
        // at 500. Unknown ids read as never retired.
        return retiredUntil.getOrDefault(eventId, Long.MIN_VALUE) > now;
    }

    public void retire(String eventId, long until) {
        // Overwrites any earlier end tick, so a later call with a smaller value shortens the
        // retirement.
        retiredUntil.put(eventId, until);
    }

    // --- taste model ---
    public float familyScore(EventFamily family) {
        return familyEma.getOrDefault(family, 0f);
    }

    /**
     * Moves the stored score a fraction alpha toward the clamped reaction. With old 0.2, reaction
     * 1.5 clamped to 1 and alpha 0.25, the result is 0.2 + 0.25 × 0.8 = 0.4. The outer clamp keeps
     * a large alpha from overshooting, e.g. alpha 2 would give 1.8, stored as 1.
     */
    public void updateFamily(EventFamily family, float reaction, float alpha) {
        float old = familyScore(family);
        familyEma.put(family, Mth.clamp(old + alpha * (Mth.clamp(reaction, 0f, 1f) - old), 0f, 1f));
    }

    // --- archetype blend & activity window ---
    public Map<Archetype, Float> archetypeBlend() {
        // Returned live, so callers can adjust single weights without going through
        // setArchetypeBlend.
        return archetypeBlend;
    }

    /** Replace the blend wholesale. */
    public void setArchetypeBlend(Map<Archetype, Float> blend) {
        // Clearing first means archetypes missing from the new map drop out instead of keeping
        // stale weights.
        archetypeBlend.clear();
        archetypeBlend.putAll(blend);
    }

    public Optional<Archetype> dominantArchetype() {
        // Picks the entry with the highest weight; an empty blend yields an empty Optional.
        return archetypeBlend.entrySet()
                .stream()
                .max(Map.Entry.comparingByValue())
                .map(Map.Entry::getKey);
    }

    /** The live window, oldest bucket first. Buckets indexed by the BUCKET_* constants. */
    public List<int[]> archetypeWindow() {
        return archetypeWindow;
    }

    public long archetypeWindowStart() {
        return archetypeWindowStart;
    }

    /**
     * Counters for the bucket containing {@code now}, rotating the ring forward as
     * time advances (dropping stale buckets, filling gaps with empties). A jump of
     * two full windows or more, a step backwards in time, or the first call ever
     * starts a fresh window at {@code now}.
     */
    public int[] currentBucket(long now) {
        // Resets the ring when it is empty or when now lies before its start, so the index below
        // is never negative.
        if (archetypeWindow.isEmpty() || now < archetypeWindowStart) {
            archetypeWindow.clear();
            archetypeWindow.add(new int[BUCKET_SIZE]);
            archetypeWindowStart = now;
        }
        // Bucket number of now counted from bucket 0; with start 0 and now 13000, the index is 2.
        long index = (now - archetypeWindowStart) / ARCHETYPE_BUCKET_TICKS;
        // Twice the window length is the threshold: from 72 buckets on, every stored bucket would
        // be dropped anyway, so the ring is rebuilt in one step.
        if (index >= ARCHETYPE_BUCKETS * 2L) {
            // Long gap: everything aged out anyway — start fresh at now.
            archetypeWindow.clear();
            archetypeWindow.add(new int[BUCKET_SIZE]);
            archetypeWindowStart = now;
            return archetypeWindow.get(0);
        }
        // Appends empty buckets for the gap until now's bucket exists, e.g. index 2 on a
        // one-bucket ring adds two.
        while (archetypeWindow.size() <= index)
            archetypeWindow.add(new int[BUCKET_SIZE]);
        // Trims the oldest buckets and moves the start forward by one bucket each time, keeping
        // start plus index × bucket ticks aligned. With start 0 and now 300000, index 50 grows the
        // ring to 51, trimming removes 15 and sets the start to 90000, and the last bucket then
        // begins exactly at 300000.
        while (archetypeWindow.size() > ARCHETYPE_BUCKETS) {
            archetypeWindow.remove(0);
            archetypeWindowStart += ARCHETYPE_BUCKET_TICKS;
        }
        // After growth and trimming the last bucket is the one containing now, and callers
        // increment its counters in place.
        return archetypeWindow.get(archetypeWindow.size() - 1);
    }

    /**
     * Sums one counter across all stored buckets, at most 36 five-minute slices or three hours. It
     * does not rotate the ring, so buckets left stale since the last currentBucket call still
     * count. An out-of-range counter index gives 0.
     */
    public int windowTotal(int counter) {
        int sum = 0;
        for (int[] bucket : archetypeWindow) {
            if (counter >= 0 && counter < bucket.length)
                sum += bucket[counter];
        }
        return sum;
    }

    public Optional<Archetype> lastMajorArchetype() {
        return lastMajorArchetype;
    }

    public Optional<Archetype> hideBoostArchetype() {
        return hideBoostArchetype;
    }

    public long hideBoostUntil() {
        return hideBoostUntil;
    }

    /**
     * A null archetype clears the boost to an empty Optional while still storing the end tick.
     */
    public void setHideBoost(@Nullable Archetype archetype, long until) {
        this.hideBoostArchetype = Optional.ofNullable(archetype);
        this.hideBoostUntil = until;
    }

    // --- familiarity & survival meta ---
    public float familiarity() {
        return familiarity;
    }

    public float raiseFamiliarity(float value) {
        // Never lowers the value: at 40, raising to 30 keeps 40, and raising to 150 stores 100.
        familiarity = Math.max(familiarity, Mth.clamp(value, 0f, 100f));
        return familiarity;
    }

    /** Set familiarity directly, allowing it to go down. */
    public void forceFamiliarity(float value) {
        // Clamped like raiseFamiliarity but without the maximum, so it can move the value down.
        familiarity = Mth.clamp(value, 0f, 100f);
    }

    public UnderstudyStage understudyStage() {
        return understudyStage;
    }

    public void setUnderstudyStage(UnderstudyStage stage) {
        this.understudyStage = stage;
    }

    public int fakeCrashCount() {
        return fakeCrashCount;
    }

    public void countFakeCrash() {
        // Plain unbounded counters with no reset here; they are saved and restored as is.
        fakeCrashCount++;
    }

    public int freezeCount() {
        return freezeCount;
    }

    public void countFreeze() {
        freezeCount++;
    }

    public int clipboardCount() {
        return clipboardCount;
    }

    public void countClipboard() {
        clipboardCount++;
    }

    public boolean expectedLogout() {
        return expectedLogout;
    }

    public void setExpectedLogout(boolean expectedLogout) {
        this.expectedLogout = expectedLogout;
    }

    public boolean hasOneShot(String key) {
        return oneShots.contains(key);
    }

    /**
     * Record a one-shot. If the ledger is at cap, the oldest *evictable* entry
     * is dropped — entries under {@link #PROTECTED_ONE_SHOT_PREFIXES} are never
     * evicted. Returns false when the key already existed.
     */
    public boolean markOneShot(String key) {
        // An existing key returns false before any eviction, so re-marking never drops another
        // entry.
        if (oneShots.contains(key))
            return false;
        // With 128 keys where the first two start with "opener." and the third does not, the third
        // is evicted and the new key is added, leaving 128.
        if (oneShots.size() >= MAX_ONE_SHOTS)
            evictOldestEvictable();
        return oneShots.add(key);
    }

    /** Whether the key is shielded from cap eviction. */
    public static boolean isProtectedOneShot(String key) {
        // Plain prefix match against each entry of PROTECTED_ONE_SHOT_PREFIXES in list order.
        for (String prefix : PROTECTED_ONE_SHOT_PREFIXES) {
            if (key.startsWith(prefix))
                return true;
        }
        return false;
    }

    /**
     * Purge protected one-shots that are not scoped to
     * {@code currentDescentHex} (i.e. not of the form prefix + hex + ".").
     * Returns the number of keys purged.
     */
    public int pruneProtectedOneShots(String currentDescentHex) {
        final int before = oneShots.size();
        // The first matching prefix decides. With hex "ab", "opener.ab.x" is kept while
        // "opener.cd.x" and "opener.abc.x" are removed, since the hex must be followed by a dot.
        // Keys under no protected prefix are always kept.
        oneShots.removeIf(key -> {
            for (String prefix : PROTECTED_ONE_SHOT_PREFIXES) {
                if (key.startsWith(prefix))
                    return !key.startsWith(prefix + currentDescentHex + ".");
            }
            return false;
        });
        // The count comes from the size difference, since removeIf itself only reports whether
        // anything was removed.
        return before - oneShots.size();
    }

    /** Drop the oldest non-protected key; does nothing if every key is protected. */
    private void evictOldestEvictable() {
        // Walks in insertion order and removes through the iterator, which is the permitted way to
        // delete while iterating a LinkedHashSet.
        Iterator<String> it = oneShots.iterator();
        while (it.hasNext()) {
            if (!isProtectedOneShot(it.next())) {
                it.remove();
                return;
            }
        }
    }

    /**
     * Re-apply loaded one-shots through {@link #markOneShot} so the cap and
     * protected prefixes apply to loaded data too.
     */
    private void loadOneShots(List<String> keys) {
        // Null and empty entries are skipped, duplicates collapse because markOneShot rejects
        // known keys, and saved order becomes eviction order.
        for (String key : keys) {
            if (key != null && !key.isEmpty())
                markOneShot(key);
        }
    }

    /** Allow a one-shot to be replayed. */
    public void clearOneShot(String key) {
        // Removing a missing key does nothing.
        oneShots.remove(key);
    }

    public boolean hasOneShotWithPrefix(String prefix) {
        // Linear scan over all keys; it matches protected and unprotected keys alike.
        for (String key : oneShots) {
            if (key.startsWith(prefix))
                return true;
        }
        return false;
    }

    public Set<String> oneShots() {
        return oneShots;
    }

    // --- narrative beats ---

    /**
     * Scope the beat ledger to {@code descentId}: a new descent clears the beat
     * keys and guaranteed flags and records a {@code since} mark. Returns
     * {@code true} when the scope actually changed.
     */
    public boolean scopeBeats(long descentId, long now) {
        // Re-scoping to the current descent leaves beats and flags untouched and returns false.
        // Starting from 0, scopeBeats(7, 1000) stores since as Long.MIN_VALUE; a later
        // scopeBeats(9, 5000) clears the keys and stores 5000.
        if (beatsDescent == descentId)
            return false;
        // First-ever scoping records Long.MIN_VALUE as the since mark.
        this.beatsSince = (beatsDescent == 0L) ? Long.MIN_VALUE : now;
        this.beatsDescent = descentId;
        beats.clear();
        lastGuaranteed = false;
        lastGuaranteedMajor = false;
        return true;
    }

    public long beatsDescent() {
        return beatsDescent;
    }

    public long beatsSince() {
        return beatsSince;
    }

    public boolean hasBeat(String key) {
        return beats.contains(key);
    }

    /** Record a beat key; at {@link #MAX_BEATS} the oldest key is dropped. */
    public void recordBeat(String key) {
        // A key already present never triggers eviction, and re-adding it does not move it in a
        // LinkedHashSet, so recording an old beat again does not refresh its age.
        if (beats.size() >= MAX_BEATS && !beats.contains(key)) {
            Iterator<String> it = beats.iterator();
            it.next();
            it.remove();
        }
        beats.add(key);
    }

    public Set<String> beats() {
        return beats;
    }

    /** Whether the most recently recorded event was guaranteed (any tier). */
    public boolean lastGuaranteed() {
        // True if either tier's flag is set, so a guaranteed major pick counts here even when the
        // minor flag is false.
        return lastGuaranteed || lastGuaranteedMajor;
    }

    /** Whether the most recent event of the given tier was guaranteed. */
    public boolean lastGuaranteed(com.miralia.somethingfeelsoffremasteredmod.core.director.EventTier tier) {
        // Any tier other than MAJOR, not only MINOR, reads the minor flag.
        return tier == com.miralia.somethingfeelsoffremasteredmod.core.director.EventTier.MAJOR
                ? lastGuaranteedMajor : lastGuaranteed;
    }

    /**
     * Sets both tier flags to the same value, unlike the per-tier overload.
     */
    public void setLastGuaranteed(boolean lastGuaranteed) {
        this.lastGuaranteed = lastGuaranteed;
        this.lastGuaranteedMajor = lastGuaranteed;
    }

    /** Per-tier setter; tiers other than MAJOR and MINOR are ignored. */
    public void setLastGuaranteed(
            com.miralia.somethingfeelsoffremasteredmod.core.director.EventTier tier, boolean guaranteed) {
        if (tier == com.miralia.somethingfeelsoffremasteredmod.core.director.EventTier.MAJOR)
            this.lastGuaranteedMajor = guaranteed;
        else if (tier == com.miralia.somethingfeelsoffremasteredmod.core.director.EventTier.MINOR)
            this.lastGuaranteed = guaranteed;
    }

    // --- Save data, split into five sections. ---
    private static final class Codecs {
        /**
         * Flat carrier for the pacing fields so they encode as one map section.
         */
        private record Pacing(float tension, DirectorState state, long stateUntil,
                boolean paused, long lastEventTick, long lastMajorTick,
                long breatheUntil, List<Long> breatheUses) {
        }

        /**
         * Each scalar uses lenientOptionalFieldOf, so a missing or unparseable field decodes to
         * the default shown beside it instead of failing the whole record.
         */
        private static final MapCodec<Pacing> PACING = RecordCodecBuilder
                .mapCodec(i -> i.group(
                        Codec.FLOAT.lenientOptionalFieldOf("tension",
                                0f).forGetter(Pacing::tension),
                        LedgerCodecs
                                .lenientEnum(DirectorState.class, DirectorState.HUSH).lenientOptionalFieldOf(
                                        "state",
                                        DirectorState.HUSH).forGetter(Pacing::state),
                        Codec.LONG.lenientOptionalFieldOf("state_until",
                                0L).forGetter(Pacing::stateUntil),
                        Codec.BOOL.lenientOptionalFieldOf("paused",
                                false).forGetter(Pacing::paused),
                        Codec.LONG.lenientOptionalFieldOf("last_event_tick",
                                0L).forGetter(Pacing::lastEventTick),
                        Codec.LONG.lenientOptionalFieldOf("last_major_tick",
                                0L).forGetter(Pacing::lastMajorTick),
                        Codec.LONG.lenientOptionalFieldOf("breathe_until",
                                0L).forGetter(Pacing::breatheUntil),
                        LedgerCodecs.listField("breathe_uses",
                                Codec.LONG).forGetter(Pacing::breatheUses)).apply(i, Pacing::new));

        /**
         * History is carried as long[] and family scores under enum-name strings, matching the
         * value codecs in MEMORY.
         */
        private record Memory(Map<String, Long> lastUse, Map<String, long[]> useHistory,
                Map<String, Integer> ignoreStreaks, Map<String, Long> retiredUntil,
                Map<String, Float> familyEma) {
        }

        private static final MapCodec<Memory> MEMORY = RecordCodecBuilder
                .mapCodec(i -> i.group(
                        LedgerCodecs.mapField("last_use",
                                Codec.STRING,
                                Codec.LONG).forGetter(Memory::lastUse),
                        LedgerCodecs.mapField("use_history",
                                Codec.STRING,
                                LedgerCodecs.LONG_ARRAY).forGetter(Memory::useHistory),
                        LedgerCodecs.mapField("ignore_streaks",
                                Codec.STRING,
                                Codec.INT).forGetter(Memory::ignoreStreaks),
                        LedgerCodecs.mapField("retired_until",
                                Codec.STRING,
                                Codec.LONG).forGetter(Memory::retiredUntil),
                        LedgerCodecs.mapField("family_ema",
                                Codec.STRING,
                                Codec.FLOAT).forGetter(Memory::familyEma)).apply(i, Memory::new));

        /**
         * Archetypes travel as names, so a name with no matching constant is dropped by parse on
         * load instead of failing the decode.
         */
        private record Model(Map<String, Float> archetypeBlend, List<int[]> archetypeWindow,
                long archetypeWindowStart, Optional<String> lastMajorArchetype,
                Optional<String> hideBoostArchetype, long hideBoostUntil, float familiarity,
                UnderstudyStage understudyStage) {
        }

        /**
         * Window buckets are encoded through LedgerCodecs.fixedInts with BUCKET_SIZE, the same
         * width currentBucket uses for each bucket.
         */
        private static final MapCodec<Model> MODEL = RecordCodecBuilder
                .mapCodec(i -> i.group(
                        LedgerCodecs.mapField("archetype_blend",
                                Codec.STRING, Codec.FLOAT).forGetter(Model::archetypeBlend),
                        LedgerCodecs.listField("archetype_window",
                                LedgerCodecs.fixedInts(BUCKET_SIZE)).forGetter(Model::archetypeWindow),
                        Codec.LONG.lenientOptionalFieldOf("archetype_window_start",
                                0L).forGetter(Model::archetypeWindowStart),
                        Codec.STRING.lenientOptionalFieldOf("last_major_archetype").forGetter(Model::lastMajorArchetype),
                        Codec.STRING.lenientOptionalFieldOf("hide_boost_archetype").forGetter(Model::hideBoostArchetype),
                        Codec.LONG.lenientOptionalFieldOf("hide_boost_until",
                                0L).forGetter(Model::hideBoostUntil),
                        Codec.FLOAT.lenientOptionalFieldOf("familiarity",
                                0f).forGetter(Model::familiarity),
                        LedgerCodecs
                                .lenientEnum(UnderstudyStage.class, UnderstudyStage.NONE).lenientOptionalFieldOf(
                                        "understudy_stage",
                                        UnderstudyStage.NONE).forGetter(Model::understudyStage)).apply(i, Model::new));

        /**
         * One-shots are carried as an ordered list so the set's insertion order, which drives
         * eviction, survives the round trip.
         */
        private record Meta(int fakeCrashCount, int freezeCount, int clipboardCount,
                boolean expectedLogout, List<String> oneShots) {
        }

        private static final MapCodec<Meta> META = RecordCodecBuilder
                .mapCodec(i -> i.group(
                        Codec.INT.lenientOptionalFieldOf("fake_crash_count",
                                0).forGetter(Meta::fakeCrashCount),
                        Codec.INT.lenientOptionalFieldOf("freeze_count",
                                0).forGetter(Meta::freezeCount),
                        Codec.INT.lenientOptionalFieldOf("clipboard_count",
                                0).forGetter(Meta::clipboardCount),
                        Codec.BOOL.lenientOptionalFieldOf("expected_logout",
                                false).forGetter(Meta::expectedLogout),
                        LedgerCodecs.listField("one_shots",
                                Codec.STRING).forGetter(Meta::oneShots)).apply(i, Meta::new));

        private record Beats(long descent, long since, List<String> keys,
                boolean lastGuaranteed, boolean lastGuaranteedMajor) {
        }

        /**
         * The beats_since default of Long.MIN_VALUE matches the mark scopeBeats stores when
         * scoping for the first time.
         */
        private static final MapCodec<Beats> BEATS = RecordCodecBuilder
                .mapCodec(i -> i.group(
                        Codec.LONG.lenientOptionalFieldOf("beats_descent",
                                0L).forGetter(Beats::descent),
                        Codec.LONG.lenientOptionalFieldOf("beats_since",
                                Long.MIN_VALUE).forGetter(Beats::since),
                        LedgerCodecs.listField("beats",
                                Codec.STRING).forGetter(Beats::keys),
                        Codec.BOOL.lenientOptionalFieldOf("last_guaranteed",
                                false).forGetter(Beats::lastGuaranteed),
                        Codec.BOOL.lenientOptionalFieldOf("last_guaranteed_major",
                                false).forGetter(Beats::lastGuaranteedMajor)).apply(i, Beats::new));

        /**
         * Encoding builds one section record per group from the private fields, copying the
         * one-shot and beat sets into lists. Decoding merges the five sections back into a new
         * instance.
         */
        static final Codec<PlayerDirectorState> CODEC = RecordCodecBuilder.create(i -> i.group(
                LedgerCodecs.version(VERSION),
                PACING.forGetter(s -> new Pacing(s.tension, s.state, s.stateUntil,
                        s.paused, s.lastEventTick, s.lastMajorTick, s.breatheUntil,
                        s.breatheUses)),
                MEMORY.forGetter(s -> {
                    // Boxes each history list into a long[] for LedgerCodecs.LONG_ARRAY, keeping
                    // key order through LinkedHashMap.
                    Map<String, long[]> history = new LinkedHashMap<>();
                    s.useHistory.forEach((k, v) ->
                            history.put(k, v.stream().mapToLong(Long::longValue).toArray()));
                    Map<String, Float> ema = new LinkedHashMap<>();
                    // Enum keys are written by name so the decoder can match them back with parse.
                    s.familyEma.forEach((k, v) -> ema.put(k.name(), v));
                    return new Memory(s.lastUse, history, s.ignoreStreaks, s.retiredUntil, ema);
                }),
                MODEL.forGetter(s -> {
                    Map<String, Float> blend = new LinkedHashMap<>();
                    s.archetypeBlend.forEach((k, v) -> blend.put(k.name(), v));
                    return new Model(blend, s.archetypeWindow, s.archetypeWindowStart,
                            s.lastMajorArchetype.map(Enum::name),
                            s.hideBoostArchetype.map(Enum::name),
                            s.hideBoostUntil, s.familiarity, s.understudyStage);
                }),
                META.forGetter(s -> new Meta(s.fakeCrashCount, s.freezeCount, s.clipboardCount,
                        s.expectedLogout, new ArrayList<>(s.oneShots))),
                BEATS.forGetter(s -> new Beats(s.beatsDescent, s.beatsSince,
                        new ArrayList<>(s.beats), s.lastGuaranteed,
                        s.lastGuaranteedMajor)))
                .apply(i, (version, pacing, memory, model, meta,
                        beats) -> {
                    // Fields are assigned directly rather than through setters, so only the values
                    // re-clamped or rebuilt below are normalized on load.
                    PlayerDirectorState s = new PlayerDirectorState();
                    s.tension = Mth.clamp(pacing.tension, 0f, 100f);
                    s.state = pacing.state;
                    s.stateUntil = pacing.stateUntil;
                    s.paused = pacing.paused;
                    s.lastEventTick = pacing.lastEventTick;
                    s.lastMajorTick = pacing.lastMajorTick;
                    s.breatheUntil = pacing.breatheUntil;
                    // The saved list is passed with MAX_BREATHE_USES to LedgerCodecs.mutableTail
                    // before being copied in, and the same helper is used for use histories and
                    // the window.
                    s.breatheUses.addAll(LedgerCodecs.mutableTail(pacing.breatheUses, MAX_BREATHE_USES));
                    s.lastUse.putAll(memory.lastUse);
                    memory.useHistory.forEach((k, v) -> {
                        List<Long> list = new ArrayList<>();
                        for (long t : v)
                            list.add(t);
                        // Each long[] is boxed back into a List<Long> before being passed with
                        // MAX_USE_HISTORY to mutableTail.
                        s.useHistory.put(k, LedgerCodecs.mutableTail(list, MAX_USE_HISTORY));
                    });
                    s.ignoreStreaks.putAll(memory.ignoreStreaks);
                    s.retiredUntil.putAll(memory.retiredUntil);
                    // Family names with no matching constant are skipped silently.
                    memory.familyEma.forEach((k, v) ->
                            parse(EventFamily.class, k).ifPresent(f -> s.familyEma.put(f, v)));
                    model.archetypeBlend.forEach((k, v) ->
                            parse(Archetype.class, k).ifPresent(a -> s.archetypeBlend.put(a, v)));
                    s.archetypeWindow.addAll(LedgerCodecs.mutableTail(
                            model.archetypeWindow, ARCHETYPE_BUCKETS));
                    // Restored as saved; currentBucket starts a fresh window if a later call's
                    // tick lies before this start.
                    s.archetypeWindowStart = model.archetypeWindowStart;
                    s.lastMajorArchetype = model.lastMajorArchetype.flatMap(n -> parse(Archetype.class, n));
                    s.hideBoostArchetype = model.hideBoostArchetype.flatMap(n -> parse(Archetype.class, n));
                    s.hideBoostUntil = model.hideBoostUntil;
                    s.familiarity = Mth.clamp(model.familiarity, 0f, 100f);
                    s.understudyStage = model.understudyStage;
                    s.fakeCrashCount = meta.fakeCrashCount;
                    s.freezeCount = meta.freezeCount;
                    s.clipboardCount = meta.clipboardCount;
                    s.expectedLogout = meta.expectedLogout;
                    // Goes through markOneShot so the cap and protected-prefix eviction apply to
                    // loaded keys as well.
                    s.loadOneShots(meta.oneShots);
                    s.beatsDescent = beats.descent;
                    s.beatsSince = beats.since;
                    // Descent and since are restored directly, not through scopeBeats, so loading
                    // never clears the beat keys. Each key goes through recordBeat, which applies
                    // MAX_BEATS, and null or empty keys are skipped.
                    for (String key : beats.keys) {
                        if (key != null && !key.isEmpty())
                            s.recordBeat(key);
                    }
                    // Flags are restored after the keys so they keep their saved values.
                    s.lastGuaranteed = beats.lastGuaranteed;
                    s.lastGuaranteedMajor = beats.lastGuaranteedMajor;
                    return s;
                }));

        /**
         * Exact, case-sensitive scan of the constants; unlike Enum.valueOf, an unknown or null
         * name yields an empty Optional instead of an exception.
         */
        private static <E extends Enum<E>>
                Optional<E> parse(Class<E> type, String name) {
            for (E e : type.getEnumConstants()) {
                if (e.name().equals(name))
                    return Optional.of(e);
            }
            return Optional.empty();
        }
    }
}
