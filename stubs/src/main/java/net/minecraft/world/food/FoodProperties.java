// Stand-in for Minecraft's FoodProperties: what eating an item gives.
package net.minecraft.world.food;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

/**
 * Lacks Minecraft's eat time, leftover item and effects fields.
 */
public record FoodProperties(int nutrition, float saturation, boolean canAlwaysEat) {
    public static final Codec<FoodProperties> DIRECT_CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.INT.fieldOf("nutrition").forGetter(FoodProperties::nutrition),
            Codec.FLOAT.fieldOf("saturation").forGetter(FoodProperties::saturation),
            Codec.BOOL.optionalFieldOf("can_always_eat", false).forGetter(FoodProperties::canAlwaysEat)
    ).apply(i, FoodProperties::new));
}
