package com.miralia.somethingfeelsoffremasteredmod.events.meta;

import com.miralia.somethingfeelsoffremasteredmod.core.descent.DayClock;
import com.miralia.somethingfeelsoffremasteredmod.core.descent.DescentManager;
import com.miralia.somethingfeelsoffremasteredmod.core.director.EventContext;
import com.miralia.somethingfeelsoffremasteredmod.core.director.EventFamily;
import com.miralia.somethingfeelsoffremasteredmod.core.director.EventKind;
import com.miralia.somethingfeelsoffremasteredmod.core.director.EventTier;
import com.miralia.somethingfeelsoffremasteredmod.core.director.HorrorEvent;
import com.miralia.somethingfeelsoffremasteredmod.core.ledger.Ledger;
import com.miralia.somethingfeelsoffremasteredmod.core.ledger.Predictions;
import com.miralia.somethingfeelsoffremasteredmod.net.MetaArg;
import com.miralia.somethingfeelsoffremasteredmod.net.MetaKind;
import com.miralia.somethingfeelsoffremasteredmod.net.MetaTemplates;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.server.level.ServerPlayer;

/**
 * A page appears on your clipboard. It is always one of the clipboard templates.
 *
 * <p>Personal lines carry facts taken from the ledger: a fulfilled dusk prediction's
 * place, a living pet's name, how often you looked behind you.
 */
public final class ClipboardNoteEvent extends HorrorEvent {
    public static final String ID = "clipboard_note";

    /** Most clipboard lines sent in one descent. */
    public static final int MAX_PER_DESCENT = 6;

    /** A resolved line ready to send: the template and the args it needs. */
    record Line(MetaTemplates.Clipboard template, List<MetaArg> args, boolean personal) {}

    @Override public String id() { return ID; }
    @Override public EventFamily family() { return EventFamily.META; }
    @Override public EventKind kind() { return EventKind.PERCEIVED; }
    @Override public EventTier tier() { return EventTier.MINOR; }
    @Override public int minPhase() { return 4; }
    @Override public int cooldownSeconds() { return 3600; }
    @Override public float tensionDelta() { return 4; }

    @Override public boolean personal(EventContext ctx) {
        // This rebuilds the full line list on every call.
        return lines(ctx).stream().anyMatch(Line::personal);
    }

    @Override
    public boolean canRun(EventContext ctx) {
        long descent = DescentManager.descentId(ctx.server());
        // At most MAX_PER_DESCENT (6) lines are sent in one descent, whatever the rotation does.
        return MetaSender.ready(ctx)
                && MetaRecords.clipboardSent(ctx.player(), descent) < MAX_PER_DESCENT
                && !lines(ctx).isEmpty();
    }

    @Override
    public boolean run(EventContext ctx) {
        return pick(ctx).map(line -> send(ctx, line)).orElse(false);
    }

    /**
     * The line this descent speaks next, weighted toward the newest phase and toward
     * personal lines, and only a line not yet said in the current rotation. When every
     * available line has been spoken, the rotation resets.
     */
    static Optional<Line> pick(EventContext ctx) {
        List<Line> all = lines(ctx);
        if (all.isEmpty()) return Optional.empty();

        ServerPlayer player = ctx.player();
        long descent = DescentManager.descentId(ctx.server());
        List<Line> deck = new ArrayList<>(all);
        // Lines already used in this descent's rotation are dropped.
        deck.removeIf(l -> MetaRecords.clipboardUsed(player, descent, l.template().id()));
        if (deck.isEmpty()) {        // a full rotation spoken: begin again
            MetaRecords.resetClipboardRotation(player, descent);
            // deck becomes all, which is non-empty, so total below is always at least 1.
            deck = all;
        }

        // Lines from the newest phase weigh more; personal lines more again. The floor
        // of 1 keeps every line reachable.
        int newest = deck.stream().mapToInt(l -> l.template().phase()).max().orElse(0);
        int total = 0;
        int[] w = new int[deck.size()];
        for (int i = 0; i < deck.size(); i++) {
            Line l = deck.get(i);
            // Weights: a personal line from the newest phase gets 6, a plain one 3. A personal
            // line from an older phase gets 4, a plain one 1.
            w[i] = 1 + (l.template().phase() == newest ? 2 : 0) + (l.personal() ? 3 : 0);
            total += w[i];
        }
        int pick = ctx.random().nextInt(total);
        for (int i = 0; i < deck.size(); i++) {
            // With w = {1, 6, 3} and total 10: pick 0 gives the first line, 1..6 the second and
            // 7..9 the third.
            if ((pick -= w[i]) < 0) return Optional.of(deck.get(i));
        }
        // pick is below the sum of the weights, so the loop always returns before reaching here.
        return Optional.of(deck.get(deck.size() - 1));
    }

