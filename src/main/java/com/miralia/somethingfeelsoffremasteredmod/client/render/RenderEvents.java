/*
 * Runs the client's render caches from NeoForge events. Each frame refreshes the ghost lights and
 * works the skin queue. Each client tick records the viewer trail and sometimes prewarms the
 * viewer's skin. Logging out clears every cache.
 */
package com.miralia.somethingfeelsoffremasteredmod.client.render;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderFrameEvent;

/**
 * Per-frame and per-tick housekeeping for the client's render-time caches.
 */
@EventBusSubscriber(modid = "miralia", value = Dist.CLIENT)
public final class RenderEvents {

    /** Client ticks between prewarms of the viewer's own skin. */
    private static final int PREWARM_INTERVAL = 100;

    private static int ticks;

    private RenderEvents() {
    }

    @SubscribeEvent
    public static void onFrameStart(RenderFrameEvent.Pre event) {
        GhostLightRenderer.onFrame();
        UnderstudySkinCache.processQueue();
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        ViewerTrail.record();
        // Fires on ticks 1, 101, 201 and so on, so the first prewarm comes on the first tick.
        if (++ticks % PREWARM_INTERVAL == 1) {
            UnderstudySkinCache.prewarmViewer();
        }
    }

    /**
     * Release everything tied to the world we are leaving.
     */
    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        UnderstudySkinCache.clear();
        GhostLightRenderer.clear();
        EffigyTextures.clear();
        ViewerTrail.clear();
        // Resetting the counter makes the next world prewarm on its first tick.
        ticks = 0;
    }
}
