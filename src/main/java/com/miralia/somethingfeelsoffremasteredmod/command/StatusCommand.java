/*
 * Builds a debugging report for one player and sends it to the command source as a run of info
 * messages. `register` hangs a `status` subcommand with a player argument off the root, and `show`
 * reads the server's descent save data, the player's ledger and director attachments, and one
 * `EventContext`. It then prints sections in a fixed order: descent, clock and pacing, signature
 * beats, breather, familiarity, archetypes, cooldowns, hearth, dreams, shields, and finale with
 * warning flags. The `beats`, `blend` and `cooldowns` helpers each fold a list into a single
 * component or message line.
 */
package com.miralia.somethingfeelsoffremasteredmod.command;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.miralia.somethingfeelsoffremasteredmod.config.ServerConfig;
import com.miralia.somethingfeelsoffremasteredmod.core.descent.ActivityTracker;
import com.miralia.somethingfeelsoffremasteredmod.core.descent.DayClock;
import com.miralia.somethingfeelsoffremasteredmod.core.descent.DescentManager;
import com.miralia.somethingfeelsoffremasteredmod.core.descent.DescentPhase;
import com.miralia.somethingfeelsoffremasteredmod.core.descent.DescentSavedData;
import com.miralia.somethingfeelsoffremasteredmod.core.director.Archetype;
import com.miralia.somethingfeelsoffremasteredmod.core.director.ArchetypeModel;
import com.miralia.somethingfeelsoffremasteredmod.core.director.DirectorHooks;
import com.miralia.somethingfeelsoffremasteredmod.core.director.EventContext;
import com.miralia.somethingfeelsoffremasteredmod.core.director.EventRegistry;
import com.miralia.somethingfeelsoffremasteredmod.core.director.HorrorEvent;
import com.miralia.somethingfeelsoffremasteredmod.core.director.PlayerDirectorState;
import com.miralia.somethingfeelsoffremasteredmod.core.director.SignatureBeats;
import com.miralia.somethingfeelsoffremasteredmod.core.director.StageManager;
import com.miralia.somethingfeelsoffremasteredmod.core.ledger.Ledger;
import com.miralia.somethingfeelsoffremasteredmod.core.safety.PendingShield;
import com.miralia.somethingfeelsoffremasteredmod.core.safety.ShieldManager;
import com.miralia.somethingfeelsoffremasteredmod.dream.DreamManager;
import com.miralia.somethingfeelsoffremasteredmod.finale.FinaleSavedData;
import com.miralia.somethingfeelsoffremasteredmod.registry.ModAttachments;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.GlobalPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * {@code /sfo status} — the debugging truth for one player. Everything
 * the director is thinking, in plain sight: phase, pacing math, pending beats,
 * every cooldown, the archetype blend, hearth state, active shields,
 * familiarity and stage, and finale state.
 */
public final class StatusCommand {

    /**
     * Upper bound on cooldowns listed; any beyond it are only counted. For example, 11 events
     * cooling down print the 8 longest plus " (+3)".
     */
    private static final int MAX_COOLDOWNS = 8;

    /**
     * Holds only static members, so it is never instantiated.
     */
    private StatusCommand() {}

    public static void register(LiteralArgumentBuilder<CommandSourceStack> root,
                                 CommandBuildContext context) {
        root.then(SfoCommand.withPlayer(SfoCommand.sub("status"),
                (c, p) -> show(c.getSource(), p)));
    }

