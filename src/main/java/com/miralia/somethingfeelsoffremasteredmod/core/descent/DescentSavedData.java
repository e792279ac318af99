package com.miralia.somethingfeelsoffremasteredmod.core.descent;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.miralia.somethingfeelsoffremasteredmod.MiraLia;
import com.miralia.somethingfeelsoffremasteredmod.core.ledger.LedgerCodecs;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.UUIDUtil;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.Mth;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * The descent singleton – the "world meters" (active ticks, depth, phase),
 * the day clock baseline, and persistent concepts (holdover residents,
 * encore flag). Stored on the overworld.
 */
public final class DescentSavedData extends SavedData {

    /**
     * Schema version handed to LedgerCodecs.version when encoding.
     */
    public static final int VERSION = 1;
    public static final String NAME = "miralia_descent";
    /**
     * 20 ticks per second times 3600 seconds.
     */
    public static final long TICKS_PER_HOUR = 72000L;
    /** Max depth = the first 10% of the cumulative run. */
    public static final float MAX_DEPTH = 0.10f;

    /**
     * A name and skin kept for the Holdover roster. The skin fields decode as "" when absent.
     */
    public record Resident(UUID uuid, String name, String skinValue, String skinSignature) {}

    /**
     * The day-count baseline: the last real day index and the active-tick
     * count when it last changed, plus the synthetic base tick and day.
     */
    public record DayClockState(long lastRealDayIndex, long lastChangeActiveTick,
                                boolean synthetic, long syntheticBaseTick, long syntheticBaseDay) {
        /**
         * A lastRealDayIndex of -1 means the clock has no anchor yet, so rebaseDayClock leaves it
         * alone.
         */
        public static final DayClockState INITIAL = new DayClockState(-1L, 0L, false, 0L, 0L);
    }

    private static final Codec<Resident> RESIDENT = RecordCodecBuilder.create(i -> i.group(
            UUIDUtil.CODEC.fieldOf("uuid").forGetter(Resident::uuid),
            LedgerCodecs.clippedString(16).fieldOf("name").forGetter(Resident::name),
            Codec.STRING.lenientOptionalFieldOf("skin_value", "").forGetter(Resident::skinValue),
            Codec.STRING.lenientOptionalFieldOf("skin_signature", "").forGetter(Resident::skinSignature)
    ).apply(i, Resident::new));

    /**
     * Each missing or unreadable field falls back to the INITIAL value, so a partial compound
     * still decodes.
     */
    private static final Codec<DayClockState> DAY_CLOCK = RecordCodecBuilder.create(i -> i.group(
            Codec.LONG.lenientOptionalFieldOf("last_real_day_index", -1L).forGetter(DayClockState::lastRealDayIndex),
            Codec.LONG.lenientOptionalFieldOf("last_change_active_tick", 0L).forGetter(DayClockState::lastChangeActiveTick),
            Codec.BOOL.lenientOptionalFieldOf("synthetic", false).forGetter(DayClockState::synthetic),
            Codec.LONG.lenientOptionalFieldOf("synthetic_base_tick", 0L).forGetter(DayClockState::syntheticBaseTick),
            Codec.LONG.lenientOptionalFieldOf("synthetic_base_day", 0L).forGetter(DayClockState::syntheticBaseDay)
    ).apply(i, DayClockState::new));

