/*
 * Supplies GeckoLib with the effigy's geometry, animation and texture; every effigy shares the
 * same geometry and animation files, and only the texture varies per entity.
 */
package com.miralia.somethingfeelsoffremasteredmod.client.render;

import com.miralia.somethingfeelsoffremasteredmod.entity.EffigyEntity;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

/** GeckoLib model for the effigy; the texture is chosen per entity. */
public class EffigyModel extends GeoModel<EffigyEntity> {
    public static final ResourceLocation GEO =
            UnderstudyModel.mod("geo/entity/effigy.geo.json");
    public static final ResourceLocation ANIMATIONS =
            UnderstudyModel.mod("animations/entity/effigy.animation.json");

    @Override
    public ResourceLocation getModelResource(EffigyEntity entity) {
        return GEO;
    }

    @Override
    public ResourceLocation getTextureResource(EffigyEntity entity) {
        // Delegates to EffigyTextures, which tries the effigy's own block, then the owner-viewer's
        // most placed block, then the fallback plate.
        return EffigyTextures.texture(entity);
    }

    @Override
    public ResourceLocation getAnimationResource(EffigyEntity entity) {
        return ANIMATIONS;
    }
}