    /**
     * Builds the context once and shares it with `beats` and `cooldowns`, so every "time since"
     * and "time left" figure uses the same `now`. Returns 1 whichever sections were printed, so
     * the command result says nothing about the player's state.
     */
    static int show(CommandSourceStack src, ServerPlayer p) {
        MinecraftServer server = p.server;
        DescentSavedData data = DescentManager.data(server);
        Ledger ledger = p.getData(ModAttachments.LEDGER);
        PlayerDirectorState director = p.getData(ModAttachments.DIRECTOR);
        EventContext ctx = EventContext.of(p, false);

        SfoCommand.info(src, "status.header", SfoCommand.name(p));

        // --- descent ---
        DescentPhase phase = DescentManager.phase(server);
        // Progress is a fraction scaled by 100 for display as a percentage. An override shorter
        // than 1 hour, including 0, counts as no override, so the config preset is shown.
        SfoCommand.info(src, "status.phase", phase.id(), phaseName(phase),
                SfoCommand.f1(DescentManager.progress(server) * 100.0),
                SfoCommand.f1(DescentManager.totalHours(server)),
                // Without an override the hours are the config's, so is the preset.
                data.lengthOverrideHours() >= 1.0 ? data.presetName() : ServerConfig.descentPreset().name());
        // The pending phase prints as id and name, or "none". The target phase is looked up twice
        // with the same arguments, once for its id and once for its name.
        Optional<DescentPhase> pending = DescentManager.pending(server);
        SfoCommand.info(src, "status.pending",
                pending.map(ph -> SfoCommand.text("status.phase_ref", ph.id(),
                                phaseName(ph)))
                        .orElse(SfoCommand.text("none")),
                SfoCommand.yesNo(DescentManager.isFalseDawn(server)),
                SfoCommand.text("status.phase_ref",
                        DescentManager.targetPhase(server, false).id(),
                        phaseName(DescentManager.targetPhase(server, false))));
        // World-active time is given in hours, and the descent id is printed in hex.
        SfoCommand.info(src, "status.world",
                SfoCommand.hours(DescentManager.worldActiveTicks(server)),
                Long.toHexString(data.descentId()), data.firstLoadGameTime(),
                SfoCommand.yesNo(data.encoreUsed()));

        // --- day clock + director pacing ---
        SfoCommand.info(src, "status.day_clock", DayClock.dayIndex(),
                DayClock.hourOfDay(),
                SfoCommand.text(DayClock.isNight() ? "status.night" : "status.day"),
                SfoCommand.text(DayClock.isSynthetic()
                        ? "status.clock_synthetic" : "status.clock_real"));
        // Shows whether the player counts as active, seconds AFK, and the ledger's total active
        // time in hours.
        SfoCommand.info(src, "status.activity",
                SfoCommand.yesNo(ActivityTracker.isActive(p)),
                ActivityTracker.afkSeconds(p),
                SfoCommand.hours(ledger.activeTicks()));
        // -1 means no event has fired yet
        long sinceEvent = director.lastEventTick() > 0
                ? ctx.now() - director.lastEventTick() : -1L;
        // The paused and halted slots get an empty component when false, so the translation keeps
        // a fixed argument order. A last-event tick of exactly 0 also reads as "never", because
        // only positive ticks count.
        SfoCommand.info(src, "status.director",
                director.state().name(),
                director.paused() ? SfoCommand.text("status.paused") : Component.empty(),
                StageManager.isHalted(p) ? SfoCommand.text("status.halted") : Component.empty(),
                SfoCommand.f1(director.tension()), director.tensionBand(),
                sinceEvent < 0 ? SfoCommand.text("never")
                        : SfoCommand.text("status.ago", SfoCommand.duration(sinceEvent)));
        // Puts the preset scale beside the total descent hours so the pacing multiplier can be
        // read against the length it was derived from.
        SfoCommand.info(src, "status.pacing",
                SfoCommand.f2(StageManager.presetScale(server)),
                SfoCommand.f1(DescentManager.totalHours(server)));

        // --- signature beats ---
        beats(src, ctx, phase);

        // --- breather ---
        if (director.breatheUntil() > ctx.now()) {
            // Printed only while the breather end is still ahead of now. The value is the
            // remaining ticks, e.g. an end at 12000 and now 10800 give 1200 ticks.
            SfoCommand.info(src, "status.breathe",
                    SfoCommand.duration(director.breatheUntil() - ctx.now()));
        }

        // --- familiarity + understudy ---
        SfoCommand.info(src, "status.familiarity",
                SfoCommand.f1(director.familiarity()),
                director.understudyStage().name(),
                SfoCommand.f1(DescentManager.familiarityFloor(phase)));

        // --- archetypes ---
        SfoCommand.info(src, "status.archetypes", blend(ArchetypeModel.blend(p)));

        // --- cooldowns (top N by time remaining) ---
        SfoCommand.info(src, "status.cooldowns", cooldowns(ctx));

        // --- the hearth ---
        Optional<GlobalPos> hearth = DirectorHooks.hearth(p);
        // With no hearth, a single "none" line replaces the whole section.
        if (hearth.isPresent()) {
            // The last slot is filled only when the ledger's home record holds a manual hearth
            // override.
            SfoCommand.info(src, "status.hearth",
                    pos(hearth.get()),
                    SfoCommand.yesNo(DirectorHooks.hearthSafeKind(p)),
                    SfoCommand.yesNo(DirectorHooks.isInHearth(p)),
                    ledger.home().hearthOverride().isPresent()
                            ? SfoCommand.text("status.override") : Component.empty());
        } else {
            SfoCommand.info(src, "status.hearth_none");
        }

        // --- dreams ---
        String whyNoDream = DreamManager.whyNot(p);
        // An empty reason string means a dream may happen. Any other reason is used as the suffix
        // of the translation key, so "miralia.dreams.why." plus the reason must exist in the
        // language files.
        SfoCommand.info(src, "status.dream",
                SfoCommand.f1(DreamManager.chance(p) * 100.0),
                whyNoDream.isEmpty() ? SfoCommand.text("status.dream_possible")
                        : Component.translatable(
                                "miralia.dreams.why." + whyNoDream));

        // --- shields ---
        List<PendingShield> shields = ShieldManager.active(p);
        // The shields line is left out entirely when none are active. Each shield prints as its
        // reason name, "#", and its id.
        if (!shields.isEmpty()) {
            SfoCommand.info(src, "status.shields",
                    shields.stream()
                            .map(s -> s.reason().name() + "#" + s.id())
                            .collect(Collectors.joining(", ")));
        }

        // --- finale + Playbill ---
        Optional<FinaleSavedData.Session> session = FinaleSavedData.get(server).session(p.getUUID());
        // Finale sessions are looked up by the player's UUID in server-wide saved data.
        if (session.isPresent()) {
            FinaleSavedData.Session s = session.get();
            // A session with no current step shows "-".
            SfoCommand.info(src, "status.finale",
                    s.step().map(Enum::name).orElse("-"),
                    SfoCommand.yesNo(s.running()),
                    SfoCommand.yesNo(s.dryRun()),
                    s.strikeMode().name(),
                    SfoCommand.yesNo(s.deletionAllowed()),
                    s.outcome().name(),
                    s.postponedNights());
        } else {
            SfoCommand.info(src, "status.finale_none");
        }
        // When the closing flag exists, its value is shown as hours and its extra field as-is.
        // Otherwise "no" is shown.
        Optional<Ledger.Flag> delivered = ledger.flag("PLAYBILL_CLOSING_DELIVERED");
        SfoCommand.info(src, "status.warning",
                delivered.map(f -> SfoCommand.text("status.delivered_at",
                                SfoCommand.hours(f.value()), f.extra()))
                        .orElse(SfoCommand.text("no")),
                SfoCommand.yesNo(ledger.hasFlag("STRIKE_WARNING_READ")),
                SfoCommand.yesNo(ledger.hasFlag("CONFIRMATION_DONE")));
        // Fixed success count for Brigadier, whatever was shown.
        return 1;
    }

