/*
 * Registers a "ledger" subcommand for inspecting and resetting a player's Ledger attachment.
 * "show" prints a three-line summary when no section is given; otherwise it checks the section
 * against SECTIONS and prints rows built by lines(), capped at MAX_LINES. "clear" swaps in a fresh
 * Ledger and then calls DescentManager.sendLedgerEcho and requestSync. "snapshot" accepts only
 * names listed in SNAPSHOTS before calling HearthSnapshots.captureNow. Each section's rows are
 * plain key/value string pairs built through add(), with positions formatted by pos().
 */
package com.miralia.somethingfeelsoffremasteredmod.command;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.miralia.somethingfeelsoffremasteredmod.core.descent.DescentManager;
import com.miralia.somethingfeelsoffremasteredmod.core.director.EventFamily;
import com.miralia.somethingfeelsoffremasteredmod.core.ledger.Familiarity;
import com.miralia.somethingfeelsoffremasteredmod.core.ledger.HearthSnapshots;
import com.miralia.somethingfeelsoffremasteredmod.core.ledger.Ledger;
import com.miralia.somethingfeelsoffremasteredmod.core.ledger.RoutineModel;
import com.miralia.somethingfeelsoffremasteredmod.registry.ModAttachments;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.core.GlobalPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/**
 * {@code ledger …} — dump any named ledger section readably, wipe the
 * ledger, or capture a hearth snapshot right now.
 */
public final class LedgerCommand {
    /** Readable sections, in the order they are suggested. */
    public static final List<String> SECTIONS = List.of("firsts", "home", "routine", "works",
        "words", "beloved", "endings", "habits", "reactions", "predictions",
        "tallies", "flags");

    /** The captures a command can trigger on purpose. */
    public static final List<String> SNAPSHOTS = List.of(
        "hearth_first", "hearth_25", "hearth_50", "haunt_top");

    /** Rows printed per section before a "+N more" line. */
    private static final int MAX_LINES = 24;

    private LedgerCommand() {}

    /**
     * Both "show" forms without a section pass an empty string, which show() treats as a request
     * for the summary rather than as a section name.
     */
    public static void register(LiteralArgumentBuilder<CommandSourceStack> root, CommandBuildContext ctx) {
        root.then(SfoCommand.sub("ledger")
            .then(Commands.literal("show")
                .executes(c -> show(c, c.getSource().getPlayerOrException(), ""))
                .then(Commands.argument("player", EntityArgument.player())
                    .executes(c -> show(c, EntityArgument.getPlayer(c, "player"), ""))
                    .then(Commands.argument("section", StringArgumentType.word())
                        .suggests((c, b) -> SharedSuggestionProvider.suggest(SECTIONS, b))
                        .executes(c -> show(c, EntityArgument.getPlayer(c, "player"),
                            StringArgumentType.getString(c, "section"))))))
            .then(SfoCommand.withPlayer(Commands.literal("clear"),
                (c, p) -> {
                    // The whole attachment is replaced rather than edited field by field, so every
                    // section, including the home override, starts empty. The echo and sync calls
                    // come after the swap, so they work from the new ledger.
                    p.setData(ModAttachments.LEDGER, new Ledger());
                    DescentManager.sendLedgerEcho(p, true);
                    DescentManager.requestSync(p);
                    return SfoCommand.ok(c.getSource(), "ledger.cleared", SfoCommand.name(p));
                }))
            .then(Commands.literal("snapshot")
                .then(SfoCommand.withPlayer(
                    Commands.argument("kind", StringArgumentType.word())
                        .suggests((c, b) -> SharedSuggestionProvider.suggest(SNAPSHOTS, b)),
                    (c, p) -> {
                        // The word argument accepts any token, and suggestions are only hints. The
                        // SNAPSHOTS check is what actually rejects names such as "hearth_75"
                        // before captureNow runs.
                        String kind = StringArgumentType.getString(c, "kind");
                        if (!SNAPSHOTS.contains(kind))
                            return SfoCommand.fail(c.getSource(),
                                "ledger.unknown_snapshot", kind);
                        // A false return from captureNow is reported as a failure naming both the
                        // kind and the player.
                        if (!HearthSnapshots.captureNow(p, kind))
                            return SfoCommand.fail(c.getSource(),
                                "ledger.snapshot_failed", kind, SfoCommand.name(p));
                        return SfoCommand.ok(c.getSource(), "ledger.snapshot", kind,
                            SfoCommand.name(p));
                    }))));
    }

