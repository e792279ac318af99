// Stand-in for Minecraft's MobEffect: an effect kind with a category and colour.
package net.minecraft.world.effect;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public class MobEffect {
    private final MobEffectCategory category;
    private final int color;

    protected MobEffect(MobEffectCategory category, int color) { this.category = category; this.color = color; }

    public MobEffectCategory getCategory() { return category; }
    public int getColor() { return color; }

    public String getDescriptionId() {
        ResourceLocation id = BuiltInRegistries.MOB_EFFECT.getKey(this);
        return "effect." + id.getNamespace() + "." + id.getPath().replace('/', '.');
    }
    public Component getDisplayName() { return Component.translatable(getDescriptionId()); }
}
