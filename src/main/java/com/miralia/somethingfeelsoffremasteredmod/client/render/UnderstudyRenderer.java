package com.miralia.somethingfeelsoffremasteredmod.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.miralia.somethingfeelsoffremasteredmod.understudy.UnderstudyEntity;
import com.miralia.somethingfeelsoffremasteredmod.understudy.UnderstudyStage;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityAttachment;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.renderer.GeoEntityRenderer;

/**
 * Renders an {@link UnderstudyEntity} as the player it borrowed.
 *
 * <p>The texture comes from {@link UnderstudyModel#getTextureResource}; the
 * renderer scales the model to player size, draws held items on the hand bones
 * and handles the name tag and culling.
 */
public class UnderstudyRenderer extends GeoEntityRenderer<UnderstudyEntity> {
    /** Scale applied to the model so it matches the player's size. */
    static final float PLAYER_SCALE = 0.9375f;
    /** Extra height for a stand-in. */
    private static final float STAND_IN_HEIGHT = 1.06f;
    /**
     * Shadow radius used only when the entity reports a shadow; otherwise the radius is 0.
     */
    private static final float PERFECT_SHADOW = 0.5f;
    /**
     * The name tag shows only within 32 blocks; it is compared squared, so against 1024.
     */
    private static final double NAME_DISTANCE = 32.0;
    /** The animated model reaches outside its base box, so the culling box is inflated. */
    private static final double CULL_INFLATE = 1.6;
    /** How far the lying name tag is moved along the body's facing. */
    private static final float LYING_TAG_BACK = 1.25F;
    /**
     * Final height of the lying tag above the feet. The 0.5 the base renderer adds is subtracted
     * before use.
     */
    private static final double LYING_TAG_Y = 1.39;
    /**
     * Base render distance in blocks, multiplied by the view scale. At scale 1.0 the limit is 128,
     * compared squared as 16384.
     */
    private static final double RENDER_DISTANCE = 128.0;

    public UnderstudyRenderer(EntityRendererProvider.Context ctx) {
        super(ctx, new UnderstudyModel());
        // Held items ride this model's own hand bones.
        addRenderLayer(new HandItemLayer<>(this, UnderstudyRenderer::stackForBone));
        // The shadow size comes from getShadowRadius instead.
        this.shadowRadius = 0f;
    }

    /**
     * The held stack for an item bone, or null if this bone holds none.
     */
    @Nullable
    private static ItemStack stackForBone(GeoBone bone, UnderstudyEntity entity) {
        // Any bone other than the two hand item bones gets null, so the layer draws nothing on it.
        boolean right = "right_hand_item".equals(bone.getName());
        if (!right && !"left_hand_item".equals(bone.getName())) return null;
        return stackForHand(entity, right);
    }

    /**
     * What this stranger shows in a hand.
     *
     * <p>A lying stranger shows nothing. A mirroring PERFECT stranger shows the
     * viewer's main-hand item on the side mirroring the viewer's main arm, and its
     * own main-hand item on the other side. Otherwise each hand shows its own slot.
     */
    @Nullable
    static ItemStack stackForHand(UnderstudyEntity entity, boolean right) {
        // Lying hides both hands.
        if (entity.isLying()) return null;
        LocalPlayer me = Minecraft.getInstance().player;
        if (entity.mirrorHand() && entity.stage() == UnderstudyStage.PERFECT && me != null) {
            // Mirrored sides: a viewer whose main arm is LEFT sees their main-hand item on this
            // entity's right bone.
            boolean meRight = me.getMainArm() == HumanoidArm.LEFT;
            // Without a local player this branch is skipped and each hand shows its own slot.
            return right == meRight ? nonEmpty(me.getMainHandItem()) : nonEmpty(entity.getMainHandItem());
        }
        // The right bone always shows the main hand and the left the offhand, whatever the
        // entity's own main arm.
        return nonEmpty(right ? entity.getMainHandItem() : entity.getOffhandItem());
    }

    @Nullable
    private static ItemStack nonEmpty(ItemStack stack) {
        // Empty stacks become null so the layer treats the hand as holding nothing.
        return stack.isEmpty() ? null : stack;
    }

    @Override
    public void render(UnderstudyEntity entity, float yaw, float partialTick,
                       PoseStack poseStack, MultiBufferSource bufferSource, int light) {
        // Feed the target's skin profile to the cache as soon as the target is known.
        entity.targetUuid().ifPresent(uuid ->
                UnderstudySkinCache.offerProfile(uuid, entity.targetName(),
                        entity.skinValue(), entity.skinSignature()));
        // Without a skin texture the understudy is not drawn at all.
        if (UnderstudyModel.skin(entity).isEmpty()) return;
        // Reached only when a skin texture exists.
        super.render(entity, yaw, partialTick, poseStack, bufferSource, light);
    }

