// Stand-in for Minecraft's DamageTypeTags: the vanilla damage type tags the mod uses.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageType;

public final class DamageTypeTags {
    public static final TagKey<DamageType> BYPASSES_INVULNERABILITY = TagKey.create(Registries.DAMAGE_TYPE, ResourceLocation.withDefaultNamespace("bypasses_invulnerability"));

    private DamageTypeTags() {}
}
