package com.miralia.somethingfeelsoffremasteredmod.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.function.BiFunction;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import software.bernie.geckolib.animatable.GeoAnimatable;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.renderer.GeoRenderer;
import software.bernie.geckolib.renderer.layer.BlockAndItemGeoLayer;

/**
 * Draws held items on a GeckoLib model's hand bones ({@code right_hand_item} and
 * {@code left_hand_item}), held the way a player holds them in third person. The stack for each
 * bone comes from the renderer; null means the bone holds nothing.
 */
public class HandItemLayer<T extends GeoAnimatable> extends BlockAndItemGeoLayer<T> {

    private static final String LEFT_BONE = "left_hand_item";

    public HandItemLayer(GeoRenderer<T> renderer, BiFunction<GeoBone, T, ItemStack> stackForBone) {
        // Items only: no bone carries a block.
        super(renderer, stackForBone, (bone, animatable) -> null);
    }

    @Override
    protected ItemDisplayContext getTransformTypeForStack(GeoBone bone, ItemStack stack, T animatable) {
        return LEFT_BONE.equals(bone.getName())
                ? ItemDisplayContext.THIRD_PERSON_LEFT_HAND : ItemDisplayContext.THIRD_PERSON_RIGHT_HAND;
    }

    @Override
    protected void renderStackForBone(PoseStack poseStack, GeoBone bone, ItemStack stack, T animatable,
                                      MultiBufferSource bufferSource, float partialTick, int packedLight,
                                      int packedOverlay) {
        // The bone points down the arm; the item lies forward out of the fist, as on a player.
        poseStack.mulPose(Axis.XP.rotationDegrees(-90f));
        super.renderStackForBone(poseStack, bone, stack, animatable, bufferSource, partialTick, packedLight,
                packedOverlay);
    }
}
