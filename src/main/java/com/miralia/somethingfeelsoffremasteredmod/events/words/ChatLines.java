package com.miralia.somethingfeelsoffremasteredmod.events.words;

import com.miralia.somethingfeelsoffremasteredmod.core.ledger.Ledger;
import com.miralia.somethingfeelsoffremasteredmod.core.perceive.PayloadSender;
import com.miralia.somethingfeelsoffremasteredmod.net.ChatIllusionPayload;
import com.miralia.somethingfeelsoffremasteredmod.understudy.NameTypos;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;

/**
 * Helpers for illusory chat lines: picking a line the player actually sent, checking and
 * misspelling sender names, and sending the {@link ChatIllusionPayload}.
 */
public final class ChatLines {

    private ChatLines() {}

    // -------------------------------------------------------------------------------- source text

    /** Lines we refuse to echo back: blank lines, commands, and lines over 256 characters. */
    static boolean usable(String s) {
        return s != null && !s.isBlank() && !s.startsWith("/") && s.length() <= 256;
    }

    static boolean hasOwnLine(Ledger ledger) {
        for (Ledger.ChatLine line : ledger.chat()) {
            if (usable(line.text())) return true;
        }
        return false;
    }

    /**
     * A random usable line this player sent, leaving out the most recent one, or the three most
     * recent when {@code old} — unless that would leave nothing, in which case any line.
     */
    static Optional<String> ownLine(Ledger ledger, RandomSource rng, boolean old) {
        // Usable lines are kept in the ledger's order; the last entries of this list are the ones
        // left out as most recent.
        List<String> lines = new ArrayList<>();
        for (Ledger.ChatLine line : ledger.chat()) {
            if (usable(line.text())) lines.add(line.text());
        }
        if (lines.isEmpty()) return Optional.empty();

        int recentCut = old ? 3 : 1;
        // With 5 usable lines and old, window is 2, so only indices 0 and 1 can be picked. With 3
        // or fewer lines and old, the whole list is used.
        int window = lines.size() > recentCut ? lines.size() - recentCut : lines.size();
        return Optional.of(lines.get(rng.nextInt(window)));
    }

    // -------------------------------------------------------------------------------- name checks

    /** Whether the name matches the payload's sender pattern. */
    public static boolean validName(String name) {
        // An empty name is refused even if the pattern would accept it.
        return ChatIllusionPayload.SENDER_PATTERN.matcher(name).matches() && !name.isEmpty();
    }

    /**
     * A plausible misspelling of this player's own name that no online player uses. Returns
     * {@code name} unchanged if none is found.
     */
    public static String typo(ServerPlayer player, RandomSource rng) {
        String name = player.getGameProfile().getName();

        // Names of everyone online, so a typo never lands on a real player.
        Set<String> taken = new HashSet<>();
        for (ServerPlayer p : player.server.getPlayerList().getPlayers()) {
            taken.add(p.getGameProfile().getName().toLowerCase(Locale.ROOT));
        }

        // (1) The stable misspelling for this exact name.
        String stable = NameTypos.typo(name);
        if (!stable.equals(name) && validName(stable)
                && !taken.contains(stable.toLowerCase(Locale.ROOT))) {
            return stable;
        }

        // (2) A fresh random mutation, kept only if valid, at least 3 characters, and not taken.
        for (int i = 0; i < 16; i++) {
            String mutated = mutate(name, rng);
            if (mutated == null || mutated.equals(name) || !validName(mutated)) continue;
            if (mutated.length() < 3) continue;
            if (taken.contains(mutated.toLowerCase(Locale.ROOT))) continue;
            return mutated;
        }

        // (3) Nothing fit: her own name.
        return name;
    }

    /** One believable slip of the fingers, or {@code null}. */
    private static String mutate(String name, RandomSource rng) {
        if (name.length() < 2) return null;
        StringBuilder sb = new StringBuilder(name);
        switch (rng.nextInt(4)) {
            case 0 -> {
                // Transposition of two neighbouring characters.
                int i = rng.nextInt(name.length() - 1);
                // Swapping two equal characters would change nothing.
                if (sb.charAt(i) == sb.charAt(i + 1)) return null;
                char a = sb.charAt(i);
                sb.setCharAt(i, sb.charAt(i + 1));
                sb.setCharAt(i + 1, a);
            }
            case 1 -> {
                // Lookalike substitution: the mistake that reads the same at a glance.
                List<Integer> spots = new ArrayList<>();
                for (int i = 0; i < name.length(); i++) {
                    if (LOOKALIKES.containsKey(name.charAt(i))) spots.add(i);
                }
                if (spots.isEmpty()) return null;
                int i = spots.get(rng.nextInt(spots.size()));
                // Each value lists replacement characters for its key; one is chosen at random.
                String options = LOOKALIKES.get(name.charAt(i));
                sb.setCharAt(i, options.charAt(rng.nextInt(options.length())));
            }
            case 2 -> {
                // A doubled letter.
                if (name.length() >= 16) return null;
                int i = rng.nextInt(name.length());
                sb.insert(i, name.charAt(i));
            }
            default -> {
                // A dropped letter — never the first one, so it still *is* the name.
                if (name.length() <= 3) return null;
                sb.deleteCharAt(1 + rng.nextInt(name.length() - 1));
            }
        }
        return sb.toString();
    }

    private static final Map<Character, String> LOOKALIKES = Map.ofEntries(
            Map.entry('l', "I1"), Map.entry('I', "l1"), Map.entry('1', "lI"),
            Map.entry('i', "lj"), Map.entry('o', "0"), Map.entry('O', "0"),
            Map.entry('0', "Oo"), Map.entry('e', "c"), Map.entry('c', "e"),
            Map.entry('a', "o"), Map.entry('n', "m"), Map.entry('m', "n"),
            Map.entry('u', "v"), Map.entry('v', "u"), Map.entry('s', "5"),
            Map.entry('S', "5"), Map.entry('5', "S"), Map.entry('_', "-"),
            Map.entry('t', "f"), Map.entry('f', "t"));

    // ------------------------------------------------------------------------------------- send

    /** Sends the illusory chat line to this player only. */
    static void send(ServerPlayer player, ChatIllusionPayload.Kind kind, String sender, String text,
                     RandomSource rng) {
        PayloadSender.send(player, new ChatIllusionPayload(kind, sender, text, rng.nextInt()));
    }
}
