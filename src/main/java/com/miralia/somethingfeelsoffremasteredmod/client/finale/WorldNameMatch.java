package com.miralia.somethingfeelsoffremasteredmod.client.finale;

import java.text.Normalizer;

/**
 * The "type the world's name exactly" rule for signing the playbill, kept
 * pure so the matching is testable without a Minecraft runtime.
 *
 * <p>The comparison is Unicode NFC normalization plus whitespace trim, with
 * case preserved. Worlds with unusable names fall back to typing the LevelId.
 */
public final class WorldNameMatch {

    /** Beyond this length the name is not used; the LevelId is typed instead. */
    public static final int MAX_NAME = 32;

    private WorldNameMatch() {}

    /**
     * Whether {@code worldName} can be the thing someone types: present, short
     * enough, and free of color codes and surrogates.
     */
    public static boolean nameUsable(String worldName) {
        // Null, empty and whitespace-only names are unusable.
        if (worldName == null || worldName.isBlank()) return false;
        // The § sign introduces color codes.
        if (worldName.indexOf('§') >= 0) return false;
        String trimmed = worldName.trim();
        // Length counts UTF-16 chars after trimming. A 32-char name is usable; 33 falls back to
        // the LevelId.
        if (trimmed.length() > MAX_NAME) return false;
        // The untrimmed name is scanned. Any surrogate, meaning a character outside the Basic
        // Multilingual Plane, makes the name unusable.
        for (int i = 0; i < worldName.length(); i++) {
            if (Character.isSurrogate(worldName.charAt(i))) return false;
        }
        return true;
    }

    /** The string the signature must match: the world name, or the LevelId fallback. */
    public static String expected(String worldName, String levelId) {
        // The name is trimmed, so padded and unpadded typings match alike.
        return nameUsable(worldName) ? worldName.trim() : levelId;
    }

    /** True when {@code typed} matches {@code expected} under NFC + trim, case-exact. */
    public static boolean matches(String typed, String expected) {
        if (typed == null || expected == null) return false;
        String normalizedTyped = normalize(typed);
        String normalizedExpected = normalize(expected);
        // An empty expected string never matches, so typing nothing cannot sign.
        return !normalizedExpected.isEmpty() && normalizedTyped.equals(normalizedExpected);
    }

    static String normalize(String s) {
        // Trim comes first, then NFC, so composed and decomposed forms of a letter such as "é"
        // compare equal.
        return Normalizer.normalize(s.trim(), Normalizer.Form.NFC);
    }
}
