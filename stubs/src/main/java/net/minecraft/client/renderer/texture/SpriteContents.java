// Stand-in for Minecraft's SpriteContents: a sprite's name and size; only animated sprites have a ticker.
package net.minecraft.client.renderer.texture;

import net.minecraft.resources.ResourceLocation;

public class SpriteContents {
    private final ResourceLocation name;
    private final boolean animated;

    public SpriteContents(ResourceLocation name, boolean animated) {
        this.name = name;
        this.animated = animated;
    }

    public ResourceLocation name() { return name; }

    public int width() { return 16; }

    public int height() { return 16; }

    public SpriteTicker createTicker() {
        return animated ? new SpriteTicker() {
            @Override public void tickAndUpload(int x, int y) {}
            @Override public void close() {}
        } : null;
    }
}