    /**
     * Every field is lenient, so a missing or malformed key takes its default instead of failing
     * the whole load. The phase commit pair is not part of this codec; save and load handle it
     * under "phase_commit".
     */
    private static final Codec<DescentSavedData> CODEC = RecordCodecBuilder.create(i -> i.group(
            LedgerCodecs.version(VERSION),
            Codec.LONG.lenientOptionalFieldOf("active_ticks", 0L).forGetter(DescentSavedData::activeTicks),
            Codec.FLOAT.lenientOptionalFieldOf("depth", 0f).forGetter(DescentSavedData::depth),
            Codec.INT.lenientOptionalFieldOf("phase", 0).forGetter(DescentSavedData::phase),
            Codec.INT.lenientOptionalFieldOf("pending_phase", -1).forGetter(DescentSavedData::pendingPhase),
            Codec.LONG.lenientOptionalFieldOf("false_dawn_until_tick", 0L).forGetter(DescentSavedData::falseDawnUntilTick),
            Codec.LONG.lenientOptionalFieldOf("false_dawn_day_index", -1L).forGetter(DescentSavedData::falseDawnDayIndex),
            Codec.STRING.lenientOptionalFieldOf("preset_name", DescentPreset.ORIGINAL.name()).forGetter(DescentSavedData::presetName),
            LedgerCodecs.listField("holdover_residents", RESIDENT).forGetter(DescentSavedData::holdoverResidents),
            Codec.BOOL.lenientOptionalFieldOf("encore_used", false).forGetter(DescentSavedData::encoreUsed),
            Codec.LONG.lenientOptionalFieldOf("descent_id", 0L).forGetter(DescentSavedData::descentId),
            Codec.LONG.lenientOptionalFieldOf("first_load_game_time", 0L).forGetter(DescentSavedData::firstLoadGameTime),
            DAY_CLOCK.lenientOptionalFieldOf("day_clock", DayClockState.INITIAL).forGetter(DescentSavedData::dayClock),
            // -1 = in progress / unset.
            Codec.LONG.lenientOptionalFieldOf("progress_complete_tick", -1L)
                    .forGetter(DescentSavedData::progressCompleteTick),
            // Length override: <0 = none, hours>0 = override, and the hours
            // actually applied at (re)start.
            Codec.DOUBLE.lenientOptionalFieldOf("length_override_hours", -1.0)
                    .forGetter(DescentSavedData::lengthOverrideHours),
            Codec.DOUBLE.lenientOptionalFieldOf("applied_hours", -1.0)
                    .forGetter(DescentSavedData::appliedHours)
    ).apply(i, (version, activeTicks, depth, phase, pendingPhase, falseDawnUntil, falseDawnDay,
                preset, residents, encore, descentId, firstLoad, dayClock, completeTick,
                override, applied) -> {
        // Sanitize on load: the constructor clamps out-of-range values; a missing id gets a fresh one.
        DescentSavedData data = new DescentSavedData(
                activeTicks,
                depth,
                phase,
                pendingPhase,
                falseDawnUntil,
                falseDawnDay,
                preset,
                residents,
                encore,
                descentId == 0L ? newDescentId() : descentId,
                firstLoad,
                dayClock,
                completeTick);
        // These two bypass the constructor and are stored unclamped, so any stored double,
        // negative included, comes back as written.
        data.lengthOverrideHours = override;
        data.appliedHours = applied;
        return data;
    }));

    private long activeTicks;
    private float depth;
    private int phase;
    /**
     * Any negative value means nothing is pending (see pending()).
     */
    private int pendingPhase;
    /**
     * In active ticks. The False Dawn runs while this is above activeTicks, and 0 clears it.
     */
    private long falseDawnUntilTick;
    private long falseDawnDayIndex;
    private String presetName;
    /**
     * Owned copy, so addResident can mutate it even when the codec supplied an immutable list.
     */
    private final List<Resident> holdoverResidents;
    private boolean encoreUsed;
    // Nonzero for one run; regenerated on reset.
    private long descentId;
    // Game time at first load.
    private long firstLoadGameTime;
    // In-game day-count baseline (see DayClockState).
    private DayClockState dayClock;
    /** activeTicks when the preset's hours completed, or -1 while in progress. */
    private long progressCompleteTick;
    /** Admin length override in hours (< 0 = none). */
    private double lengthOverrideHours = -1.0;
    /** Preset hours in effect at the last (re)start (< 0 = unknown). */
    private double appliedHours = -1.0;

    public DescentSavedData() {
        // Fresh run: nothing pending, no False Dawn, ORIGINAL preset, unanchored day clock.
        this(0, 0f, 0, -1, 0, -1, DescentPreset.ORIGINAL.name(), new ArrayList<>(), false, newDescentId(), 0, DayClockState.INITIAL, -1L);
    }