    @Override
    public ResourceLocation getTextureLocation(UnderstudyEntity entity) {
        // Reads UnderstudyModel.getTextureResource, i.e. the source player.
        return this.getGeoModel().getTextureResource(entity, this);
    }

    @Override
    public RenderType getRenderType(UnderstudyEntity entity, ResourceLocation tex,
                                    @Nullable MultiBufferSource source, float partialTick) {
        // Translucent, so alpha in the variant skins is blended.
        return RenderType.entityTranslucent(tex);
    }

    @Override
    public void scaleModelForRender(float widthScale, float heightScale,
                                    PoseStack poseStack, UnderstudyEntity entity,
                                    BakedGeoModel model,
                                    boolean isReRender, float partialTick,
                                    int packedLight, int packedOverlay) {
        // With heightScale 1, the height is 0.9375. A STAND_IN gets 0.9375 * 1.06 = 0.99375, while
        // its width stays 0.9375.
        float h = heightScale * PLAYER_SCALE;           // all strangers are player-scale
        if (entity.stage() == UnderstudyStage.STAND_IN) h *= STAND_IN_HEIGHT;
        super.scaleModelForRender(widthScale * PLAYER_SCALE, h, poseStack, entity, model,
                isReRender, partialTick, packedLight, packedOverlay);
    }

    @Override
    protected float getShadowRadius(UnderstudyEntity entity) {
        return entity.hasShadow() ? PERFECT_SHADOW : 0f;
    }

    @Override
    public boolean shouldShowName(UnderstudyEntity entity) {
        var mc = Minecraft.getInstance();
        // Hidden when names are off, when this is the camera entity, when it is invisible to the
        // viewer, or when it has no shown name.
        if (!Minecraft.renderNames() || entity == mc.getCameraEntity()
                || entity.isInvisibleTo(mc.player) || entity.shownName().isEmpty()) return false;
        return entityRenderDispatcher.distanceToSqr(entity) <= NAME_DISTANCE * NAME_DISTANCE;
    }

    @Override
    protected void renderNameTag(UnderstudyEntity entity, Component displayName,
                                 PoseStack poseStack, MultiBufferSource bufferSource,
                                 int packedLight, float partialTick) {
        // Only a lying understudy moves its tag; otherwise the default placement is used.
        if (!entity.isLying()) {
            super.renderNameTag(entity, displayName, poseStack, bufferSource, packedLight, partialTick);
            return;
        }
        Vec3 nameOrigin = entity.getAttachments()
                .getNullable(EntityAttachment.NAME_TAG, 0, entity.getViewYRot(partialTick));
        // Without a name-tag attachment no tag is drawn.
        if (nameOrigin == null) return;
        // Move the tag along the interpolated body facing, cancelling the
        // attachment offset and the 0.5 the base renderer adds above it.
        float bodyYaw = Mth.rotLerp(partialTick, entity.yBodyRotO, entity.yBodyRot) * Mth.DEG_TO_RAD;
        // Push and pop keep this translation from leaking into later draws.
        poseStack.pushPose();
        // At body yaw 0 the offset is (0, 0.89 - y, -1.25) after removing the attachment, so the
        // tag sits 1.39 above the feet and 1.25 back.
        poseStack.translate(Mth.sin(bodyYaw) * LYING_TAG_BACK - nameOrigin.x, LYING_TAG_Y - 0.5 - nameOrigin.y, -Mth.cos(bodyYaw) * LYING_TAG_BACK - nameOrigin.z);
        super.renderNameTag(entity, displayName, poseStack, bufferSource, packedLight, partialTick);
        poseStack.popPose();
    }

    // ---- culling --------------------------------------------------------

    /**
     * Renders up to {@link #RENDER_DISTANCE} blocks (scaled by the view scale),
     * with the culling box inflated so moving limbs do not pop at the screen edge.
     */
    @Override
    public boolean shouldRender(UnderstudyEntity entity, Frustum frustum,
                                double camX, double camY, double camZ) {
        double maxDistance = RENDER_DISTANCE * Entity.getViewScale();
        if (entity.distanceToSqr(camX, camY, camZ) > maxDistance * maxDistance) return false;
        // noCulling skips only the frustum test; the distance limit above still applies.
        return entity.noCulling || frustum.isVisible(
                entity.getBoundingBoxForCulling().inflate(CULL_INFLATE));
    }
}
