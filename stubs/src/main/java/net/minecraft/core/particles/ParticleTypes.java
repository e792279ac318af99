// Stand-in (skeleton, to be filled): net.minecraft.core.particles.ParticleTypes.
package net.minecraft.core.particles;

public class ParticleTypes {
}
