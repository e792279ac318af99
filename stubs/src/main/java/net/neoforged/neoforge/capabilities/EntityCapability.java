// Stand-in for NeoForge's EntityCapability: per-entity-type providers of a capability, then a built-in fallback.
package net.neoforged.neoforge.capabilities;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

public final class EntityCapability<T, C> {
    private final Map<EntityType<?>, List<ICapabilityProvider<Entity, C, T>>> providers = new IdentityHashMap<>();
    private final ICapabilityProvider<Entity, C, T> fallback;

    EntityCapability(ICapabilityProvider<Entity, C, T> fallback) { this.fallback = fallback; }

    @SuppressWarnings("unchecked")
    <E extends Entity> void register(EntityType<E> type, ICapabilityProvider<? super E, C, T> provider) {
        providers.computeIfAbsent(type, t -> new ArrayList<>()).add((ICapabilityProvider<Entity, C, T>) provider);
    }

    /** What Entity.getCapability answers. */
    public T getCapability(Entity entity, C context) {
        for (ICapabilityProvider<Entity, C, T> p : providers.getOrDefault(entity.getType(), List.of())) {
            T found = p.getCapability(entity, context);
            if (found != null) return found;
        }
        // This fallback is asked once every provider gives null, whereas NeoForge has no such
        // fallback and returns null.
        return fallback.getCapability(entity, context);
    }
}
