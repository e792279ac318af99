/*
 * Draws effigies through GeckoLib using EffigyModel. Its texture lookup matches the model's, it
 * renders with cutout and no culling, it rotates by the entity's own yaw, and it never shows a
 * name tag.
 */
package com.miralia.somethingfeelsoffremasteredmod.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.miralia.somethingfeelsoffremasteredmod.entity.EffigyEntity;

import javax.annotation.Nullable;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.renderer.GeoEntityRenderer;

public class EffigyRenderer extends GeoEntityRenderer<EffigyEntity> {

    public EffigyRenderer(EntityRendererProvider.Context ctx) {
        super(ctx, new EffigyModel());
        // Sets a small ground shadow beneath each effigy.
        this.shadowRadius = 0.4F;
    }

    @Override
    public ResourceLocation getTextureLocation(EffigyEntity entity) {
        // Uses the same lookup as EffigyModel.getTextureResource, so the renderer and the model
        // always agree on the texture.
        return EffigyTextures.texture(entity);
    }

    /** Cutout rendering without back-face culling. */
    @Override
    public RenderType getRenderType(EffigyEntity animatable, ResourceLocation texture,
                                    @Nullable MultiBufferSource bufferSource, float partialTick) {
        return RenderType.entityCutoutNoCull(texture);
    }

    /** Rotates by the entity's own yaw instead of the given rotation yaw. */
    @Override
    protected void applyRotations(EffigyEntity entity, PoseStack poseStack,
                                  float ageInTicks, float rotationYaw, float partialTick, float nativeScale) {
        // Partial tick and scale are passed through unchanged; only the yaw argument is swapped.
        super.applyRotations(entity, poseStack, ageInTicks,
                entity.getYRot(), partialTick, nativeScale);
    }

    @Override
    public boolean shouldShowName(EffigyEntity entity) {
        // Hides the name tag even when the effigy carries a custom name.
        return false;
    }
}
