package com.miralia.somethingfeelsoffremasteredmod.core.director;

/**
 * One category of in-world horror. The Director selects and schedules events; an event
 * only decides whether it can run in a context and what it does when it runs.
 */
public abstract class HorrorEvent {

    /** Stable id — also the base of the part lang key {@code miralia.part.<id>}. */
    public abstract String id();

    /**
     * FlinchTracker averages reactions to this event per family.
     */
    public abstract EventFamily family();

    public abstract EventKind kind();

    public abstract EventTier tier();

    /** Earliest phase in which the Director may offer this event. */
    public abstract int minPhase();

    /** How long after firing this event is locked out, in seconds. */
    public abstract int cooldownSeconds();

    /** Base desirability before curves and affinity. */
    public float baseWeight() { return 10f; }

    /** Weight multiplier for the given phase. */
    public float phaseCurve(int phase) { return 1f; }

    /** Weight multiplier against the player's archetype blend. */
    public float archetypeAffinity(ArchetypeModel.Blend blend) { return 1f; }

    /** Tension change when this event fires. */
    public float tensionDelta() { return 5f; }

    /** True if this event uses the player's personal details. */
    public boolean personal(EventContext ctx) { return false; }

    /** Final per-context eligibility (line of sight, biome, bounds check, ...). */
    public abstract boolean canRun(EventContext ctx);

    /**
     * Fire the event.
     *
     * @return {@code true} if the event actually happened.
     */
    public abstract boolean run(EventContext ctx);

    /** How well the event fits the given context (1 = fully). */
    public float contextFit(EventContext ctx) { return 1f; }

    /** Tier of this event in the given phase; defaults to {@link #tier()}. */
    public EventTier tierIn(int phase) { return tier(); }

    /** Lingering duration (for timed effects). */
    public int durationSeconds() { return 10; }

    /** True if this event may run while the player is AFK. */
    public boolean whileAfk() { return false; }

    /** True if this event delivers its part later rather than when it runs. */
    public boolean deliversLater() { return false; }

    /** Lang key of the plot part this event proves. */
    public final String partKey() {
        // FlinchTracker builds the left-at-part notice from the same prefix plus the event id, so
        // both must stay in step.
        return "miralia.part." + id();
    }

    /**
     * Returns the id, so logs and string joins show the id.
     */
    @Override
    public String toString() {
        return id();
    }
}
