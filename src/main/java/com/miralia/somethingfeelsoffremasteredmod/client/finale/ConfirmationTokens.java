package com.miralia.somethingfeelsoffremasteredmod.client.finale;

import java.util.HashSet;
import java.util.Set;

import javax.annotation.Nullable;

/**
 * Confirmation tokens for the finale ceremony. Each token is bound to a
 * LevelId, may name a parent token, and expires two minutes after issue;
 * the Strike checks the whole chain and consumes it.
 */
public final class ConfirmationTokens {

    /** Tokens expire two minutes after they are issued. */
    public static final long VALID_NANOS = 120_000_000_000L;

    private ConfirmationTokens() {}

    public record Token(long id, String levelId, long issuedNanos, @Nullable Token parent) {}

    /**
     * Ids start at 1 and only grow. clear() moves firstValidId up to nextId, which invalidates
     * every earlier id at once.
     */
    private static long nextId = 1;
    private static long firstValidId = 1;
    private static final Set<Long> CONSUMED = new HashSet<>();

    /** Mint a token for {@code levelId}, optionally chained to an earlier one. */
    public static synchronized Token issue(String levelId, @Nullable Token parent) {
        // nanoTime is used only through differences, so wall-clock changes cannot extend or cut a
        // token's life.
        return new Token(nextId++, levelId, System.nanoTime(), parent);
    }

    /** True for a fresh, unconsumed token minted for {@code levelId}. */
    public static synchronized boolean valid(@Nullable Token token, String levelId) {
        if (token == null || levelId == null || levelId.isEmpty()) return false;
        // An id below firstValidId was minted before the last clear().
        if (token.id() < firstValidId || CONSUMED.contains(token.id())) return false;
        // Age must stay under 120 s. A token issued at t is invalid from t + 120 s.
        return token.levelId().equals(levelId)
                && System.nanoTime() - token.issuedNanos() < VALID_NANOS;
    }

    /**
     * True when the two held tokens form a fresh, unconsumed chain for
     * {@code levelId}: {@code second} was minted no earlier than {@code first},
     * within the validity window, and names {@code first} as its parent.
     */
    public static synchronized boolean chainValid(@Nullable Token first,
                                                  @Nullable Token second, String levelId) {
        // The second token must pass valid(). The first is matched by id against the second's
        // parent, then checked for level id and timing below.
        if (first == null || !valid(second, levelId)) return false;
        if (second.parent() == null || second.parent().id() != first.id()) return false;
        return first.levelId().equals(levelId)
                && second.issuedNanos() - first.issuedNanos() < VALID_NANOS
                && second.issuedNanos() >= first.issuedNanos();
    }

    public static synchronized void consume(@Nullable Token token) {
        if (token != null) CONSUMED.add(token.id());
    }

    /** Invalidate every token issued so far. */
    public static synchronized void clear() {
        // CONSUMED can be emptied here because every id it held falls below the new firstValidId.
        CONSUMED.clear();
        // Everything issued before this instant is now invalid; tokens minted
        // afterwards start a clean chain.
        firstValidId = nextId;
    }
}
