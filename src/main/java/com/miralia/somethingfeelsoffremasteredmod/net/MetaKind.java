package com.miralia.somethingfeelsoffremasteredmod.net;

/**
 * Which fourth-wall fake output to render.
 */
public enum MetaKind {
    /**
     * The constructor arguments are (shielded, leavesGame). byOrdinal and all() index by position,
     * so the order of the constants matters.
     */
    WINDOW_TITLE(false, true),
    TAB_DOUBLE(false, false),
    TAB_CLEAR(false, false),
    DEBUG_PLUS_ONE(false, false),
    FAKE_DISCONNECT(true, false),
    LONG_SAVE(true, false),
    NATIVE_MESSAGE(false, true),
    NATIVE_QUESTION(false, true),
    NATIVE_NOTIFY(false, true),
    CLIPBOARD(false, true),
    FREEZE(true, false),
    FAKE_CRASH(true, false),
    FAKE_TOAST(false, false),
    TITLE_SPLASH(false, false);

    private static final MetaKind[] VALUES = values();

    private final boolean shielded;
    private final boolean leavesGame;

    MetaKind(final boolean shielded, final boolean leavesGame) {
        this.shielded = shielded;
        this.leavesGame = leavesGame;
    }

    /** Whether an event of this kind requires a positive shield id. */
    public boolean shielded() { return shielded; }

    public boolean leavesGame() { return leavesGame; }

    public boolean isNative() {
        return this == NATIVE_MESSAGE || this == NATIVE_QUESTION || this == NATIVE_NOTIFY;
    }

    /** Out-of-range ordinals are clamped to the first or last kind. */
    public static MetaKind byOrdinal(final int ordinal) {
        // For example, -1 gives WINDOW_TITLE and 99 gives TITLE_SPLASH.
        return VALUES[Math.max(0, Math.min(VALUES.length - 1, ordinal))];
    }

    /**
     * This returns the shared cached array without copying it, so callers must not write into it.
     */
    static MetaKind[] all() {
        return VALUES;
    }
}
