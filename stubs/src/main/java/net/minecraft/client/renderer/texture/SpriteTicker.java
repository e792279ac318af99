// Stand-in (skeleton, to be filled): net.minecraft.client.renderer.texture.SpriteTicker.
package net.minecraft.client.renderer.texture;

public class SpriteTicker {
}
