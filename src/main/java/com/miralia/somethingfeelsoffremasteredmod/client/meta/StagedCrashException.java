package com.miralia.somethingfeelsoffremasteredmod.client.meta;

/**
 * The exception behind the fake crash's report. Its message names the player's
 * username in the form of a duplicate-login crash.
 */
public final class StagedCrashException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public StagedCrashException(String username) {
        // For "Steve" the message reads "Ticking player: Steve is already present".
        super("Ticking player: " + username + " is already present");
    }
}
