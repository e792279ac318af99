// Stand-in (skeleton, to be filled): net.minecraft.client.renderer.texture.DynamicTexture.
package net.minecraft.client.renderer.texture;

public class DynamicTexture {
}
