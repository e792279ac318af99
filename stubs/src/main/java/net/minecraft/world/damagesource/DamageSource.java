// Stand-in (skeleton, to be filled): net.minecraft.world.damagesource.DamageSource.
package net.minecraft.world.damagesource;

public class DamageSource {
}