    /**
     * Returns 1 after printing, or the result of SfoCommand.fail for an unknown section.
     */
    private static int show(CommandContext<CommandSourceStack> c,
                            ServerPlayer player, String section) {
        CommandSourceStack src = c.getSource();
        Ledger ledger = player.getData(ModAttachments.LEDGER);
        if (section.isEmpty()) {
            // The richness parts printed on the next lines come from this one Familiarity.richness
            // result. The summary's familiarity figure is read separately, from the DIRECTOR
            // attachment rather than the ledger.
            Familiarity.Richness r = Familiarity.richness(ledger);
            SfoCommand.info(src, "ledger.summary", SfoCommand.name(player),
                SfoCommand.hours(ledger.activeTicks()), SfoCommand.f1(r.total()),
                SfoCommand.f2(RoutineModel.regularity(ledger)),
                SfoCommand.f1(player.getData(ModAttachments.DIRECTOR).familiarity()));
            SfoCommand.info(src, "ledger.richness",
                SfoCommand.f1(r.time()), SfoCommand.f1(r.hearth()), SfoCommand.f1(r.pets()),
                SfoCommand.f1(r.signs()), SfoCommand.f1(r.chat()), SfoCommand.f1(r.deaths()),
                SfoCommand.f1(r.palette()), SfoCommand.f1(r.tracks()), SfoCommand.f1(r.marks()),
                SfoCommand.f1(r.predictions()));
            SfoCommand.info(src, "ledger.counts",
                ledger.beds().size(), ledger.haunts().size(), ledger.marks().size(),
                ledger.tracks().size(), ledger.turns().size(), ledger.signs().size(),
                ledger.chat().size(), ledger.beloved().size(), ledger.endings().size(),
                ledger.predictions().size());
            return 1;
        }
        // Because of this check, the empty default branch in lines() is never reached from show().
        if (!SECTIONS.contains(section))
            return SfoCommand.fail(src, "ledger.unknown_section", section);
        List<String[]> lines = lines(player, ledger, section);
        // The header reports the full row count, including rows the cap below leaves unprinted.
        SfoCommand.info(src, "ledger.section", section, SfoCommand.name(player),
            lines.size());
        // With 30 rows, Math.min caps printing at 24, and the check after the loop adds "+6 more";
        // with 24 or fewer rows every one prints and no extra line is sent.
        for (int i = 0; i < Math.min(MAX_LINES, lines.size()); i++) {
            String[] line = lines.get(i);
            // sendSuccess takes a Supplier, so each lambda captures its own loop-local line array.
            // The false argument keeps the message from being broadcast to other operators.
            src.sendSuccess(() -> Component.translatable(
                "miralia.command.ledger.line",
                line[0], line[1]), false);
        }
        if (lines.size() > MAX_LINES)
            SfoCommand.info(src, "ledger.more", lines.size() - MAX_LINES);
        return 1;
    }

    // ── readable sections ───────────────────────────────────────────────────