    /**
     * Compares the beats defined for this phase with those the context says are due now. The whole
     * line is skipped when both lists are empty.
     */
    private static void beats(CommandSourceStack src, EventContext ctx,
                               DescentPhase phase) {
        List<SignatureBeats.Beat> own = SignatureBeats.of(phase.id());
        List<SignatureBeats.Due> due = SignatureBeats.due(ctx);
        if (own.isEmpty() && due.isEmpty()) return;
        PlayerDirectorState director = ctx.director();
        // `missing` and `done` split the phase's own beats by the same delivered test, so done
        // plus the missing entries always equals `own.size()`.
        String missing = own.stream().filter(b -> !SignatureBeats.delivered(director, b))
                .map(SignatureBeats.Beat::key).collect(Collectors.joining(", "));
        // Due beats carried over are tagged "(carried)", so they can be told apart from ones due
        // on their own schedule.
        String dueNow = due.stream()
                .map(d -> d.beat().key() + (d.carried() ? " (carried)" : ""))
                .collect(Collectors.joining(", "));
        long done = own.stream().filter(b -> SignatureBeats.delivered(director, b)).count();
        // The last slot stays empty while a guarantee is allowed. Otherwise it shows a note that
        // the next beat is not guaranteed.
        SfoCommand.info(src, "status.beats", phase.id(),
                SfoCommand.f1(SignatureBeats.phaseFraction(ctx.server()) * 100.0),
                done, own.size(),
                missing.isEmpty() ? SfoCommand.text("none") : Component.literal(missing),
                dueNow.isEmpty() ? SfoCommand.text("none") : Component.literal(dueNow),
                SignatureBeats.mayGuarantee(director)
                        ? Component.empty() : SfoCommand.text("status.beats_next_free"));
    }

