// Stand-in (skeleton, to be filled): net.minecraft.world.effect.MobEffectInstance.
package net.minecraft.world.effect;

public class MobEffectInstance {
}
