// Stand-in for Minecraft's AbstractTexture: a texture with a GL id (none here: 0 means not uploaded).
package net.minecraft.client.renderer.texture;

public abstract class AbstractTexture implements AutoCloseable {
    public int getId() { return 0; }

    @Override
    public void close() {}
}