    /**
     * Clamps only activeTicks, depth and phase. Every other value is stored as given.
     */
    private DescentSavedData(long activeTicks, float depth, int phase, int pendingPhase,
                             long falseDawnUntilTick, long falseDawnDayIndex,
                             String presetName, List<Resident> holdoverResidents, boolean encoreUsed,
                             long descentId, long firstLoadGameTime, DayClockState dayClock,
                             long progressCompleteTick) {
        this.activeTicks = Math.max(0L, activeTicks);
        this.depth = Mth.clamp(depth, 0f, MAX_DEPTH);
        this.phase = Mth.clamp(phase, 0, DescentPhase.HOLDOVER.id());
        this.pendingPhase = pendingPhase;
        this.falseDawnUntilTick = falseDawnUntilTick;
        this.falseDawnDayIndex = falseDawnDayIndex;
        this.presetName = presetName;
        this.holdoverResidents = new ArrayList<>(holdoverResidents);
        this.encoreUsed = encoreUsed;
        this.descentId = descentId;
        this.firstLoadGameTime = firstLoadGameTime;
        this.dayClock = dayClock;
        this.progressCompleteTick = progressCompleteTick;
    }

    /**
     * 0 is excluded because the codec treats a stored 0 as "no id" and replaces it.
     */
    public static long newDescentId() {
        long id;
        do {
            id = ThreadLocalRandom.current().nextLong();
        } while (id == 0L);
        return id;
    }

    public static SavedData.Factory<DescentSavedData> factory() {
        // Absent data is built with the no-arg constructor, and existing data goes through load.
        return new SavedData.Factory<>(DescentSavedData::new, DescentSavedData::load, null);
    }

    public static DescentSavedData get(MinecraftServer server) {
        // Always kept on the overworld, so every caller on this server shares one instance.
        return server.overworld().getDataStorage().computeIfAbsent(factory(), NAME);
    }

    /**
     * Overall progress over the whole run: how far the cumulative clock has
     * travelled toward the preset duration, clamped to [0, 1].
     */
    public double progress(double totalHours) {
        return Mth.clamp(rawProgress(totalHours), 0d, 1d);
    }

    /**
     * Unclamped progress (the clock may run beyond the preset duration).
     * {@link #progress} is the clamped view.
     */
    public double rawProgress(double totalHours) {
        // Durations under one hour count as one hour, so the divisor is never zero. With 2 hours
        // there are 144000 ticks; 72000 active ticks plus depth 0.05 gives 0.55.
        double totalTicks = Math.max(1d, totalHours) * TICKS_PER_HOUR;
        return Math.max(0d, activeTicks / totalTicks + depth);
    }

    /** Sets the cumulative progress directly; depth stays as-is. */
    public void setProgress(double progress, double totalHours) {
        double totalTicks = Math.max(1d, totalHours) * TICKS_PER_HOUR;
        // Inverse of rawProgress. With progress 0.55, depth 0.05 and 2 hours, (0.5 * 144000) gives
        // 72000 ticks. A progress below depth yields 0. Going through setActiveTicks means a
        // backwards move also rebases the day clock.
        setActiveTicks((long) Math.max(0d, (progress - depth) * totalTicks));
    }

    public long activeTicks() {
        return activeTicks;
    }

    public void setActiveTicks(long activeTicks) {
        long value = Math.max(0L, activeTicks);
        if (value != this.activeTicks) {
            // A backwards jump rebases the day clock by the loss.
            if (value < this.activeTicks) {
                // The delta is negative. The rebase must run before the field is overwritten
                // because it reads the old value.
                rebaseDayClock(value - this.activeTicks);
            }
            this.activeTicks = value;
            setDirty();
        }
    }

    /**
     * Shifts the day-count baseline after a backwards jump of {@code delta}
     * (negative) active-ticks. Does nothing while the clock has no anchor
     * (last real day index &lt; 0).
     */
    private void rebaseDayClock(long delta) {
        if (dayClock.lastRealDayIndex() < 0L) {
            return;
        }
        // Only the tick anchors move, and the day numbers stay the same. A jump from 5000 to 3000
        // gives a delta of -2000, so a lastChangeActiveTick of 4000 becomes 2000.
        dayClock = new DayClockState(dayClock.lastRealDayIndex(), dayClock.lastChangeActiveTick() + delta,
                dayClock.synthetic(), dayClock.syntheticBaseTick() + delta, dayClock.syntheticBaseDay());
    }

