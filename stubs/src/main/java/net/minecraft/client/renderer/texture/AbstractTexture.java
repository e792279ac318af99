// Stand-in (skeleton, to be filled): net.minecraft.client.renderer.texture.AbstractTexture.
package net.minecraft.client.renderer.texture;

public class AbstractTexture {
}
