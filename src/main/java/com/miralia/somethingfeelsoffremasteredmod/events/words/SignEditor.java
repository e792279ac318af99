package com.miralia.somethingfeelsoffremasteredmod.events.words;

import com.miralia.somethingfeelsoffremasteredmod.core.ledger.Ledger;
import com.miralia.somethingfeelsoffremasteredmod.core.ledger.LedgerText;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.network.chat.Component;
import net.minecraft.util.RandomSource;

/**
 * Rewrites of a sign's four text lines. Every rule keeps the 15-character per-line limit and
 * returns a new list; the input is never modified.
 *
 * Phrases resolve through {@code Component.translatable} under
 * {@code miralia.words.sign.*}.
 */
public final class SignEditor {

    /** Translation key prefix for the sign phrases. */
    static final String PREFIX = "miralia.words.sign.";

    /** Maximum characters per sign line. */
    public static final int LINE_MAX = 15;

    private SignEditor() {}

    /**
     * Word boundaries keep "mine" in "miner" or "me" in "meet" from matching.
     */
    private static final Pattern MY = Pattern.compile("\\b(my|mine|me)\\b", Pattern.CASE_INSENSITIVE);
    /**
     * Runs of three or more letters; digits and apostrophes split words.
     */
    private static final Pattern WORD = Pattern.compile("[\\p{L}]{3,}");

    /**
     * Changes the punctuation at the end of one line (usually the last one): adds a full stop,
     * turns other punctuation into a full stop, or removes a full stop.
     */
    public static Optional<List<String>> punctuationDrift(List<String> lines, RandomSource rng) {
        List<Integer> candidates = nonEmpty(lines);
        if (candidates.isEmpty()) return Optional.empty();
        // 70% of the time the last non-blank line, otherwise any non-blank line, which may again
        // be the last.
        int pick = rng.nextFloat() < 0.7f
                ? candidates.get(candidates.size() - 1)
                : candidates.get(rng.nextInt(candidates.size()));
        String line = stripRight(lines.get(pick));
        // Safe: blank lines are excluded, so the stripped line has at least one character.
        char last = line.charAt(line.length() - 1);

        String next;
        if (Character.isLetterOrDigit(last)) next = line + ".";
        else if (last == '!' || last == '?' || last == ',' || last == ';' || last == ':')
            next = line.substring(0, line.length() - 1) + ".";        // tamed to a full stop
        else if (last == '.' && line.length() > 1) next = line.substring(0, line.length() - 1);
        else return Optional.empty();
        return replaceLine(lines, pick, next);
    }

    /**
     * {@code my|mine|me} become {@code our|ours|us}, keeping the original's capitalisation.
     * Lines that would no longer fit are left unchanged.
     */
    public static Optional<List<String>> possessive(List<String> lines) {
        List<String> out = new ArrayList<>(lines);
        boolean changed = false;
        for (int i = 0; i < out.size(); i++) {
            Matcher m = MY.matcher(out.get(i));
            StringBuilder sb = new StringBuilder();
            boolean any = false;
            while (m.find()) {
                // Locale.ROOT keeps matching independent of the server's default locale.
                String base = switch (m.group(1).toLowerCase(java.util.Locale.ROOT)) {
                    case "my" -> "our";
                    case "mine" -> "ours";
                    default -> "us";
                };
                // quoteReplacement stops "$" and "\" from being read as group references.
                m.appendReplacement(sb, Matcher.quoteReplacement(matchCase(m.group(1), base)));
                any = true;
            }
            m.appendTail(sb);
            // The whole rewritten line must fit: "my"→"our" adds one character, so a 15-character
            // line with "my" stays as it was.
            if (any && sb.length() <= LINE_MAX) {
                out.set(i, sb.toString());
                changed = true;
            }
        }
        return changed ? Optional.of(out) : Optional.empty();
    }

    /** Turn the final non-blank line into a question. */
    public static Optional<List<String>> question(List<String> lines) {
        List<Integer> candidates = nonEmpty(lines);
        if (candidates.isEmpty()) return Optional.empty();
        int pick = candidates.get(candidates.size() - 1);
        String line = stripRight(lines.get(pick));
        char last = line.charAt(line.length() - 1);

        String next;
        // Already a question: no change.
        if (last == '?') return Optional.empty();
        else if (Character.isLetterOrDigit(last)) next = line + "?";
        else next = line.substring(0, line.length() - 1) + "?";       // trailing punctuation becomes the question mark
        return replaceLine(lines, pick, next);
    }

