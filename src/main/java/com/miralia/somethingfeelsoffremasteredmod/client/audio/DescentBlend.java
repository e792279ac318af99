package com.miralia.somethingfeelsoffremasteredmod.client.audio;

import com.miralia.somethingfeelsoffremasteredmod.client.ClientState;
import com.miralia.somethingfeelsoffremasteredmod.core.descent.DescentPhase;
import com.miralia.somethingfeelsoffremasteredmod.net.DescentSyncPayload;

import java.util.function.ToDoubleFunction;

import net.minecraft.client.Minecraft;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;

/**
 * Turns the server's phase snapshots into the mixer's one input: <b>0..1 progress</b> since the last
 * change, eased with a smoothstep over 24000 ticks.
 */
@EventBusSubscriber(modid = "miralia", value = Dist.CLIENT)
public final class DescentBlend {
    private DescentBlend() {}


    /** One in-game day. */
    static final long LERP_TICKS = 24_000L;

    private static DescentPhase from = DescentPhase.HOUSE_LIGHTS;
    private static DescentPhase to = DescentPhase.HOUSE_LIGHTS;
    /**
     * sinceChange equal to LERP_TICKS means no fade is in progress, so progress() reports 1.
     */
    private static long sinceChange = LERP_TICKS;

    /** False until the first sync arrives, so a fresh join does not fade in from HOUSE_LIGHTS. */
    private static boolean seen;

    private static boolean falseDawnPending;

    static void onSync(DescentSyncPayload payload) {
        DescentPhase next = DescentPhase.byId(payload.phase());
        boolean falseDawn = payload.has(DescentSyncPayload.FLAG_FALSE_DAWN);

        // The first sync snaps straight to its phase, with no fade.
        if (!seen) {
            from = next;
            to = next;
            sinceChange = LERP_TICKS;
            seen = true;
            falseDawnPending = false;
        } else if (next != to) {
            // A change into the false dawn snaps instead of fading, and so does the next change after it.
            boolean snap = falseDawnPending || falseDawn;
            from = snap ? next : to;
            to = next;
            sinceChange = snap ? LERP_TICKS : 0L;
            falseDawnPending = false;
        }
        // This flag is set after the change is handled, so it affects the next change rather than
        // this one. Repeated syncs of the same phase leave it pending.
        if (falseDawn) {
            falseDawnPending = true;
        }
    }

    /** Advance only on ticks we actually simulate - a paused world changes nothing. */
    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        // Counting stops at LERP_TICKS, and also while paused or with no level.
        if (!seen || sinceChange >= LERP_TICKS || mc.level == null || mc.isPaused()) {
            return;
        }
        sinceChange++;
    }

    /** Linear 0..1 across one day; the easing is applied in {@link #blend}. */
    public static float progress() {
        if (from == to || sinceChange >= LERP_TICKS) {
            return 1.0F;
        }
        // 6000 ticks after a change gives 0.25.
        return Math.max(0.0F, sinceChange / (float) LERP_TICKS);
    }

    /** Per-phase value blended from the previous phase to the current one with a smoothstep. */
    public static float blend(ToDoubleFunction<DescentPhase> perPhase) {
        float target = (float) perPhase.applyAsDouble(to);
        float t = progress();
        if (t >= 1.0F) {
            return target;
        }
        float start = (float) perPhase.applyAsDouble(from);
        // At t = 0.25 the eased value is 0.15625. Wind going from 0.16 to 0.20 would then sit at
        // 0.16 + 0.04 × 0.15625 ≈ 0.166.
        float eased = t * t * (3.0F - 2.0F * t);
        return start + (target - start) * eased;
    }

    public static DescentPhase phase() {
        // This is the destination phase, even while the fade toward it is still under way.
        return to;
    }

    /** Whether a descent sync has arrived and the client state is synced too. */
    public static boolean synced() {
        return seen && ClientState.synced();
    }

    // ==================== Session lifecycle ====================

    private static void reset() {
        seen = false;
        falseDawnPending = false;
        from = DescentPhase.HOUSE_LIGHTS;
        to = DescentPhase.HOUSE_LIGHTS;
        sinceChange = LERP_TICKS;
    }

    @SubscribeEvent
    public static void onLoggingIn(ClientPlayerNetworkEvent.LoggingIn event) {
        // Resetting on both login and logout means every new session waits for its own first sync.
        reset();
    }

    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        reset();
    }
}
