/*
 * Sends the debug plus-one effect to the player's client as a minor perceived meta event,
 * available from phase 3. It may run whenever MetaSender reports the player ready, and succeeds
 * exactly when send's packet goes out.
 */
package com.miralia.somethingfeelsoffremasteredmod.events.meta;

import com.miralia.somethingfeelsoffremasteredmod.core.director.EventContext;
import com.miralia.somethingfeelsoffremasteredmod.core.director.EventFamily;
import com.miralia.somethingfeelsoffremasteredmod.core.director.EventKind;
import com.miralia.somethingfeelsoffremasteredmod.core.director.EventTier;
import com.miralia.somethingfeelsoffremasteredmod.core.director.HorrorEvent;
import com.miralia.somethingfeelsoffremasteredmod.net.MetaKind;

import java.util.List;

/**
 * Sends the debug plus-one effect to the player's client for a while.
 */
public final class DebugPlusOneEvent extends HorrorEvent {
    public static final String ID = "debug_plus_one";

    /** How long the plus-one stays on screen, in ticks. */
    public static final int DURATION_TICKS = 20 * 60 * 10;

    @Override public String id() { return ID; }
    @Override public EventFamily family() { return EventFamily.META; }
    @Override public EventKind kind() { return EventKind.PERCEIVED; }
    @Override public EventTier tier() { return EventTier.MINOR; }
    @Override public int minPhase() { return 3; }
    /**
     * 3600 seconds, so the event can repeat at most once an hour.
     */
    @Override public int cooldownSeconds() { return 3600; }
    @Override public float tensionDelta() { return 1.0f; }

    @Override
    public boolean canRun(EventContext ctx) {
        return MetaSender.ready(ctx);
    }

    @Override
    public boolean run(EventContext ctx) {
        return send(ctx);
    }

    /** The packet itself. */
    static boolean send(EventContext ctx) {
        // A 0 sits where clipboard lines pass their template id, and no arguments follow.
        // DURATION_TICKS is 20 × 60 × 10 = 12000 ticks, which is ten minutes at twenty ticks per
        // second.
        return MetaSender.send(ctx.player(), MetaKind.DEBUG_PLUS_ONE, 0,
                MetaSender.seed(ctx), DURATION_TICKS, List.of());
    }
}