    private static List<String[]> lines(ServerPlayer player, Ledger ledger, String section) {
        List<String[]> out = new ArrayList<>();
        switch (section) {
            case "firsts" -> {
                Ledger.Firsts f = ledger.firsts();
                // Each firsts entry is skipped when its Optional is empty, so a new ledger yields
                // no rows for this section.
                f.spawnBiome().ifPresent(v -> add(out, "spawnBiome", v));
                f.firstPlaced().ifPresent(v -> add(out, "firstPlaced",
                    v.block() + " at " + pos(v.pos()) + ", day " + v.day()));
                f.firstBroken().ifPresent(v -> add(out, "firstBroken",
                    v.block() + " at " + pos(v.pos()) + ", day " + v.day()));
                f.firstName().ifPresent(v -> add(out, "firstName",
                    v.name() + " (" + v.entityType() + "), day " + v.day()));
                f.firstSign().ifPresent(v -> add(out, "firstSign", String.join(" / ", v.lines())));
                f.firstBed().ifPresent(v -> add(out, "firstBed", pos(v.pos()) + ", day " + v.day()));
                f.firstDeath().ifPresent(v -> add(out, "firstDeath", v.messageKey() + " at " + pos(v.pos())));
                f.firstNightSurvived().ifPresent(v -> add(out, "firstNightSurvived", "day " + v));
            }
            case "home" -> {
                // The override is read through ledger.hearthOverride(), while the front door comes
                // from ledger.home().
                ledger.hearthOverride().ifPresent(v -> add(out, "hearthOverride", pos(v)));
                ledger.home().frontDoor().ifPresent(v -> add(out, "frontDoor", pos(v)));
                ledger.beds().forEach(b -> add(out, "bed",
                    pos(b.pos()) + " sleeps " + b.sleeps() + " days " + b.firstDay() + "-" + b.lastDay()));
                ledger.hearthDoor().forEach(d -> add(out, "door",
                    pos(d.pos()) + " opens " + d.opens()));
                ledger.recentSleeps().forEach(s -> add(out, "sleep",
                    pos(s.pos()) + " day " + s.day() + " hour " + s.hour()));
            }
            case "routine" -> {
                ledger.routine().topHaunt().ifPresent(h -> add(out, "topHaunt",
                    h.dimension().location() + " region " + h.region() + " samples " + h.total()));
                // Only the top 8 marks are listed. Night and turn cells are reported as counts
                // alone, not listed.
                ledger.routine().topMarks(8).forEach(m -> add(out, "mark",
                    pos(m.pos()) + " " + m.seconds() + " s"));
                ledger.tracks().forEach(t -> add(out, "track",
                    "day " + t.startDay() + " hour " + t.startHour()
                        + ", " + t.points().size() + " points, holding " + t.heldItem()));
                add(out, "nightCells", String.valueOf(ledger.nightCells().size()));
                add(out, "turnCells", String.valueOf(ledger.turns().size()));
            }
            case "works" -> {
                // Each of the top 10 palette entries shows its count from ledger.palette(), for
                // example "<block> x42".
                ledger.works().topPalette(10).forEach(b -> add(out, "palette",
                    b + " x" + ledger.palette().get(b)));
                add(out, "placedTypes", String.valueOf(ledger.placedTypes().size()));
                ledger.signs().forEach(s -> add(out, "sign",
                    pos(s.pos()) + ": " + String.join(" / ", s.lines())));
                ledger.books().forEach(b -> add(out, "book", b.title() + ": " + b.excerpt()));
                ledger.anvilNames().forEach(a -> add(out, "anvilName",
                    a.name() + " (" + a.item() + ")"));
                ledger.oreLog().forEach(o -> add(out, "ore", o.ore() + " at " + pos(o.pos())));
                // Each dimension in the dug log gets one row holding only its ring's size, keyed
                // by the dimension's full location.
                ledger.works().dugLog().forEach((dim, ring) -> add(out, "dug",
                    dim.location() + ": " + ring.size()));
            }
            case "words" -> {
                // The top 24 words collapse into a single comma-separated row rather than one row
                // each.
                add(out, "vocabulary", String.join(", ", ledger.words().topWords(24)));
                ledger.chat().forEach(l -> add(out, "chat", "day " + l.day() + ": " + l.text()));
                ledger.heard().forEach(l -> add(out, "heard", l.speakerName() + ": " + l.text()));
            }
            // The row key is the creature's own name, not a fixed label.
            case "beloved" -> ledger.beloved().forEach(p -> add(out, p.name(),
                p.type() + (p.alive() ? ", alive" : ", died day " + p.deathDay())));
            case "endings" -> ledger.endings().forEach(e -> add(out, "death",
                e.messageKey() + " (" + e.cause() + ") at " + pos(e.pos())
                    + ", day " + e.day() + ", track " + e.track().size()));
            case "habits" -> {
                Ledger.Habits h = ledger.habits();
                h.favoriteTool().ifPresent(t -> add(out, "favoriteTool", t.toString()));
                h.mostOpenedContainer().ifPresent(k -> add(out, "mostOpenedContainer",
                    pos(k.pos()) + " x" + k.opens()));
                h.usualFirstContainer().ifPresent(k -> add(out, "usualFirstContainer",
                    pos(k.pos()) + " x" + k.opens()));
                add(out, "sleep", "nights " + h.nightsSlept()
                    + ", usual hour " + h.usualSleepHour()
                    + ", skipped streak " + h.nightsSkippedStreak());
                add(out, "homecoming", "usual hour " + h.usualHomecomingHour()
                    + " " + Arrays.toString(h.homecomingHours()));
                add(out, "lookBehind", String.valueOf(h.lookBehindCount()));
                add(out, "doorsLeftOpen", String.valueOf(h.doorsLeftOpen()));
                add(out, "torchesPlaced", String.valueOf(h.torchesPlaced()));
                add(out, "escapes", "sprint/pillar/home/logoff " + Arrays.toString(h.escapeStyles()));
                add(out, "miningInterval", SfoCommand.f1(h.miningIntervalEma()) + " ticks");
                add(out, "passageEscapes", "break/look/survive " + Arrays.toString(h.passageEscapes()));
                add(out, "harvestSpots", String.valueOf(h.harvestSpots().size()));
                add(out, "kills", h.kills() + " (" + h.hostileKills() + " hostile)");
                add(out, "deaths", h.deaths() + " " + h.deathCauses());
                add(out, "eatsAt", SfoCommand.f1(h.eatFoodLevelEma()));
                add(out, "jumpCells", String.valueOf(h.jumpCells().size()));
            }
            case "reactions" -> {
                // Each EventFamily gets one row listing every Reaction as a lowercase "name count"
                // pair, each followed by two spaces. trim() then strips the trailing spaces, so
                // the row ends on the last count.
                for (EventFamily f : EventFamily.values()) {
                    StringBuilder b = new StringBuilder();
                    for (Ledger.Reaction r : Ledger.Reaction.values()) {
                        b.append(r.name().toLowerCase(Locale.ROOT)).append(' ')
                            .append(ledger.reactions().count(f, r)).append("  ");
                    }
                    add(out, f.name().toLowerCase(Locale.ROOT), b.toString().trim());
                }
                // The "(line pending)" suffix is added only while the stored scare says its line
                // is still pending.
                ledger.reactions().lastScareLogoff().ifPresent(s -> add(out, "lastScareLogoff",
                    s.eventId() + " day " + s.day()
                        + (s.linePending() ? " (line pending)" : "")));
            }
            // The prediction text is treated as a translation key with the place as its argument
            // and flattened to a plain string on the server. The day forms the row key.
            case "predictions" -> ledger.predictions().forEach(p -> add(out, "day " + p.day(),
                Component.translatable(p.text(), p.place()).getString()
                    + (p.fulfilled() ? " (as written)" : "")));
            case "tallies" -> {
                for (var e : ledger.tallies().entrySet())
                    add(out, e.getKey(), String.valueOf(e.getValue()));
            }
            case "flags" -> {
                for (var e : ledger.flags().entrySet()) {
                    Ledger.Flag fl = e.getValue();
                    // For flags only the text's length is shown, never its contents, and it is
                    // omitted entirely when the text is empty.
                    add(out, e.getKey(), fl.value() + " / " + fl.extra()
                        + (fl.text().isEmpty() ? "" : " (text " + fl.text().length() + " chars)"));
                }
            }
            default -> { }
        }
        return out;
    }

    /**
     * String.valueOf turns a null value into the string "null" instead of throwing.
     */
    private static void add(List<String[]> out, String key, Object value) {
        out.add(new String[]{key, String.valueOf(value)});
    }

    private static String pos(GlobalPos p) {
        // Only the path of the dimension id is kept, so a pos in the overworld at (10, 64, -4)
        // prints as "overworld 10, 64, -4" with no namespace.
        return p.dimension().location().getPath() + " " + p.pos().toShortString();
    }
}
