// Stand-in (skeleton, to be filled): net.minecraft.core.particles.SimpleParticleType.
package net.minecraft.core.particles;

public class SimpleParticleType {
}
