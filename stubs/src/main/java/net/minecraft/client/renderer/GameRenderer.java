// Stand-in for Minecraft's GameRenderer: owns the main camera. A frame draws nothing, but it runs the
// per-frame hooks (frame start, camera angles, field of view, fog colour and distance) and prints the view
// when listeners change it from the plain one.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.world.level.material.FogType;
import net.neoforged.neoforge.client.event.RenderFrameEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;
import net.neoforged.neoforge.common.NeoForge;
import standin.HostOutput;

public class GameRenderer {
    /**
     * Minecraft ties the far fog plane to the render distance; this stub fixes it at 192 blocks.
     */
    private static final float FOG_END = 192.0F;
    private final Minecraft minecraft;
    private final Camera mainCamera = new Camera();
    private static final VertexConsumer NO_VERTICES = new VertexConsumer() {};
    private final Set<EntityType<?>> failed = new HashSet<>();
    private String lastView = "";
    private String peak = "";
    private float peakScore;

    public GameRenderer(Minecraft minecraft) { this.minecraft = minecraft; }

    public Camera getMainCamera() { return mainCamera; }

    /** Runs the registered renderer of every entity within 64 blocks of the camera (they draw nothing). */
    private void renderEntities(float partialTick) {
        EntityRenderDispatcher dispatcher = minecraft.getEntityRenderDispatcher();
        Frustum frustum = new Frustum();
        Vec3 cam = mainCamera.getPosition();
        MultiBufferSource buffers = type -> NO_VERTICES;
        for (Entity e : minecraft.level.getEntities((Entity) null, new AABB(cam, cam).inflate(64), x -> true)) {
            if (e == minecraft.getCameraEntity() && !mainCamera.isDetached()) continue;
            render(dispatcher, e, frustum, cam, buffers, partialTick);
        }
    }

    private <T extends Entity> void render(EntityRenderDispatcher dispatcher, T e, Frustum frustum, Vec3 cam, MultiBufferSource buffers, float partialTick) {
        EntityRenderer<? super T> renderer = dispatcher.getRenderer(e);
        if (renderer == null || !renderer.shouldRender(e, frustum, cam.x, cam.y, cam.z)) return;
        try {
            // Every entity gets full-bright packed light here, where Minecraft looks up the light
            // at the entity's position.
            renderer.render(e, e.getViewYRot(partialTick), partialTick, new PoseStack(), buffers, 0xF000F0);
        } catch (RuntimeException ex) {
            // Minecraft turns a renderer exception into a crash report; this stub only logs it,
            // once per entity type, and carries on.
            if (failed.add(e.getType())) HostOutput.line("log", "renderer of " + e.getType() + " failed: " + ex);
        }
    }

    /** One frame (the host runs one per client tick). */
    public void renderFrame(float partialTick) {
        NeoForge.EVENT_BUS.post(new RenderFrameEvent.Pre(minecraft.getTimer()));
        if (minecraft.getCameraEntity() == null || minecraft.level == null) return;
        mainCamera.setup(minecraft.getCameraEntity(), !minecraft.options.getCameraType().isFirstPerson(), partialTick);
        var eye = mainCamera.getPosition();
        ViewportEvent.ComputeCameraAngles angles = NeoForge.EVENT_BUS.post(
                new ViewportEvent.ComputeCameraAngles(mainCamera, partialTick, mainCamera.getYRot(), mainCamera.getXRot(), 0.0F));
        int configured = minecraft.options.fov().get();
        ViewportEvent.ComputeFov fov = NeoForge.EVENT_BUS.post(new ViewportEvent.ComputeFov(mainCamera, partialTick, configured, true));
        float sky = minecraft.level.getSkyDarken() / 11.0F;
        // Minecraft derives the fog colour from sky, biome and weather; here it is a fixed tint
        // scaled by sky darkness, e.g. skyDarken 0 gives 0.75, 0.85, 1.0 and 5.5 halves each.
        float r = 0.75F * (1 - sky), g = 0.85F * (1 - sky), b = 1.0F * (1 - sky);
        ViewportEvent.ComputeFogColor colour = NeoForge.EVENT_BUS.post(new ViewportEvent.ComputeFogColor(mainCamera, partialTick, r, g, b));
        ViewportEvent.RenderFog fog = new ViewportEvent.RenderFog(FogRenderer.FogMode.FOG_TERRAIN, mainCamera.getFluidInCamera(),
                mainCamera, partialTick, FOG_END * 0.75F, FOG_END);
        NeoForge.EVENT_BUS.post(fog);
        renderEntities(partialTick);
        StringBuilder view = new StringBuilder();
        float fovDelta = (float) Math.abs(fov.getFOV() - configured);
        if (fovDelta >= 0.5F) view.append(String.format(Locale.ROOT, " fov %d", Math.round(fov.getFOV())));
        if (Math.abs(angles.getRoll()) >= 0.05F) view.append(String.format(Locale.ROOT, " roll %.1f", angles.getRoll()));
        double moved = mainCamera.getPosition().distanceTo(eye);
        if (moved >= 0.05) view.append(String.format(Locale.ROOT, " pulled back %.1f", moved));
        float colourDelta = Math.abs(colour.getRed() - r) + Math.abs(colour.getGreen() - g) + Math.abs(colour.getBlue() - b);
        if (colourDelta >= 0.03F)
            view.append(String.format(Locale.ROOT, " fog colour %.2f %.2f %.2f", colour.getRed(), colour.getGreen(), colour.getBlue()));
        float fogDelta = fog.isCanceled() ? Math.abs(fog.getFarPlaneDistance() - FOG_END) : 0;
        if (fogDelta >= 1.0F) view.append(String.format(Locale.ROOT, " fog %.0f..%.0f", fog.getNearPlaneDistance(), fog.getFarPlaneDistance()));
        float score = fovDelta + Math.abs(angles.getRoll()) + (float) moved * 10 + colourDelta * 10 + fogDelta / 10;
        String now = view.toString().trim();
        // Printed when the view leaves the plain one, and when it comes back (with the strongest moment).
        if (!now.isEmpty() && lastView.isEmpty()) {
            HostOutput.line("camera", now);
            peak = now;
            peakScore = score;
        } else if (!now.isEmpty() && score > peakScore) {
            peak = now;
            peakScore = score;
        } else if (now.isEmpty() && !lastView.isEmpty()) {
            HostOutput.line("camera", "plain view again (strongest: " + peak + ")");
        }
        lastView = now;
    }
}
