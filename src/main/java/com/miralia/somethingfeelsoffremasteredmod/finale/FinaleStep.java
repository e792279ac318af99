package com.miralia.somethingfeelsoffremasteredmod.finale;

/** The durable finale step. {@link #isCheckpoint()} steps are resume points. */
public enum FinaleStep {
    CURTAIN_UP(true),
    PERFORMANCE(false),
    YOUR_SWINGS(false),
    THE_SLAM(false),
    LIES_DOWN(false),
    GALLERY(true),
    THE_DOOR(false),
    OFF_BOOK_TRIAL(false),
    CURTAIN_CALL(true),
    STRIKING(false),
    STRIKE_READY(false),
    THE_STRIKE(false),
    HOLDOVER(false);

    /**
     * Cached because values() returns a new array on every call.
     */
    private static final FinaleStep[] VALUES = values();
    private final boolean checkpoint;

    FinaleStep(boolean checkpoint) { this.checkpoint = checkpoint; }
    public boolean isCheckpoint() { return checkpoint; }

    /** HOLDOVER and THE_STRIKE resume as themselves; other steps resume from their last checkpoint. */
    public FinaleStep resumeCheckpoint() {
        // Depends on declaration order: STRIKING and STRIKE_READY resume at CURTAIN_CALL, and
        // THE_DOOR and OFF_BOOK_TRIAL resume at GALLERY. Reordering the constants changes this.
        if (this == HOLDOVER || this == THE_STRIKE) return this;
        if (ordinal() >= CURTAIN_CALL.ordinal()) return CURTAIN_CALL;
        if (ordinal() >= GALLERY.ordinal()) return GALLERY;
        return CURTAIN_UP;
    }

    public static FinaleStep byOrdinal(int ordinal) {
        // Out-of-range ordinals are clamped: -1 gives CURTAIN_UP and 99 gives HOLDOVER.
        return VALUES[java.lang.Math.max(0, java.lang.Math.min(VALUES.length - 1, ordinal))];
    }
}
