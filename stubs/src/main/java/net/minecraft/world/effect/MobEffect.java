// Stand-in (skeleton, to be filled): net.minecraft.world.effect.MobEffect.
package net.minecraft.world.effect;

public class MobEffect {
}
