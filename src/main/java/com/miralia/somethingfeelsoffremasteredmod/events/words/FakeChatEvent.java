package com.miralia.somethingfeelsoffremasteredmod.events.words;

import com.miralia.somethingfeelsoffremasteredmod.config.ServerConfig;
import com.miralia.somethingfeelsoffremasteredmod.core.descent.DayClock;
import com.miralia.somethingfeelsoffremasteredmod.core.director.EventContext;
import com.miralia.somethingfeelsoffremasteredmod.core.director.EventFamily;
import com.miralia.somethingfeelsoffremasteredmod.core.director.EventKind;
import com.miralia.somethingfeelsoffremasteredmod.core.director.EventTier;
import com.miralia.somethingfeelsoffremasteredmod.core.director.HorrorEvent;
import com.miralia.somethingfeelsoffremasteredmod.core.ledger.Ledger;
import com.miralia.somethingfeelsoffremasteredmod.core.ledger.LedgerText;
import com.miralia.somethingfeelsoffremasteredmod.net.ChatIllusionPayload;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;

/**
 * Fake chat lines: a join or leave under the player's own name, a whisper drawn from the ledger's
 * facts, or a replay of something another player was heard saying.
 *
 * <p>Whisper text travels as an encoded translation key where possible, so the client renders it
 * in its own language; otherwise it travels as plain, normalised text.
 */
public final class FakeChatEvent extends HorrorEvent {

    public static final String ID = "fake_chat";

    /** Prefix of the whisper lines in the lang files. */
    static final String WHISPER_PREFIX = "miralia.words.whisper.";
    /** Whisper used when the ledger knows the player left a door open. */
    static final String DOOR_OPEN_KEY = WHISPER_PREFIX + "door_open";
    /** Separates a translation key from its args inside the line slot (ASCII unit separator). */
    static final char ARG_SEPARATOR = '\u001F';

    enum Variant { JOIN, LEAVE, WHISPER, REPLAY }

    @Override public String id()             { return ID; }
    @Override public EventFamily family()    { return EventFamily.WORDS; }
    @Override public EventKind kind()        { return EventKind.PERCEIVED; }
    @Override public EventTier tier()        { return EventTier.MINOR; }
    @Override public int minPhase()          { return 2; }
    @Override public int cooldownSeconds()   { return 2400; } // 40 minutes
    @Override public float tensionDelta()    { return 6f; }
    @Override public float phaseCurve(int p) { return p <= 2 ? 0.4f : 1.0f; }

    /** Personal from phase 4 on, or earlier whenever a heard line is available to replay. */
    @Override
    public boolean personal(EventContext ctx) {
        // With pick false the replay lookup takes the first line and draws no randomness, so this
        // check leaves the random sequence alone.
        return ctx.phaseId() >= 4
                || replayLine(ctx.player(), ctx.ledger(), ctx.random(), false).isPresent();
    }

    @Override
    public boolean canRun(EventContext ctx) {
        // The player's own name is shown in every join, leave and whisper line, so an invalid name
        // rules the event out.
        return ChatLines.validName(ctx.player().getGameProfile().getName())
                && !variants(ctx).isEmpty();
    }

    @Override
    public boolean run(EventContext ctx) {
        ServerPlayer player = ctx.player();
        RandomSource random = ctx.random();
        List<Variant> variants = variants(ctx);
        if (variants.isEmpty()) return false;
        // REPLAY wins outright half the time and can also come up in the uniform draw, so with
        // JOIN, LEAVE and REPLAY on offer it is chosen 0.5 + 0.5/3 ≈ 67% of the time.
        Variant variant = variants.contains(Variant.REPLAY) && random.nextFloat() < 0.5f
                ? Variant.REPLAY : variants.get(random.nextInt(variants.size()));
        String you = player.getGameProfile().getName();
        switch (variant) {
            case JOIN -> ChatLines.send(player, ChatIllusionPayload.Kind.FAKE_JOIN, you, "", random);
            case LEAVE -> ChatLines.send(player, ChatIllusionPayload.Kind.FAKE_LEAVE, you, "", random);
            case WHISPER -> {
                Optional<String> fact = whisper(player, ctx.ledger(), random);
                // A second draw can still come up empty when the chosen fact's plain text is blank
                // or longer than 256 characters, so the run reports failure.
                if (fact.isEmpty()) return false;
                ChatLines.send(player, ChatIllusionPayload.Kind.FAKE_WHISPER, you, fact.get(), random);
            }
            case REPLAY -> {
                Optional<Ledger.HeardLine> line = replayLine(player, ctx.ledger(), random, true);
                if (line.isEmpty()) return false;
                ChatLines.send(player, ChatIllusionPayload.Kind.FRIEND_REPLAY,
                        line.get().speakerName(), line.get().text(), random);
            }
        }
        return true;
    }

    static List<Variant> variants(EventContext ctx) {
        List<Variant> out = new ArrayList<>();
        int phase = ctx.phaseId();
        ServerPlayer player = ctx.player();
        // the fake join is only offered while the player is alone on the server
        if (phase >= 3 && player.server.getPlayerList().getPlayerCount() <= 1) out.add(Variant.JOIN);
        if (phase >= 4) {
            out.add(Variant.LEAVE);
            // This whisper is only an availability check; run draws again with fresh randomness,
            // so the line it sends may come from a different fact.
            if (whisper(player, ctx.ledger(), ctx.random()).isPresent()) out.add(Variant.WHISPER);
        }
        if (replayLine(player, ctx.ledger(), ctx.random(), false).isPresent()) out.add(Variant.REPLAY);
        return out;
    }