    /**
     * Looks up the phase's display name by the key "phase." plus the phase id.
     */
    static Component phaseName(DescentPhase phase) {
        return SfoCommand.text("phase." + phase.id());
    }

    /**
     * Formats a global position as block coordinates followed by the dimension's resource
     * location.
     */
    static String pos(GlobalPos pos) {
        return pos.pos().toShortString() + " " + pos.dimension().location();
    }

    /**
     * A neutral blend prints one word instead of weights. Otherwise, weights at or below 0.005 are
     * dropped and the rest are listed largest first. For example, A 0.6, B 0.004 and C 0.396 print
     * A, then C, and omit B.
     */
    private static Component blend(ArchetypeModel.Blend blend) {
        if (blend.isNeutral()) return SfoCommand.text("status.neutral");
        String weights = blend.weights().entrySet().stream()
                .filter(e -> e.getValue() > 0.005F)
                .sorted(Map.Entry.<Archetype, Float>comparingByValue().reversed())
                .map(e -> e.getKey().name() + " " + SfoCommand.f2(e.getValue()))
                .collect(Collectors.joining(", "));
        return Component.literal(weights);
    }

    /**
     * Asks every registered event for its remaining cooldown under this context and keeps only
     * those above zero. It sorts them longest first before applying the `MAX_COOLDOWNS` cap.
     */
    private static Component cooldowns(EventContext ctx) {
        List<Map.Entry<String, Long>> left = new ArrayList<>();
        for (HorrorEvent e : EventRegistry.all()) {
            long ticks = StageManager.cooldownLeftTicks(e, ctx);
            if (ticks > 0) left.add(Map.entry(e.id(), ticks));
        }
        if (left.isEmpty()) return SfoCommand.text("none");
        left.sort(Map.Entry.<String, Long>comparingByValue(Comparator.reverseOrder()));
        String shown = left.stream().limit(MAX_COOLDOWNS)
                .map(e -> e.getKey() + " " + SfoCommand.duration(e.getValue()))
                .collect(Collectors.joining(", "));
        if (left.size() > MAX_COOLDOWNS) {
            shown += " (+" + (left.size() - MAX_COOLDOWNS) + ")";
        }
        return Component.literal(shown);
    }
}
