// Stand-in (skeleton, to be filled): net.minecraft.world.effect.MobEffects.
package net.minecraft.world.effect;

public class MobEffects {
}
