// Stand-in for Minecraft's SpriteTicker: advances an animated sprite's frames.
package net.minecraft.client.renderer.texture;

public interface SpriteTicker extends AutoCloseable {
    void tickAndUpload(int x, int y);

    @Override
    void close();
}