    /**
     * A whisper built from the ledger. When the ledger knows of a door left open, that whisper is
     * chosen 60% of the time; otherwise a random second-person ledger fact is used, sent as an
     * encoded translation key when possible, else as trimmed text starting lower-case. Empty when
     * the ledger has nothing to say.
     */
    static Optional<String> whisper(ServerPlayer player, Ledger ledger, RandomSource random) {
        // Either the tally or the habit counter is enough to make the door whisper available.
        boolean doorFact = ledger.tally("door_left_open") >= 1 || ledger.habits().doorsLeftOpen() >= 1;
        if (doorFact && random.nextFloat() < 0.60f) return Optional.of(DOOR_OPEN_KEY);
        List<Component> facts = new ArrayList<>();
        for (LedgerText.Fact f : new LedgerText.Fact[]{LedgerText.Fact.SLEPT_HERE, LedgerText.Fact.BEDTIME,
                LedgerText.Fact.COMES_HOME, LedgerText.Fact.GOES_AT_DUSK, LedgerText.Fact.GOES_HOME_AT_DUSK,
                LedgerText.Fact.FIRST_CONTAINER, LedgerText.Fact.LOOKED_BEHIND, LedgerText.Fact.RAN,
                LedgerText.Fact.NAMED_PET, LedgerText.Fact.DOOR_LEFT_OPEN}) {
            LedgerText.fact(player, f, LedgerText.Voice.SECOND_PERSON).ifPresent(facts::add);
        }
        // When the door fact is known but the 60% roll missed and no other fact renders, the door
        // whisper is still used; a known door therefore always yields a whisper.
        if (facts.isEmpty()) return doorFact ? Optional.of(DOOR_OPEN_KEY) : Optional.empty();
        Component chosen = facts.get(random.nextInt(facts.size()));
        // a translatable component of ours crosses as its encoded key, rendered client-side
        Optional<String> encoded = encodeKey(chosen);
        if (encoded.isPresent()) return encoded;
        // otherwise the rendered text: trailing period trimmed, first letter lowercased
        String t = chosen.getString().trim();
        if (t.endsWith(".")) t = t.substring(0, t.length() - 1);
        // Locale.ROOT keeps the lowercasing independent of the server's locale; "You slept here."
        // becomes "you slept here".
        if (!t.isEmpty()) t = t.substring(0, 1).toLowerCase(Locale.ROOT) + t.substring(1);
        // The 256-character cap matches the one on encoded keys.
        return (t.isEmpty() || t.length() > 256) ? Optional.empty() : Optional.of(t);
    }

    /** A translatable component of this mod as its key followed by each arg, separated by
     *  {@link #ARG_SEPARATOR}; empty when it is not ours, an arg contains the separator, or the
     *  result is longer than 256 characters. */
    static Optional<String> encodeKey(Component maybe) {
        // Only this mod's keys are encoded; any other translatable falls back to rendered text.
        if (!(maybe.getContents() instanceof TranslatableContents t)
                || !t.getKey().startsWith("miralia.")) {
            return Optional.empty();
        }
        StringBuilder line = new StringBuilder(t.getKey());
        for (Object arg : t.getArgs()) {
            // Component args are flattened to their server-side string, and other args go through
            // String.valueOf.
            String value = arg instanceof Component ac ? ac.getString() : String.valueOf(arg);
            // A separator inside an arg would split it wrongly on the receiving side, so such a
            // line falls back to text.
            if (value.indexOf(ARG_SEPARATOR) >= 0) return Optional.empty();
            line.append(ARG_SEPARATOR).append(value);
        }
        // The length includes the key and the separators; for example, a 40-character key with two
        // 100-character args gives 242, which is kept.
        return line.length() > 256 ? Optional.empty() : Optional.of(line.toString());
    }

    /** A line another player was heard saying, preferring lines from before today. With
     *  {@code pick} a random one from the pool, otherwise the first. Never the player's own lines. */
    static Optional<Ledger.HeardLine> replayLine(ServerPlayer player, Ledger ledger,
                                                 RandomSource random, boolean pick) {
        if (!ServerConfig.multiplayerImpersonateOthers()) return Optional.empty();
        if (ledger.heard().isEmpty()) return Optional.empty();
        long today = DayClock.dayIndex();
        List<Ledger.HeardLine> older = new ArrayList<>();
        List<Ledger.HeardLine> any = new ArrayList<>();
        for (Ledger.HeardLine line : ledger.heard()) {
            // Skips the player's own lines, speakers whose names cannot be shown, and text that
            // ChatLines rejects.
            if (line.speaker().equals(player.getUUID())
                    || !ChatLines.validName(line.speakerName())
                    || !ChatLines.usable(line.text())) continue;
            any.add(line);
            if (line.day() < today) older.add(line);
        }
        // Today's lines are used only when nothing older survived the filter.
        List<Ledger.HeardLine> pool = older.isEmpty() ? any : older;
        if (pool.isEmpty()) return Optional.empty();
        // With pick false the first pooled line is returned, which keeps availability checks
        // deterministic.
        return Optional.of(pick ? pool.get(random.nextInt(pool.size())) : pool.get(0));
    }
}
