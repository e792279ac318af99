// Stand-in for Minecraft's PaintingVariant: a painting's size in blocks and its art id (a data-driven registry entry).
package net.minecraft.world.entity.decoration;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import net.minecraft.resources.ResourceLocation;

public record PaintingVariant(int width, int height, ResourceLocation assetId) {
    public static final Codec<PaintingVariant> DIRECT_CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.INT.fieldOf("width").forGetter(PaintingVariant::width),
            Codec.INT.fieldOf("height").forGetter(PaintingVariant::height),
            ResourceLocation.CODEC.fieldOf("asset_id").forGetter(PaintingVariant::assetId)
    ).apply(i, PaintingVariant::new));
}
