// Stand-in for Minecraft's RegistryAccess: every registry of a game, built-in and data-driven.
package net.minecraft.core;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;

public interface RegistryAccess extends HolderLookup.Provider {
    /** The stand-in's one registry access: the built-in registries, plus data-driven ones (painting
     *  variants, dimension types, biomes...) made empty on first use for their owners to fill. */
    RegistryAccess BUILTIN = new RegistryAccess() {
        private final Map<ResourceKey<?>, Registry<?>> data = new HashMap<>();

        @SuppressWarnings("unchecked")
        @Override public <E> Optional<Registry<E>> registry(ResourceKey<? extends Registry<? extends E>> key) {
            Registry<?> r = BuiltInRegistries.REGISTRY.get(key.location());
            if (r == null) r = data.computeIfAbsent(key, k -> new Registry<>((ResourceKey<Registry<Object>>) k));
            return Optional.of((Registry<E>) r);
        }
    };

    <E> Optional<Registry<E>> registry(ResourceKey<? extends Registry<? extends E>> key);

    default <E> Registry<E> registryOrThrow(ResourceKey<? extends Registry<? extends E>> key) {
        return this.<E>registry(key).orElseThrow(() -> new IllegalStateException("Missing registry: " + key));
    }

    @Override
    default <T> Optional<HolderLookup.RegistryLookup<T>> lookup(ResourceKey<? extends Registry<? extends T>> key) {
        return this.<T>registry(key).map(Registry::asLookup);
    }
}
