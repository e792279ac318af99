package com.miralia.somethingfeelsoffremasteredmod.client.render;

import com.miralia.somethingfeelsoffremasteredmod.entity.OnlookerEntity;
import com.miralia.somethingfeelsoffremasteredmod.entity.OnlookerForm;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

/**
 * GeckoLib model for the onlooker. The silhouette wears the understudy's body and clips in the
 * viewer's own silhouette skin; the tall form has its own body, clips and texture, tinted toward
 * the viewer's torso colour by {@link UnderstudySkinCache}.
 */
public class OnlookerModel extends GeoModel<OnlookerEntity> {

    private static final ResourceLocation TALL_GEO = UnderstudyModel.mod("geo/entity/onlooker.geo.json");
    private static final ResourceLocation TALL_ANIMATIONS =
            UnderstudyModel.mod("animations/entity/onlooker.animation.json");
    /** The tall form's own texture, and the source of its tinted variant. */
    public static final ResourceLocation TALL_TEXTURE = UnderstudyModel.mod("textures/entity/onlooker_tall.png");
    /** Worn while the viewer's silhouette skin is still being built. */
    private static final ResourceLocation SILHOUETTE_TEXTURE = UnderstudyModel.mod("textures/entity/onlooker.png");

    @Override
    public ResourceLocation getModelResource(OnlookerEntity entity) {
        if (entity.form() == OnlookerForm.TALL) return TALL_GEO;
        // The silhouette has the viewer's own build.
        return UnderstudySkinCache.viewerSlim() ? UnderstudyModel.GEO_SLIM : UnderstudyModel.GEO_WIDE;
    }

    @Override
    public ResourceLocation getTextureResource(OnlookerEntity entity) {
        return entity.form() == OnlookerForm.TALL
                ? UnderstudySkinCache.viewerTexture(UnderstudySkinCache.Variant.TALL).orElse(TALL_TEXTURE)
                : UnderstudySkinCache.viewerTexture(UnderstudySkinCache.Variant.SILHOUETTE).orElse(SILHOUETTE_TEXTURE);
    }

    @Override
    public ResourceLocation getAnimationResource(OnlookerEntity entity) {
        // The silhouette clips are the understudy's ("animation.understudy.*").
        return entity.form() == OnlookerForm.TALL ? TALL_ANIMATIONS : UnderstudyModel.ANIMATIONS;
    }
}
