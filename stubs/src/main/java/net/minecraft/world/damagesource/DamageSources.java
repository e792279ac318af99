// Stand-in for Minecraft's DamageSources: makes damage sources of the vanilla types (registering those types if missing).
package net.minecraft.world.damagesource;

import java.util.Map;
import javax.annotation.Nullable;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

public class DamageSources {
    private static final Map<ResourceKey<DamageType>, DamageType> VANILLA = Map.of(
            DamageTypes.GENERIC, new DamageType("generic", 0.0F),
            DamageTypes.GENERIC_KILL, new DamageType("genericKill", 0.0F),
            DamageTypes.FALL, new DamageType("fall", 0.0F),
            DamageTypes.PLAYER_ATTACK, new DamageType("player", 0.1F));

    private final Registry<DamageType> types;

    public DamageSources(RegistryAccess registries) {
        types = registries.registryOrThrow(Registries.DAMAGE_TYPE);
        VANILLA.forEach((key, type) -> { if (!types.containsKey(key.location())) Registry.register(types, key, type); });
    }

    public DamageSource source(ResourceKey<DamageType> key) { return new DamageSource(holder(key)); }
    public DamageSource source(ResourceKey<DamageType> key, @Nullable Entity entity) { return new DamageSource(holder(key), entity); }
    private Holder<DamageType> holder(ResourceKey<DamageType> key) { return types.getHolderOrThrow(key); }

    public DamageSource genericKill() { return source(DamageTypes.GENERIC_KILL); }
    public DamageSource fall() { return source(DamageTypes.FALL); }
    public DamageSource playerAttack(Player player) { return source(DamageTypes.PLAYER_ATTACK, player); }
}
