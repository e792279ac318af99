package com.miralia.somethingfeelsoffremasteredmod.gametest;

import com.miralia.somethingfeelsoffremasteredmod.MiraLia;
import com.miralia.somethingfeelsoffremasteredmod.client.meta.NotifyText;
import com.miralia.somethingfeelsoffremasteredmod.net.MetaTemplates;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.locale.Language;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Checks that native notification texts keep no quote-like characters: every template,
 * filled with sample names, goes through NotifyText.sanitize and must come out without
 * quotes and with its length unchanged.
 */
@GameTestHolder("miralia")
@PrefixGameTestTemplate(false)
public class NativeNotifyGameTests {

    private static final String EMPTY = "empty";

    /** Sample names filled into the templates. */
    private static final String[] NAMES = {"New World", "abcdefghijklmnopqrstuvwxyzABCDEF",
            "a_b.c,d!e?f-g 1"};

    @GameTest(template = EMPTY, batch = "sfo_fourthwall_notify", timeoutTicks = 100)
    public static void notificationsHaveNoQuotes(GameTestHelper helper) {
        List<String> problems = new ArrayList<>();
        Language language = Language.getInstance();
        // The notification title first, then every Native template.
        List<String> keys = new ArrayList<>();
        keys.add("miralia.fourthwall.native.title");
        for (MetaTemplates.Native t : MetaTemplates.Native.values()) keys.add(t.langKey());
        for (String key : keys) {
            // A missing key is recorded and its templates are skipped, and the remaining keys are
            // still checked.
            if (!language.has(key)) {
                problems.add("missing lang " + key);
                continue;
            }
            String raw = language.getOrDefault(key);
            for (String name : NAMES) {
                // Fill in the sample name and turn ASCII quotes into typographic ones before sanitising.
                String finished = raw.replaceAll("%\\d+\\$s", name)
                        .replace('\'', '\u2019')
                        .replace('"', '\u201D');
                String safe = NotifyText.sanitize(finished);
                // Stops at the first quote found, so each key and name pair adds at most one
                // problem.
                for (int i = 0; i < safe.length(); i++) {
                    if (NotifyText.isQuote(safe.charAt(i))) {
                        problems.add(key + " with '" + name + "' keeps quote U+"
                                + Integer.toHexString(safe.charAt(i)).toUpperCase()
                                + " for a notification");
                        break;
                    }
                }
                // The sanitiser must keep the length.
                if (safe.length() != finished.length()) {
                    problems.add(key + " changed length in the notification sanitiser");
                }
            }
        }
        // Typographic single quotes become primes.
        String saving = NotifyText.sanitize("Saving world \u2018New World (2)\u2019");
        if (!saving.equals("Saving world \u2032New World (2)\u2032")) {
            problems.add("saving_copy became " + saving);
        }
        // A text without quotes stays unchanged.
        if (!NotifyText.sanitize("You left the door open.").equals("You left the door open.")) {
            problems.add("a text without quotes was changed");
        }
        // Covers curly, low-9 and reversed double and single quotes, ASCII quotes and the backtick
        // in one string.
        if (!NotifyText.sanitize("\u201Ca\u201D \u201Eb\u201F 'c' \"d\" \u201Ae\u201B `f`")
                .chars().noneMatch(c -> NotifyText.isQuote((char) c))) {
            problems.add("a quote-like character survived the sanitiser");
        }
        if (problems.isEmpty()) {
            helper.succeed();
        } else {
            problems.forEach(p -> MiraLia.LOGGER.error("[SFO gametest] {}", p));
            helper.fail(problems.size() + " problem(s): "
                    + String.join(" | ", problems.subList(0, Math.min(5, problems.size()))));
        }
    }
}