    /**
     * Replace one random word of at least three letters with the given favourite word.
     * No favourite word → no effect.
     */
    public static Optional<List<String>> vocabulary(List<String> lines, String favourite, RandomSource rng) {
        if (favourite == null || favourite.isBlank()) return Optional.empty();
        List<int[]> words = new ArrayList<>();   // {lineIndex, start, end}
        for (int i = 0; i < lines.size(); i++) {
            Matcher m = WORD.matcher(lines.get(i));
            while (m.find()) {
                // Words equal to the favourite are skipped so the swap always changes text; a sign
                // made only of the favourite gives empty.
                if (!m.group().equalsIgnoreCase(favourite)) words.add(new int[]{i, m.start(), m.end()});
            }
        }
        if (words.isEmpty()) return Optional.empty();
        int[] pick = words.get(rng.nextInt(words.size()));
        String line = lines.get(pick[0]);
        String word = line.substring(pick[1], pick[2]);
        String replacement = matchCase(word, favourite);
        // A longer favourite can push the line past 15; replaceLine then returns empty rather than
        // trying another word.
        String next = line.substring(0, pick[1]) + replacement + line.substring(pick[2]);
        return replaceLine(lines, pick[0], next);
    }

    /**
     * A sign text stating a true fact from the ledger, picked at random.
     * Empty when nothing reportable has happened yet.
     */
    public static Optional<List<String>> fact(Ledger ledger, RandomSource rng) {
        List<List<String>> facts = new ArrayList<>();
        int slept = ledger.tally("nights_slept_here");
        // Each fact needs a minimum count before it is reportable, e.g. two nights slept here.
        if (slept >= 2) facts.add(template("fact.slept_here", slept));
        int died = ledger.habits().deaths();
        if (died == 1) facts.add(template("fact.died_once"));
        else if (died > 1) facts.add(template("fact.died", died));
        int behind = ledger.tally("looked_behind");
        if (behind >= 3) facts.add(template("fact.looked_behind", behind));
        int door = ledger.tally("door_left_open");
        if (door >= 2) facts.add(template("fact.door_open", door));
        int ran = ledger.tally("ran");
        if (ran >= 2) facts.add(template("fact.ran", ran));
        int written = ledger.tally("as_written");
        if (written >= 1) facts.add(template("fact.as_written", written));
        Ledger.Habits h = ledger.habits();
        // Bedtime is offered only after three nights slept and with a non-negative usual hour.
        if (h.nightsSlept() >= 3 && h.usualSleepHour() >= 0)
            facts.add(template("fact.bedtime", LedgerText.timeOfDay(h.usualSleepHour()).getString()));

        if (facts.isEmpty()) return Optional.empty();
        // Every qualifying fact is equally likely, whatever its count.
        return Optional.of(facts.get(rng.nextInt(facts.size())));
    }

