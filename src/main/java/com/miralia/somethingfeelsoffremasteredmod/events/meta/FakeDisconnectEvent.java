/*
 * Shows a fake disconnect screen as a major meta event. canRun requires MetaSender.ready and the
 * context's safe state, and run hands off to the static send. send asks MetaSender for a shielded
 * FAKE_DISCONNECT message seeded from the context.
 */
package com.miralia.somethingfeelsoffremasteredmod.events.meta;

import com.miralia.somethingfeelsoffremasteredmod.core.director.EventContext;
import com.miralia.somethingfeelsoffremasteredmod.core.director.EventFamily;
import com.miralia.somethingfeelsoffremasteredmod.core.director.EventKind;
import com.miralia.somethingfeelsoffremasteredmod.core.director.EventTier;
import com.miralia.somethingfeelsoffremasteredmod.core.director.HorrorEvent;
import com.miralia.somethingfeelsoffremasteredmod.core.safety.ShieldReason;
import com.miralia.somethingfeelsoffremasteredmod.net.MetaKind;

/**
 * The disconnect faker. Sends a shielded fake disconnect screen; the real
 * connection is never touched. Personal only when the player is alone in
 * singleplayer.
 */
public final class FakeDisconnectEvent extends HorrorEvent {

    public static final String ID = "fake_disconnect";
    /**
     * At 20 ticks per second this is 60 seconds. send passes it as both tick arguments to
     * sendShielded.
     */
    public static final int SCREEN_TICKS = 1200; // 60s

    @Override public String id() { return ID; }
    @Override public EventFamily family() { return EventFamily.META; }
    @Override public EventKind kind() { return EventKind.PERCEIVED; }
    @Override public EventTier tier() { return EventTier.MAJOR; }
    @Override public int minPhase() { return 4; }
    @Override public int cooldownSeconds() { return 7200; }
    @Override public int durationSeconds() { return 10; }
    @Override public float tensionDelta() { return 12f; }

    @Override public boolean personal(EventContext ctx) {
        return MetaSender.aloneInSingleplayer(ctx.player());
    }

    @Override public boolean canRun(EventContext ctx) {
        return MetaSender.ready(ctx) && ctx.safeState();
    }

    @Override public boolean run(EventContext ctx) {
        return send(ctx);
    }

    /**
     * Static, so the screen can be sent without an event instance. sendShielded returns a shield
     * id, and 0 means nothing went out, so that case maps to false.
     */
    static boolean send(EventContext ctx) {
        return MetaSender.sendShielded(ctx.player(), MetaKind.FAKE_DISCONNECT,
                ShieldReason.FAKE_DISCONNECT, MetaSender.seed(ctx),
                SCREEN_TICKS, SCREEN_TICKS) != 0;
    }
}
