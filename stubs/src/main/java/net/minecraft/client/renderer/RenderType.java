// Stand-in for Minecraft's RenderType: a named way of drawing a texture.
package net.minecraft.client.renderer;

import net.minecraft.resources.ResourceLocation;

/**
 * Minecraft's render types also carry vertex format and render state.
 */
public record RenderType(String name, ResourceLocation texture) {
    public static RenderType entityCutoutNoCull(ResourceLocation texture) { return new RenderType("entity_cutout_no_cull", texture); }
    public static RenderType entityTranslucent(ResourceLocation texture) { return new RenderType("entity_translucent", texture); }
    public static RenderType itemEntityTranslucentCull(ResourceLocation texture) { return new RenderType("item_entity_translucent_cull", texture); }
}