    /**
     * First person: the player's name on the sign becomes {@code Me} (or {@code My} for the
     * possessive). Without the name, a first-person template picked from the sign's words.
     */
    public static List<String> firstPerson(List<String> lines, String playerName, boolean inHearth) {
        if (!playerName.isEmpty()) {
            // Lookarounds instead of \b, so names with digits or underscores still match whole; an
            // optional 's, ’s or s suffix selects "My".
            Pattern name = Pattern.compile("(?<![\\p{L}\\p{N}_])" + Pattern.quote(playerName)
                    + "(['’]s|s)?(?![\\p{L}\\p{N}_])", Pattern.CASE_INSENSITIVE);
            List<String> out = new ArrayList<>(lines);
            boolean changed = false;
            for (int i = 0; i < out.size(); i++) {
                Matcher m = name.matcher(out.get(i));
                StringBuilder sb = new StringBuilder();
                boolean any = false;
                while (m.find()) {
                    // The literal replacements contain no "$" or "\", so no quoting is needed.
                    m.appendReplacement(sb, m.group(1) != null ? "My" : "Me");
                    any = true;
                }
                m.appendTail(sb);
                if (any) {
                    out.set(i, clip(sb.toString()));
                    changed = true;
                }
            }
            // When the name is absent, the keyword templates below are used.
            if (changed) return pad(out);
        }

        // Plain substring search: "bed" also hits "bedrock", and "mine" also hits "mineral" or the
        // possessive. Earlier groups win, so "my house mine" gives home.
        String all = String.join(" ", lines).toLowerCase(java.util.Locale.ROOT);
        if (containsAny(all, "home", "house", "base", "hut", "cabin", "cottage", "hall"))
            return template("first.home");
        if (containsAny(all, "storage", "chest", "items", "stuff", "loot", "things"))
            return template("first.storage");
        if (containsAny(all, "farm", "field", "crop", "wheat", "garden", "carrot", "potato"))
            return template("first.farm");
        if (containsAny(all, "mine", "tunnel", "cave", "dig", "quarry", "shaft"))
            return template("first.mine");
        if (containsAny(all, "bed", "sleep", "bedroom"))
            return template("first.bed");
        if (inHearth) return template("first.home");
        // No known place word: use the sign's own first non-blank line in the generic template.
        String first = lines.stream().filter(l -> !l.isBlank()).findFirst().orElse("");
        // Blank only when every line is blank.
        return first.isBlank() ? template("first.home")
                : template("first.generic", clip(stripRight(first)));
    }

    /**
     * A translated four-line sign: {@code |} separates lines, each clipped to
     * {@link #LINE_MAX}.
     */
    public static List<String> template(String key, Object... args) {
        String text = Component.translatable(PREFIX + key, args).getString();
        List<String> out = new ArrayList<>();
        // The -1 limit keeps trailing empty parts, e.g. "A|B|" → "A", "B", ""; anything past four
        // parts is dropped.
        for (String part : text.split("\\|", -1)) {
            if (out.size() >= 4) break;
            out.add(clip(part.trim()));
        }
        return pad(out);
    }

    /** Exactly four strings: extra lines dropped, missing ones padded with blanks. */
    public static List<String> pad(List<String> lines) {
        List<String> out = new ArrayList<>(lines.subList(0, Math.min(4, lines.size())));
        while (out.size() < 4) out.add("");
        return out;
    }

    private static Optional<List<String>> replaceLine(List<String> lines, int index, String next) {
        // An unchanged line counts as no effect.
        if (next.length() > LINE_MAX || next.equals(lines.get(index))) return Optional.empty();
        List<String> out = new ArrayList<>(lines);
        out.set(index, next);
        return Optional.of(out);
    }

    private static List<Integer> nonEmpty(List<String> lines) {
        List<Integer> out = new ArrayList<>();
        for (int i = 0; i < lines.size(); i++) if (!lines.get(i).isBlank()) out.add(i);
        return out;
    }

    private static String stripRight(String line) {
        int end = line.length();
        while (end > 0 && Character.isWhitespace(line.charAt(end - 1))) end--;
        return line.substring(0, end);
    }

    private static String clip(String s) {
        // The trim after cutting drops a space left at the cut, so a clipped line can be shorter
        // than 15.
        return s.length() > LINE_MAX ? s.substring(0, LINE_MAX).trim() : s;
    }

    private static boolean containsAny(String haystack, String... needles) {
        for (String n : needles) if (haystack.contains(n)) return true;
        return false;
    }

    /** Keep the original's shape: ALL-CAPS word → upper base; capitalised → capitalised base. */
    static String matchCase(String original, String base) {
        // Length over one, so a single capital like "I" counts as capitalised, not all caps:
        // "MY"→"OUR", "My"→"Our", "mY"→"our".
        if (original.length() > 1 && original.equals(original.toUpperCase(java.util.Locale.ROOT)))
            return base.toUpperCase(java.util.Locale.ROOT);
        if (!original.isEmpty() && Character.isUpperCase(original.charAt(0)))
            return Character.toUpperCase(base.charAt(0)) + base.substring(1).toLowerCase(java.util.Locale.ROOT);
        return base.toLowerCase(java.util.Locale.ROOT);
    }
}
