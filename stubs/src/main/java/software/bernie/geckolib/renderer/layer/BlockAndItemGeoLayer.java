// Stand-in for GeckoLib's BlockAndItemGeoLayer: draws the item or block a bone holds (a shell; the lookups are kept).
package software.bernie.geckolib.renderer.layer;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.function.BiFunction;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import software.bernie.geckolib.animatable.GeoAnimatable;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.renderer.GeoRenderer;

public class BlockAndItemGeoLayer<T extends GeoAnimatable> extends GeoRenderLayer<T> {
    protected final BiFunction<GeoBone, T, ItemStack> stackForBone;
    protected final BiFunction<GeoBone, T, BlockState> blockForBone;

    public BlockAndItemGeoLayer(GeoRenderer<T> renderer, BiFunction<GeoBone, T, ItemStack> stackForBone,
                                BiFunction<GeoBone, T, BlockState> blockForBone) {
        super(renderer);
        this.stackForBone = stackForBone;
        this.blockForBone = blockForBone;
    }

    protected ItemStack getStackForBone(GeoBone bone, T animatable) { return stackForBone.apply(bone, animatable); }

    protected BlockState getBlockForBone(GeoBone bone, T animatable) { return blockForBone.apply(bone, animatable); }

    protected ItemDisplayContext getTransformTypeForStack(GeoBone bone, ItemStack stack, T animatable) {
        return ItemDisplayContext.NONE;
    }

    /** A bone's item pass: works out what it would draw (nothing is drawn). */
    public void renderForBone(PoseStack poseStack, T animatable, GeoBone bone, MultiBufferSource bufferSource,
                              float partialTick, int packedLight, int packedOverlay) {
        // Only the item is looked up: blockForBone is never called here, while GeckoLib also draws
        // the bone's block state.
        ItemStack stack = getStackForBone(bone, animatable);
        if (stack == null) return;
        poseStack.pushPose();
        renderStackForBone(poseStack, bone, stack, animatable, bufferSource, partialTick, packedLight, packedOverlay);
        poseStack.popPose();
    }

    protected void renderStackForBone(PoseStack poseStack, GeoBone bone, ItemStack stack, T animatable,
                                      MultiBufferSource bufferSource, float partialTick, int packedLight, int packedOverlay) {
        getTransformTypeForStack(bone, stack, animatable);
    }
}
