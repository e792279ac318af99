// Stand-in for GeckoLib's GeoEntityRenderer: draws nothing, but a render call runs the frame's animation
// work (bakes the model's bones, runs the controllers and the model's custom animations).
package software.bernie.geckolib.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import software.bernie.geckolib.animatable.GeoAnimatable;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.constant.DataTickets;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.model.data.EntityModelData;
import software.bernie.geckolib.renderer.layer.BlockAndItemGeoLayer;
import software.bernie.geckolib.renderer.layer.GeoRenderLayer;
import software.bernie.geckolib.util.Color;

public class GeoEntityRenderer<T extends Entity & GeoAnimatable> extends EntityRenderer<T> implements GeoRenderer<T> {
    protected final GeoModel<T> model;
    private final List<GeoRenderLayer<T>> layers = new ArrayList<>();

    public GeoEntityRenderer(EntityRendererProvider.Context context, GeoModel<T> model) {
        super(context);
        this.model = model;
    }

    @Override
    public GeoModel<T> getGeoModel() { return model; }

    public GeoEntityRenderer<T> addRenderLayer(GeoRenderLayer<T> layer) {
        layers.add(layer);
        return this;
    }

    public List<GeoRenderLayer<T>> getRenderLayers() { return layers; }

    @Override
    public ResourceLocation getTextureLocation(T animatable) { return model.getTextureResource(animatable, this); }

    public RenderType getRenderType(T animatable, ResourceLocation texture, MultiBufferSource bufferSource, float partialTick) {
        return RenderType.entityCutoutNoCull(texture);
    }

    public Color getRenderColor(T animatable, float partialTick, int packedLight) { return Color.WHITE; }

    @Override
    public void render(T entity, float entityYaw, float partialTick, PoseStack poseStack, MultiBufferSource bufferSource, int packedLight) {
        BakedGeoModel baked = model.getBakedModel(model.getModelResource(entity, this));
        poseStack.pushPose();
        // applyRotations is empty here, so the pose is not turned by body yaw as GeckoLib's does.
        applyRotations(entity, poseStack, entity.tickCount + partialTick, entityYaw, partialTick, 1.0F);
        scaleModelForRender(1.0F, 1.0F, poseStack, entity, baked, false, partialTick, packedLight, 0);
        // Limb swing is fixed at 0 and moving means horizontal velocity; GeckoLib takes both from
        // the entity's walk animation.
        AnimationState<T> state = new AnimationState<>(entity, 0, 0, partialTick, entity.getDeltaMovement().horizontalDistanceSqr() > 1.0E-6);
        // Sitting, child and head yaw are fixed as false, false and 0, and pitch is not
        // interpolated, unlike GeckoLib.
        state.setData(DataTickets.ENTITY_MODEL_DATA, new EntityModelData(false, false, 0.0F, entity.getXRot()));
        long id = entity.getId();
        AnimatableManager<T> manager = entity.getAnimatableInstanceCache().getManagerForId(id);
        manager.process(state);
        model.setCustomAnimations(entity, id, state);
        // Only item layers run, and only on top-level bones; GeckoLib renders every layer and
        // visits every bone.
        for (GeoRenderLayer<T> layer : layers)
            if (layer instanceof BlockAndItemGeoLayer<T> items)
                for (GeoBone bone : baked.topLevelBones()) items.renderForBone(poseStack, entity, bone, bufferSource, partialTick, packedLight, 0);
        getRenderType(entity, getTextureLocation(entity), bufferSource, partialTick);
        getRenderColor(entity, partialTick, packedLight);
        poseStack.popPose();
        super.render(entity, entityYaw, partialTick, poseStack, bufferSource, packedLight);
    }

    public void scaleModelForRender(float widthScale, float heightScale, PoseStack poseStack, T animatable, BakedGeoModel model,
                                    boolean isReRender, float partialTick, int packedLight, int packedOverlay) {
        poseStack.scale(widthScale, heightScale, widthScale);
    }

    protected void applyRotations(T animatable, PoseStack poseStack, float ageInTicks, float rotationYaw, float partialTick, float nativeScale) {}
}
