// Stand-in for Minecraft's DynamicTexture: a texture made from an in-memory image; upload counts the uploads.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;

public class DynamicTexture extends AbstractTexture {
    private NativeImage pixels;
    private int uploads;

    public DynamicTexture(NativeImage pixels) {
        this.pixels = pixels;
        upload();
    }

    public NativeImage getPixels() { return pixels; }

    public void setPixels(NativeImage pixels) { this.pixels = pixels; }

    public void upload() { uploads++; }

    public int uploads() { return uploads; }

    @Override
    public void close() { pixels = null; }
}
