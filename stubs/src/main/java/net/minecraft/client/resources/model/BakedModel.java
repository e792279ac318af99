// Stand-in for Minecraft's BakedModel: a block's model; only its particle sprite is known.
package net.minecraft.client.resources.model;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.neoforged.neoforge.client.model.data.ModelData;

public interface BakedModel {
    TextureAtlasSprite getParticleIcon(ModelData data);
}
