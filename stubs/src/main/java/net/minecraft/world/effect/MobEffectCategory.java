// Stand-in (skeleton, to be filled): net.minecraft.world.effect.MobEffectCategory.
package net.minecraft.world.effect;

public class MobEffectCategory {
}
