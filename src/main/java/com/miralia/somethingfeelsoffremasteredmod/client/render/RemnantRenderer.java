/*
 * Draws a RemnantEntity with GeckoLib as a see-through grey copy of the local player, using the
 * viewer's model shape and the grey skin variant from UnderstudySkinCache. Nothing is drawn while
 * that texture is not yet cached or the entity is nearly invisible. Otherwise the entity's alpha
 * becomes the alpha of a white render colour on a translucent render type, so fading needs no new
 * texture. The model is scaled to the viewer's size, casts no shadow, shows no name, and is culled
 * against a widened box.
 */
package com.miralia.somethingfeelsoffremasteredmod.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.miralia.somethingfeelsoffremasteredmod.entity.RemnantEntity;

import java.util.Optional;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.renderer.GeoEntityRenderer;
import software.bernie.geckolib.util.Color;

/**
 * A fading, greyscale copy of the viewer's own skin. Casts no shadow and
 * shows no name.
 */
public class RemnantRenderer extends GeoEntityRenderer<RemnantEntity> {

    /** Extra culling margin, in blocks, around the entity's bounding box. */
    private static final double CULL_INFLATE = 2.2;

    public RemnantRenderer(EntityRendererProvider.Context context) {
        // The shadow is turned off both here and in getShadowRadius.
        super(context, new Model());
        this.shadowRadius = 0.0F;
    }

    /** Uses the viewer's own current skin, in its grey variant. */
    static final class Model extends GeoModel<RemnantEntity> {

        static Optional<ResourceLocation> texture() {
            // Empty until the cache holds the viewer's grey skin; render uses this to skip drawing
            // entirely.
            return UnderstudySkinCache.viewerTexture(UnderstudySkinCache.Variant.GREY);
        }

        @Override
        public ResourceLocation getModelResource(RemnantEntity entity) {
            // Slim or wide follows the viewer's skin, not anything on the entity.
            return UnderstudySkinCache.viewerSlim()
                ? UnderstudyModel.GEO_SLIM
                : UnderstudyModel.GEO_WIDE;
        }

        @Override
        public ResourceLocation getTextureResource(RemnantEntity entity) {
            // The bundled texture is only used when the viewer's grey skin is not yet available.
            return texture().orElse(UnderstudyModel.mod("textures/entity/onlooker.png"));
        }

        @Override
        public ResourceLocation getAnimationResource(RemnantEntity entity) {
            return UnderstudyModel.ANIMATIONS;
        }
    }

    @Override
    public void render(RemnantEntity entity, float entityYaw, float partialTick, PoseStack poseStack, MultiBufferSource bufferSource, int packedLight) {
        // A nearly faded entity, or one with no grey skin yet, skips the whole GeckoLib pass
        // rather than drawing an invisible model.
        if (entity.alpha() <= 0.004F || Model.texture().isEmpty()) {
            return;
        }
        super.render(entity, entityYaw, partialTick, poseStack, bufferSource, packedLight);
    }

    @Override
    public ResourceLocation getTextureLocation(RemnantEntity entity) {
        // Goes through the model so the renderer and the model always resolve the same texture.
        return getGeoModel().getTextureResource(entity, this);
    }

    @Override
    public RenderType getRenderType(RemnantEntity entity, ResourceLocation texture, @Nullable MultiBufferSource bufferSource, float partialTick) {
        // Translucent, so the alpha from getRenderColor blends the model with the world behind it.
        return RenderType.itemEntityTranslucentCull(texture);
    }

    @Override
    public Color getRenderColor(RemnantEntity entity, float partialTick, int packedLight) {
        // Example: alpha 0.5 gives 127.5, rounded to 128, so the colour is 0x80FFFFFF. The clamp
        // keeps values outside 0 to 1 in a byte, and white RGB leaves the texture's colours
        // unchanged.
        int alpha = Mth.clamp(Math.round(entity.alpha() * 255.0F), 0, 255);
        return new Color((alpha << 24) | 0x00FFFFFF);
    }

    @Override
    public void scaleModelForRender(float widthScale, float heightScale, PoseStack poseStack, RemnantEntity entity,
                                    BakedGeoModel model, boolean isReRender, float partialTick,
                                    int packedLight, int packedOverlay) {
        /* Player-model scale, matched to the viewer's own size */
        float scale = viewerScale() * 0.9375F;
        // Example: with a player scale of 1, both axes become 0.9375 times the incoming scale.
        super.scaleModelForRender(widthScale * scale, heightScale * scale, poseStack, entity, model, isReRender,
            partialTick, packedLight, packedOverlay);
    }

    /** The local player's scale, or 1 when there is no player. */
    private static float viewerScale() {
        // The player is null when no world is loaded, which gives the fallback scale of 1.
        LocalPlayer player = Minecraft.getInstance().player;
        return player == null ? 1.0F : player.getScale();
    }

    @Override
    protected void applyRotations(RemnantEntity entity, PoseStack poseStack, float ageInTicks, float rotationYaw, float partialTick, float nativeScale) {
        // Replaces the incoming yaw with the entity's own yaw, interpolated across the tick.
        super.applyRotations(entity, poseStack, ageInTicks,
            Mth.rotLerp(partialTick, entity.yRotO, entity.getYRot()), partialTick, nativeScale);
    }

    @Override
    protected float getShadowRadius(RemnantEntity entity) {
        return 0.0F;
    }

    @Override
    public boolean shouldShowName(RemnantEntity entity) {
        return false;
    }

    /** Never culled when {@link RemnantEntity#noCulling} is set; otherwise
     *  tested against a widened bounding box. */
    @Override
    public boolean shouldRender(RemnantEntity entity, Frustum frustum, double camX, double camY, double camZ) {
        if (entity.noCulling) {
            return true;
        }
        // The culling box is grown by 2.2 blocks on every side.
        return frustum.isVisible(entity.getBoundingBoxForCulling().inflate(CULL_INFLATE));
    }
}
