// Stand-in for Minecraft's ParticleTypes: the vanilla particle kinds the mod uses.
package net.minecraft.core.particles;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;

public class ParticleTypes {
    public static final SimpleParticleType SMOKE = Registry.register(BuiltInRegistries.PARTICLE_TYPE, "smoke", new SimpleParticleType());
}
