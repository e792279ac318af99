// Stand-in for Minecraft's BlockRenderDispatcher: gives a block's model; a full block's particle sprite is
// named block/<id> (the vanilla convention for simple cube blocks).
package net.minecraft.client.renderer.block;

import net.minecraft.client.renderer.texture.SpriteContents;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockState;

public class BlockRenderDispatcher {
    public BakedModel getBlockModel(BlockState state) {
        ResourceLocation id = BuiltInRegistries.BLOCK.getKey(state.getBlock());
        TextureAtlasSprite sprite = new TextureAtlasSprite(new SpriteContents(id.withPath(p -> "block/" + p), false));
        return data -> sprite;
    }
}
