// Stand-in for Minecraft's TextureManager: textures by location.
package net.minecraft.client.renderer.texture;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;

public class TextureManager {
    private final Map<ResourceLocation, AbstractTexture> textures = new HashMap<>();

    public void register(ResourceLocation location, AbstractTexture texture) {
        AbstractTexture old = textures.put(location, texture);
        if (old != null && old != texture) old.close();
    }

    public AbstractTexture getTexture(ResourceLocation location) {
        // Unlike the game, a texture made here for a new location is never loaded.
        return textures.computeIfAbsent(location, SimpleTexture::new);
    }

    public void release(ResourceLocation location) {
        AbstractTexture t = textures.remove(location);
        if (t != null) t.close();
    }
}
