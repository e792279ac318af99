package com.miralia.somethingfeelsoffremasteredmod.core.illusion;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/**
 * A single persistent illusion overlay: at {@link #pos()} the owning player is shown
 * {@link #fakeState()} (or sign text) instead of whatever is really there.
 */
public final class Illusion {

    public enum Kind { BLOCK, SIGN }

    private final int id;
    private final UUID owner;
    private final ResourceKey<Level> dimension;
    private final BlockPos pos;
    private final Kind kind;
    /** Faked block state for {@link Kind#BLOCK}; may be null. */
    @Nullable
    private final BlockState fakeState;
    /** Faked sign text for {@link Kind#SIGN}. */
    private final List<String> signLines;
    private final boolean frontText;
    /** Real state at the position when this overlay was created. */
    private final BlockState realAtCreation;
    /** Hash of the real sign text at creation time. */
    private final int realSignHash;

    private final List<RevertCondition> conditions;
    private final long createdTick;
    /** Short tag naming what created this overlay; never null. */
    private final String sourceEvent;

    // --- runtime state, mutated from within the package ---
    long lastInViewTick;
    long lastLookTick = -1;
    long heldSince = -1;
    boolean seenOnce;
    /** Precomputed: true when there is no NEVER_REAL condition and a LOOK_AWAY_THEN_BACK condition exists. */
    private final boolean mayBecomeReal;

    Illusion(int id, UUID owner, ResourceKey<Level> dimension, BlockPos pos, Kind kind,
             @Nullable BlockState fakeState, List<String> signLines, boolean frontText,
             BlockState realAtCreation, int realSignHash, List<RevertCondition> conditions,
             long createdTick, String sourceEvent) {
        this.id = id;
        this.owner = owner;
        this.dimension = dimension;
        // Store an immutable copy, so a mutable position reused by the caller cannot move this
        // overlay afterwards.
        this.pos = pos.immutable();
        this.kind = kind;
        this.fakeState = fakeState;
        // Unmodifiable copy, so signLines() can hand out the field directly. A null list or null
        // line throws here.
        this.signLines = List.copyOf(signLines);
        this.frontText = frontText;
        this.realAtCreation = realAtCreation;
        this.realSignHash = realSignHash;
        // mayBecomeReal and has() are computed from this copy, so the caller's list cannot change
        // them later.
        this.conditions = List.copyOf(conditions);
        this.createdTick = createdTick;
        // A null source becomes "", so sourceEvent() never returns null.
        this.sourceEvent = sourceEvent == null ? "" : sourceEvent;
        // Starts at the creation tick rather than 0, so any gap measured from it begins at
        // creation.
        this.lastInViewTick = createdTick;
        // NEVER_REAL always wins. For example, deniable() gives true, and deniableAlwaysReverts()
        // adds neverReal() and gives false.
        this.mayBecomeReal = this.conditions.stream().noneMatch(c -> c.type() == RevertCondition.Type.NEVER_REAL)
                && this.conditions.stream().anyMatch(c -> c.type() == RevertCondition.Type.LOOK_AWAY_THEN_BACK);
    }

    public int id() { return id; }
    public UUID owner() { return owner; }
    public ResourceKey<Level> dimension() { return dimension; }
    public BlockPos pos() { return pos; }
    public Kind kind() { return kind; }
    /**
     * The fake state may be null, for example for a SIGN overlay, so it is returned as an
     * Optional.
     */
    public Optional<BlockState> fakeState() { return Optional.ofNullable(fakeState); }
    public List<String> signLines() { return signLines; }
    public boolean frontText() { return frontText; }
    public BlockState realAtCreation() { return realAtCreation; }
    int realSignHash() { return realSignHash; }
    public List<RevertCondition> conditions() { return conditions; }
    public long createdTick() { return createdTick; }
    public String sourceEvent() { return sourceEvent; }
    public boolean seenOnce() { return seenOnce; }
    public boolean mayBecomeReal() { return mayBecomeReal; }

    /**
     * Any one match is enough, so several conditions of the same type act like one.
     */
    boolean has(RevertCondition.Type type) {
        for (RevertCondition c : conditions) if (c.type() == type) return true;
        return false;
    }
}