    /** Advances the cumulative clock by one tick. */
    public void tickActive() {
        activeTicks++;
        setDirty();
    }

    public float depth() {
        return depth;
    }

    /** Adds depth (clamped to MAX_DEPTH). Returns the new depth. */
    public float addDepth(float amount) {
        // A negative amount lowers depth but never below 0. The data is marked dirty only on an
        // actual change.
        float value = Mth.clamp(this.depth + amount, 0f, MAX_DEPTH);
        if (value != this.depth) {
            this.depth = value;
            setDirty();
        }
        return this.depth;
    }

    public void setDepth(float depth) {
        // Unlike addDepth, this always marks the data dirty.
        this.depth = Mth.clamp(depth, 0f, MAX_DEPTH);
        setDirty();
    }

    public int phase() {
        return phase;
    }

    public DescentPhase currentPhase() {
        return DescentPhase.byId(phase);
    }

    public void setPhase(int phase) {
        // Ids outside [0, HOLDOVER id] are pulled to the nearest end.
        int value = Mth.clamp(phase, 0, DescentPhase.HOLDOVER.id());
        if (value != this.phase) {
            this.phase = value;
            setDirty();
        }
    }

    public int pendingPhase() {
        return pendingPhase;
    }

    public Optional<DescentPhase> pending() {
        return pendingPhase < 0 ? Optional.empty() : Optional.of(DescentPhase.byId(pendingPhase));
    }

    public void setPendingPhase(int pendingPhase) {
        // Stored without a range check. Only the sign matters to pending().
        if (pendingPhase != this.pendingPhase) {
            this.pendingPhase = pendingPhase;
            setDirty();
        }
    }

    public long falseDawnUntilTick() {
        return falseDawnUntilTick;
    }

    public boolean falseDawnActive() {
        // Strict comparison, so the False Dawn ends on the tick activeTicks reaches untilTick. An
        // untilTick of 0 is never active.
        return this.falseDawnUntilTick > this.activeTicks;
    }

    /** Day index the False Dawn began on; -1 outside a false dawn. */
    public long falseDawnDayIndex() {
        return falseDawnDayIndex;
    }

    public void startFalseDawn(long untilTick, long dayIndex) {
        this.falseDawnUntilTick = untilTick;
        this.falseDawnDayIndex = dayIndex;
        setDirty();
    }

    public void endFalseDawn() {
        this.falseDawnUntilTick = 0L;
        this.falseDawnDayIndex = -1L;
        setDirty();
    }

    public String presetName() {
        return presetName;
    }

    public DescentPreset preset() {
        return DescentPreset.byName(presetName);
    }

    public void setPresetName(String presetName) {
        this.presetName = presetName;
        setDirty();
    }

    public List<Resident> holdoverResidents() {
        // Returns the live list. Changes made through it do not call setDirty.
        return holdoverResidents;
    }

    public void addResident(Resident resident) {
        // Dedupe by UUID: refresh the entry instead of stacking it into the
        // Holdover roster twice.
        holdoverResidents.removeIf(r -> r.uuid().equals(resident.uuid()));
        // The refreshed entry moves to the end of the roster.
        holdoverResidents.add(resident);
        setDirty();
    }

    /** Drops a previously registered resident. */
    public void removeResident(UUID uuid) {
        if (holdoverResidents.removeIf(r -> r.uuid().equals(uuid))) {
            setDirty();
        }
    }

    public boolean encoreUsed() {
        return encoreUsed;
    }

    public void setEncoreUsed(boolean encoreUsed) {
        this.encoreUsed = encoreUsed;
        setDirty();
    }

    /** Id of the current run; regenerated on reset. */
    public long descentId() {
        return descentId;
    }

    public long regenerateDescentId() {
        this.descentId = newDescentId();
        setDirty();
        return this.descentId;
    }

    public long firstLoadGameTime() {
        return firstLoadGameTime;
    }

