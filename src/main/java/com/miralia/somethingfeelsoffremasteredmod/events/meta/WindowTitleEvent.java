package com.miralia.somethingfeelsoffremasteredmod.events.meta;

import com.miralia.somethingfeelsoffremasteredmod.core.director.EventContext;
import com.miralia.somethingfeelsoffremasteredmod.core.director.EventFamily;
import com.miralia.somethingfeelsoffremasteredmod.core.director.EventKind;
import com.miralia.somethingfeelsoffremasteredmod.core.director.EventTier;
import com.miralia.somethingfeelsoffremasteredmod.core.director.HorrorEvent;
import com.miralia.somethingfeelsoffremasteredmod.net.MetaArg;
import com.miralia.somethingfeelsoffremasteredmod.net.MetaKind;
import com.miralia.somethingfeelsoffremasteredmod.net.MetaTemplates;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/**
 * {@code window_title}: sends a {@link MetaTemplates.Title} line as a window-title
 * meta moment. Lines are chosen by phase; the LAN line only applies to a player
 * alone in a closed singleplayer world.
 */
public final class WindowTitleEvent extends HorrorEvent {

    public static final String ID = "window_title";

    @Override public String id() { return ID; }
    @Override public EventFamily family() { return EventFamily.META; }
    @Override public EventKind kind() { return EventKind.PERCEIVED; }
    @Override public EventTier tier() { return EventTier.MINOR; }
    @Override public int minPhase() { return 3; }
    @Override public int cooldownSeconds() { return 60 * 60; }
    @Override public float tensionDelta() { return 3f; }

    @Override
    public boolean personal(EventContext ctx) {
        // Personal from the IS_PLAYING line's phase onward.
        return ctx.phaseId() >= MetaTemplates.Title.IS_PLAYING.phase();
    }

    @Override
    public boolean canRun(EventContext ctx) {
        return MetaSender.ready(ctx) && !candidates(ctx).isEmpty();
    }

    @Override
    public boolean run(EventContext ctx) {
        var pool = candidates(ctx);
        if (pool.isEmpty()) {
            return false;
        }
        // Mostly the newest applicable line; one time in three an older one.
        var template = pool.size() == 1 || ctx.random().nextInt(3) != 0
                ? pool.get(pool.size() - 1)
                : pool.get(ctx.random().nextInt(pool.size() - 1));
        return send(ctx, template);
    }

    /** Renders and sends {@code template}; false when an argument is not supported. */
    static boolean send(EventContext ctx, MetaTemplates.Title template) {
        var args = new java.util.ArrayList<MetaArg>();
        for (var type : template.args()) {
            // Any argument other than SELF aborts the send with nothing sent.
            if (type != MetaArg.Type.SELF) return false;
            args.add(MetaArg.self());
        }
        return MetaSender.send(ctx.player(), MetaKind.WINDOW_TITLE, template.id(),
                MetaSender.seed(ctx), MetaSender.seconds(ctx, 20, 90), args);
    }

    /** The lines this player can read right now, in template order. */
    static List<MetaTemplates.Title> candidates(EventContext ctx) {
        var out = new java.util.ArrayList<MetaTemplates.Title>();
        // Forcing raises the phase to at least 4, e.g. phase 2 forced reads lines up to phase 4.
        // It never lowers it.
        int phase = ctx.forced() ? Math.max(ctx.phaseId(), 4) : ctx.phaseId();
        for (var line : MetaTemplates.Title.values()) {
            // Lines with a negative phase are never candidates.
            if (line.phase() < 0 || line.phase() > phase) {
                continue;
            }
            // the LAN line only applies to a solo, closed singleplayer world
            if (line == MetaTemplates.Title.MULTIPLAYER_LAN
                    && !MetaSender.aloneInSingleplayer(ctx.player())) {
                continue;
            }
            // Output keeps enum declaration order, which run() and newest() rely on when they
            // treat the last entry as newest.
            out.add(line);
        }
        return out;
    }

    /** The last of the current candidates, if any. */
    static java.util.Optional<MetaTemplates.Title> newest(EventContext ctx) {
        // This is the same entry that run() prefers.
        var pool = candidates(ctx);
        return pool.isEmpty() ? java.util.Optional.empty()
                : java.util.Optional.of(pool.get(pool.size() - 1));
    }
}
