/*
 * Sends a TAB_DOUBLE meta moment with template id 0, no arguments and a fresh seed from the event
 * RNG, gated only by the shared meta readiness check.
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
 * {@code tab_double}: sends a {@link MetaKind#TAB_DOUBLE} meta moment lasting
 * two to five minutes.
 */
public final class TabDoubleEvent extends HorrorEvent {

    public static final String ID = "tab_double";

    @Override public String id() { return ID; }
    @Override public EventFamily family() { return EventFamily.META; }
    @Override public EventKind kind() { return EventKind.PERCEIVED; }
    @Override public EventTier tier() { return EventTier.MINOR; }
    @Override public int minPhase() { return 3; }
    @Override public int cooldownSeconds() { return 60 * 60; }
    @Override public float tensionDelta() { return 3f; }

    @Override
    public boolean canRun(EventContext ctx) {
        // No extra condition: the fourth-wall config, no active shield and a non-spectating player
        // are enough.
        return MetaSender.ready(ctx);
    }

    @Override
    public boolean run(EventContext ctx) {
        return send(ctx);
    }

    static boolean send(EventContext ctx) {
        // seconds(ctx, 120, 300) picks 120 to 300 whole seconds and multiplies by 20, giving 2400
        // to 6000 ticks; false means the payload could not be built.
        return MetaSender.send(ctx.player(), MetaKind.TAB_DOUBLE, 0, MetaSender.seed(ctx),
                MetaSender.seconds(ctx, 120, 300), List.of());
    }
}
