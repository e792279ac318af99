package com.miralia.somethingfeelsoffremasteredmod.core.director;

/**
 * The broad family an event belongs to. FlinchTracker, the ledger's reactions and the stage
 * manager's slots group events by it.
 *
 * Saved by name (ledger reactions, director state), so constants may be reordered but not renamed.
 */
public enum EventFamily {
    /** Something heard. */
    SOUND,
    /** Something seen. */
    SIGHT,
    /** Something in the world that was moved, placed or taken. */
    CHANGE,
    /** Text: chat, signs, books, names. */
    WORDS,
    /** Outside the game: window, clipboard, files, screens. */
    META,
    /** The player's own body, view or character. */
    SELF
}