    /** Send one line; if it went out, record it for this descent and count it. */
    static boolean send(EventContext ctx, Line line) {
        ServerPlayer player = ctx.player();
        boolean sent = MetaSender.send(player, MetaKind.CLIPBOARD, line.template().id(),
                MetaSender.seed(ctx), 0, line.args());
        if (sent) {
            // The line is recorded only after a successful send, so a failed send neither uses it
            // up nor counts it.
            MetaRecords.recordClipboard(player, DescentManager.descentId(ctx.server()),
                    line.template().id());
            ctx.director().countClipboard();
        }
        return sent;
    }

    /** Every clipboard line this player can currently be given, personal ones included. */
    static List<Line> lines(EventContext ctx) {
        List<Line> out = new ArrayList<>();
        ServerPlayer player = ctx.player();
        Ledger ledger = ctx.ledger();
        // A forced run sees every line up to at least phase 7.
        int phase = ctx.forced() ? Math.max(ctx.phaseId(), 7) : ctx.phaseId();

        for (MetaTemplates.Clipboard t : MetaTemplates.Clipboard.values()) {
            // Templates above the effective phase are never offered.
            if (t.phase() > phase) continue;
            switch (t) {
                case DOOR_OPEN -> {
                    if (MetaRecords.doorLeftOpenToday(player)) {
                        out.add(new Line(t, List.of(), true));
                    }
                }
                case STILL_PLAYING -> {
                    // Always available, and not personal.
                    out.add(new Line(t, List.of(MetaArg.self()), false));
                }
                case FEED_PET -> petName(ledger).ifPresent(n ->
                        out.add(new Line(t, List.of(n), true)));
                case THEY_GO_AT_DUSK -> duskPlace(ledger).ifPresent(p ->
                        out.add(new Line(t, List.of(p), true)));
                case LOOKED_BEHIND -> {
                    int n = ledger.tally("looked_behind");
                    if (n > 0) out.add(new Line(t, List.of(MetaArg.count(n)), true));
                }
                case WOKE_UP -> // the day after today
                        out.add(new Line(t, List.of(MetaArg.day(DayClock.dayIndex() + 1)), false));
                case YOU_LEFT -> {
                    if (MetaRecords.fakeCrashHappened(player)) {
                        out.add(new Line(t, List.of(), true));
                    }
                }
                case THE_GOOD_PART -> {
                    if (ledger.reactions().lastScareLogoff().isPresent()) {
                        out.add(new Line(t, List.of(), true));
                    }
                }
                // Other templates are offered only if they take no arguments.
                default -> {      // only argument-free lines
                    if (t.args().isEmpty()) out.add(new Line(t, List.of(), false));
                }
            }
        }
        // Drop any line whose args don't match its template.
        out.removeIf(l -> !MetaTemplates.argsMatch(MetaKind.CLIPBOARD, l.template().id(), l.args()));
        return out;
    }

    /** The most recently logged living pet's name, if it can go on a page. */
    private static Optional<MetaArg> petName(Ledger ledger) {
        List<Ledger.Pet> pets = ledger.livingPets();
        // Scans from the end. A name MetaArg.name rejects is skipped and the search goes on to
        // earlier pets.
        for (int i = pets.size() - 1; i >= 0; i--) {
            Optional<MetaArg> n = MetaArg.name(pets.get(i).name());
            if (n.isPresent()) return n;
        }
        return Optional.empty();
    }

    /** The most recent *fulfilled* dusk prediction's place. */
    private static Optional<MetaArg> duskPlace(Ledger ledger) {
        List<Ledger.Prediction> preds = ledger.predictions();
        // Scans from the end. Only fulfilled dusk predictions whose place MetaArg.name accepts
        // qualify.
        for (int i = preds.size() - 1; i >= 0; i--) {
            Ledger.Prediction p = preds.get(i);
            if (p.fulfilled() && Predictions.isDusk(p)) {
                Optional<MetaArg> n = MetaArg.name(p.place());
                if (n.isPresent()) return n;
            }
        }
        return Optional.empty();
    }

}
