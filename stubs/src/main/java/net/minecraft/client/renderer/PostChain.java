// Stand-in for Minecraft's PostChain: a post-processing shader chain read from its JSON; keeps its
// uniforms and size, draws nothing.
package net.minecraft.client.renderer;

import com.google.gson.JsonParser;
import com.mojang.blaze3d.pipeline.RenderTarget;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

public class PostChain {
    private final Map<String, Float> uniforms = new HashMap<>();
    private int width;
    private int height;

    public PostChain(TextureManager textures, ResourceManager resources, RenderTarget target, ResourceLocation location) throws IOException {
        Resource r = resources.getResource(location).orElseThrow(() -> new IOException("post chain " + location + " not found"));
        try (InputStream in = r.open()) {
            // The JSON is parsed only so malformed input throws; unlike Minecraft, no passes or
            // targets are built from it.
            JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        }
        this.width = target.width;
        this.height = target.height;
    }

    public void setUniform(String name, float value) { uniforms.put(name, value); }

    public float getUniform(String name) { return uniforms.getOrDefault(name, 0.0F); }

    public void resize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public void process(float partialTick) {}
}
