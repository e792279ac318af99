// Stand-in (skeleton, to be filled): net.minecraft.client.renderer.texture.MissingTextureAtlasSprite.
package net.minecraft.client.renderer.texture;

public class MissingTextureAtlasSprite {
}
