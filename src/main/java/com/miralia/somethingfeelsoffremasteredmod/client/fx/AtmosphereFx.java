package com.miralia.somethingfeelsoffremasteredmod.client.fx;

import com.miralia.somethingfeelsoffremasteredmod.client.ClientPayloadHandlers;
import com.miralia.somethingfeelsoffremasteredmod.core.perceive.CueType;
import com.miralia.somethingfeelsoffremasteredmod.net.DescentSyncPayload;
import com.miralia.somethingfeelsoffremasteredmod.registry.ModDimensions;

import net.minecraft.client.Minecraft;
import net.minecraft.world.level.dimension.BuiltinDimensionTypes;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterDimensionSpecialEffectsEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;

/**
 * Client wiring for the whole atmosphere layer.
 * <p>
 * Owns the shared client tick clock, each effect's tick, the dimension
 * effects, the GUI overlay layers, and the {@link DescentSyncPayload}
 * listener that fans the descent state out to the renderers. Registered to the
 * client bus via the {@code Dist.CLIENT} annotation; the mod-bus subscriber
 * below keeps the payload/cue listener wiring at client setup.
 */
@EventBusSubscriber(modid = "miralia", value = Dist.CLIENT)
public final class AtmosphereFx {

    private AtmosphereFx() {
    }

    /** Client ticks since the last login or logout — the shared animation clock. */
    private static long ticks;

    /** The current client-tick count (advances with the game, not the wall clock). */
    public static long ticks() {
        return ticks;
    }

    /**
     * The interpolated current tick — the clock an effect reads while
     * animating so it eases between ticks instead of jumping.
     */
    public static double now() {
        Minecraft mc = Minecraft.getInstance();
        // Adds the fraction of the current tick that has elapsed, so 100 whole ticks with 0.4 of a
        // tick gone reads 100.4.
        return ticks + mc.getTimer().getGameTimeDeltaPartialTick(false);
    }

    /** Whether the local player is currently in the Wings dimension. */
    public static boolean inWings() {
        Minecraft mc = Minecraft.getInstance();
        return mc.level != null && ModDimensions.isWings(mc.level);
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        // With no level or player, neither the clock nor any effect ticks.
        if (mc.level == null || mc.player == null) {
            return;
        }
        // While paused the clock holds, but the effects below still tick so their own fades and
        // timers keep running.
        if (!mc.isPaused()) {
            ticks++;
        }
        ColorGrading.tick(mc);
        CameraEffects.tick(mc);
        HeldBreathMute.tick(mc);
        DreamTransitionLayer.tick(mc);
        VignetteLayer.tick(mc);
    }

    @SubscribeEvent
    public static void onLoggingIn(ClientPlayerNetworkEvent.LoggingIn event) {
        resetAll();
    }

    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        resetAll();
    }

    /**
     * Restore every effect's idle state. Runs on login AND logout so a
     * disconnect can't leave an effect stuck mid-ramp. Leaves the clock at zero.
     */
    private static void resetAll() {
        // Zeroing the clock is safe only because the same reset ends the dolly, whose start time
        // is measured on this clock.
        ticks = 0L;
        WaterTint.reset();
        ColorGrading.reset();
        CameraEffects.reset();
        HeldBreathMute.reset();
        DreamTransitionLayer.reset();
        VignetteLayer.reset();
        FlashLimiter.reset();
    }

    private static void onDescent(DescentSyncPayload payload) {
        // Only when the tint update returns true are all chunk renderers rebuilt, and only if a
        // level and renderer exist.
        if (WaterTint.update(payload.phase(), payload.has(DescentSyncPayload.FLAG_FALSE_DAWN))) {
            Minecraft mc = Minecraft.getInstance();
            if (mc.level != null && mc.levelRenderer != null) {
                mc.levelRenderer.allChanged();
            }
        }
        ColorGrading.onDescent(payload);
        CameraEffects.onDescent(payload);
    }

    /** Mod-bus wiring: payload and cue listeners, dimension effects, and GUI layers. */
    @EventBusSubscriber(modid = "miralia", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
    public static final class Registration {

        private Registration() {
        }

        @SubscribeEvent
        public static void onClientSetup(FMLClientSetupEvent event) {
            // These are wired once at client setup and stay in place for the whole session.
            ClientPayloadHandlers.listenDescent(AtmosphereFx::onDescent);
            ClientPayloadHandlers.listenCamera(CameraEffects::onCamera);
            ClientPayloadHandlers.listenCue(CueType.FOLLOWER, CameraEffects::onFollowerCue);
            ClientPayloadHandlers.listenCue(CueType.FOG_PULSE, ColorGrading::onFogPulse);
            ClientPayloadHandlers.listenCue(CueType.END, ColorGrading::onEndCue);
        }

        /**
         * HIGHEST priority runs this before listeners of lower priority for the same event.
         */
        @SubscribeEvent(priority = EventPriority.HIGHEST)
        public static void onRegisterEffects(RegisterDimensionSpecialEffectsEvent event) {
            event.register(BuiltinDimensionTypes.OVERWORLD_EFFECTS, new ColdOverworldEffects());
            event.register(ModDimensions.THE_WINGS_EFFECTS, new WingsEffects());
        }

        @SubscribeEvent
        public static void onRegisterLayers(RegisterGuiLayersEvent event) {
            // The vignette sits just above the camera overlays. The dream transition goes above
            // every layer, so a blackout covers the HUD too.
            event.registerAbove(VanillaGuiLayers.CAMERA_OVERLAYS, VignetteLayer.LAYER, VignetteLayer::render);
            event.registerAboveAll(DreamTransitionLayer.LAYER, DreamTransitionLayer::render);
        }
    }
}