    public void setFirstLoadGameTime(long firstLoadGameTime) {
        this.firstLoadGameTime = firstLoadGameTime;
        setDirty();
    }

    public DayClockState dayClock() {
        return dayClock;
    }

    public void setDayClock(DayClockState dayClock) {
        // Record equality compares all five components, so the data is marked dirty only on a real
        // change. Passing null throws.
        if (!dayClock.equals(this.dayClock)) {
            this.dayClock = dayClock;
            setDirty();
        }
    }

    public long progressCompleteTick() {
        return progressCompleteTick;
    }

    public void setProgressCompleteTick(long tick) {
        this.progressCompleteTick = tick;
        setDirty();
    }

    public double lengthOverrideHours() {
        return lengthOverrideHours;
    }

    public void setLengthOverrideHours(double hours) {
        if (hours != this.lengthOverrideHours) {
            this.lengthOverrideHours = hours;
            setDirty();
        }
    }

    /** Preset hours in effect at the last (re)start (< 0 = unknown). */
    public double appliedHours() {
        return appliedHours;
    }

    /** Phase of the last commit (-1 = none). */
    private int phaseCommitPhase = -1;
    /** The progress the last commit ran at (-1 = none). */
    private double phaseCommitProgress = -1.0;

    public double phaseCommitProgress() {
        return phaseCommitProgress;
    }

    public int phaseCommitPhase() {
        return phaseCommitPhase;
    }

    public void setPhaseCommit(int phase, double progress) {
        // Exact double comparison. Any difference at all counts as a change.
        if (phase != this.phaseCommitPhase || progress != this.phaseCommitProgress) {
            this.phaseCommitPhase = phase;
            this.phaseCommitProgress = progress;
            setDirty();
        }
    }

    public void setAppliedHours(double hours) {
        if (hours != this.appliedHours) {
            this.appliedHours = hours;
            setDirty();
        }
    }

    /**
     * Wipes the run (admin reset): zeros the meters, ends any False Dawn,
     * drops the holdover residents and the encore flag, and assigns a fresh
     * descent id.
     */
    public void resetWorld() {
        // The day clock loses everything the run had accumulated.
        rebaseDayClock(-activeTicks);
        this.activeTicks = 0L;
        this.depth = 0f;
        this.phase = 0;
        this.pendingPhase = -1;
        this.falseDawnUntilTick = 0L;
        this.falseDawnDayIndex = -1L;
        this.holdoverResidents.clear();
        this.encoreUsed = false;
        this.progressCompleteTick = -1L;
        this.phaseCommitPhase = -1;
        this.phaseCommitProgress = -1.0;
        // A fresh run gets a fresh id.
        this.descentId = newDescentId();
        setDirty();
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        // Partial results are still written. On total failure "descent" is left out, and the next
        // load starts a fresh run.
        CODEC.encodeStart(NbtOps.INSTANCE, this)
                .resultOrPartial(MiraLia.LOGGER::error)
                .ifPresent(t -> tag.put("descent", t));
        // Always written, even as -1 and -1.0 when nothing has been committed.
        CompoundTag commit = new CompoundTag();
        commit.putInt("phase", phaseCommitPhase);
        commit.putDouble("progress", phaseCommitProgress);
        tag.put("phase_commit", commit);
        return tag;
    }

    public static DescentSavedData load(CompoundTag tag, HolderLookup.Provider registries) {
        Tag data = tag.get("descent");
        // No "descent" entry at all gives a fresh run with a new id.
        if (data == null) {
            return new DescentSavedData();
        }
        DescentSavedData loaded = CODEC.parse(NbtOps.INSTANCE, data)
                .resultOrPartial(MiraLia.LOGGER::error)
                .orElseGet(DescentSavedData::new);
        // If the compound is absent, the -1 defaults stay.
        if (tag.contains("phase_commit", Tag.TAG_COMPOUND)) {
            CompoundTag commit = tag.getCompound("phase_commit");
            loaded.phaseCommitPhase = commit.getInt("phase");
            loaded.phaseCommitProgress = commit.getDouble("progress");
        }
        return loaded;
    }
}
