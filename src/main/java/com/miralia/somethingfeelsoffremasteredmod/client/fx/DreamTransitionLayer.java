package com.miralia.somethingfeelsoffremasteredmod.client.fx;

import com.miralia.somethingfeelsoffremasteredmod.MiraLia;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.ReceivingLevelScreen;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FastColor;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ScreenEvent;

/** The blackout/sleep fade's solid fill, drawn as its own layer with an alpha ramp. */
@EventBusSubscriber(modid = "miralia", value = Dist.CLIENT)
public final class DreamTransitionLayer {

    private DreamTransitionLayer() {}

    public static final ResourceLocation LAYER =
            ResourceLocation.fromNamespaceAndPath("miralia", "fx_dream_transition");

    /** If BLACKOUT_OUT never arrives, the curtain fades back out on its own after this many ticks. */
    public static final int SAFETY_TICKS = 30 * 60;

    private static final int DEFAULT_OUT_TICKS = 30;    // 1.5 s fade out
    private static final int DEFAULT_SLEEP_TICKS = 60;  // 3 s sleep fade

    private static final int BLACK = 0x000000;
    private static final int SLEEP_DARK = 0x05050A;     // near-black

    private static final FlashLimiter.Fade ALPHA = new FlashLimiter.Fade(0f);
    private static int color = BLACK;
    private static long holdUntil = -1;                 // tick deadline while IN has no OUT yet

    // ---- API (tick/render thread) ----

    static void blackoutIn(int durationTicks) {
        color = BLACK;
        // Ramps take milliseconds: 50 ms per tick at 20 tps. A zero duration ramps instantly. The
        // watchdog deadline adds SAFETY_TICKS (1800 ticks) after the fade-in.
        ALPHA.ramp(1f, Math.max(0, durationTicks) * 50L);
        holdUntil = AtmosphereFx.ticks() + Math.max(0, durationTicks) + SAFETY_TICKS;
    }

    static void blackoutOut(int durationTicks) {
        int ticks = durationTicks > 0 ? durationTicks : DEFAULT_OUT_TICKS;
        ALPHA.ramp(0f, ticks * 50L);
        // Disarms the watchdog, so tick() will not start a second fade-out.
        holdUntil = -1;
    }

    static void sleepFade(int durationTicks) {
        int ticks = durationTicks > 0 ? durationTicks : DEFAULT_SLEEP_TICKS;
        // Below 0.01 alpha no curtain is visible, so switching colour cannot show a jump.
        if (ALPHA.get() < 0.01f) color = SLEEP_DARK;    // keep the current color if a curtain is already up
        ALPHA.ramp(1f, ticks * 50L);
        holdUntil = AtmosphereFx.ticks() + ticks + SAFETY_TICKS;
    }

    public static boolean active() { return ALPHA.get() > 0.003f; }
    public static float alpha() { return ALPHA.get(); }

    // ---- ticks + render ---------------------------------------------------------

    static void tick(Minecraft mc) {
        if (holdUntil >= 0 && AtmosphereFx.ticks() > holdUntil) {
            // The curtain was never lifted: fade back in and log it.
            holdUntil = -1;
            MiraLia.LOGGER.warn(
                    "[SFO] blackout held {} ticks without BLACKOUT_OUT; fading back in", SAFETY_TICKS);
            // 1500 ms equals DEFAULT_OUT_TICKS (30 ticks).
            ALPHA.ramp(0f, 1500L);
        }
    }

    static void reset() {
        ALPHA.set(0f);
        holdUntil = -1;
        color = BLACK;
    }

    static void render(GuiGraphics graphics, DeltaTracker delta) {
        fill(graphics);
    }

    /** Paints the fill above the level-loading screen as well. */
    @SubscribeEvent
    public static void onScreenRender(ScreenEvent.Render.Post event) {
        // ReceivingLevelScreen draws over the GUI layer, so the fill is repainted after it to keep
        // the curtain on top.
        if (!(event.getScreen() instanceof ReceivingLevelScreen)) return;
        fill(event.getGuiGraphics());
    }

    private static void fill(GuiGraphics graphics) {
        float alpha = ALPHA.get();
        // Uses the same 0.003 threshold as active(), so active() and drawing agree.
        if (alpha <= 0.003f) return;
        int a = Math.round(alpha * 255f);
        // color holds only RGB. The ramped alpha is combined in here.
        graphics.fill(0, 0, graphics.guiWidth(), graphics.guiHeight(),
                FastColor.ARGB32.color(a, color));
    }
}
