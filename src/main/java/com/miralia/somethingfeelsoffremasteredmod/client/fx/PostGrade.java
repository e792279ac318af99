package com.miralia.somethingfeelsoffremasteredmod.client.fx;

import com.google.gson.JsonSyntaxException;
import com.miralia.somethingfeelsoffremasteredmod.MiraLia;
import com.miralia.somethingfeelsoffremasteredmod.config.ClientConfig;
import com.mojang.blaze3d.pipeline.RenderTarget;

import java.io.IOException;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.PostChain;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

/**
 * The screen colour grade: a post shader over the finished level image, fed the values
 * {@link ColorGrading} publishes for the frame. It runs only while the grade is active, the
 * post-grade setting is on, no shader pack mod (Iris, Oculus) is present and the shader loaded;
 * otherwise the fog and lightmap carry the whole grade, and they read {@link #running()} to know.
 */
@EventBusSubscriber(modid = "miralia", value = Dist.CLIENT)
public final class PostGrade {

    private static final ResourceLocation CHAIN =
            ResourceLocation.fromNamespaceAndPath("miralia", "shaders/post/grade.json");

    private static PostChain chain;
    /** Set when the shader failed to load; the grade then stays off for the session. */
    private static boolean failed;
    private static Boolean shaderPack;
    private static boolean running;
    private static int width = -1;
    private static int height = -1;

    private PostGrade() {}

    /** Decides, at the start of a frame, whether the post grade runs in it. */
    public static void beginFrame(boolean active) {
        running = active && ClientConfig.visualPostGrade() && !shaderPack() && ready();
    }

    /** Whether the post grade runs this frame. */
    public static boolean running() {
        return running;
    }

    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        if (!running || event.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL) return;
        chain.setUniform("Cool", ColorGrading.cool());
        chain.setUniform("Desat", ColorGrading.desat());
        chain.setUniform("Saturation", ColorGrading.saturation());
        chain.setUniform("Tint", ColorGrading.tint());
        chain.setUniform("Lift", ColorGrading.lift());
        chain.setUniform("WarmKeep", ColorGrading.warmKeep());
        chain.setUniform("Depth", ColorGrading.depth());
        chain.setUniform("Fade", ColorGrading.fade());
        chain.process(event.getPartialTick().getGameTimeDeltaPartialTick(false));
        // The chain leaves its own target bound; the rest of the frame draws to the main one.
        Minecraft.getInstance().getMainRenderTarget().bindWrite(false);
    }

    private static boolean shaderPack() {
        if (shaderPack == null) {
            shaderPack = ModList.get().isLoaded("iris") || ModList.get().isLoaded("oculus");
        }
        return shaderPack;
    }

    /** Loads the chain once and keeps it the size of the main target. */
    private static boolean ready() {
        if (failed) return false;
        Minecraft mc = Minecraft.getInstance();
        RenderTarget main = mc.getMainRenderTarget();
        if (chain == null) {
            try {
                chain = new PostChain(mc.getTextureManager(), mc.getResourceManager(), main, CHAIN);
            } catch (IOException | JsonSyntaxException e) {
                failed = true;
                MiraLia.LOGGER.warn("[SFO] post grade shader unavailable; the fog carries the grade", e);
                return false;
            }
            width = -1;
        }
        if (main.width != width || main.height != height) {
            width = main.width;
            height = main.height;
            chain.resize(width, height);
        }
        return true;
    }
}
