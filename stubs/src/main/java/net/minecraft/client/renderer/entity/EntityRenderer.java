// Stand-in for Minecraft's EntityRenderer: a shell; a render call only decides about the name tag.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;

public abstract class EntityRenderer<T extends Entity> {
    protected final EntityRenderDispatcher entityRenderDispatcher;
    protected float shadowRadius;

    protected EntityRenderer(EntityRendererProvider.Context context) {
        this.entityRenderDispatcher = context.getEntityRenderDispatcher();
    }

    public abstract ResourceLocation getTextureLocation(T entity);

    /**
     * This skips the game's render-distance check, so only the no-culling flag and the frustum
     * decide.
     */
    public boolean shouldRender(T entity, Frustum frustum, double camX, double camY, double camZ) {
        return entity.noCulling || frustum.isVisible(entity.getBoundingBoxForCulling());
    }

    public void render(T entity, float entityYaw, float partialTick, PoseStack poseStack, MultiBufferSource bufferSource, int packedLight) {
        if (shouldShowName(entity)) renderNameTag(entity, entity.getDisplayName(), poseStack, bufferSource, packedLight, partialTick);
    }

    protected boolean shouldShowName(T entity) { return entity.shouldShowName() && entity.hasCustomName(); }

    /**
     * This draws nothing here, while the game draws the name above the entity.
     */
    protected void renderNameTag(T entity, Component displayName, PoseStack poseStack, MultiBufferSource bufferSource, int packedLight, float partialTick) {}

    protected float getShadowRadius(T entity) { return shadowRadius; }
}
