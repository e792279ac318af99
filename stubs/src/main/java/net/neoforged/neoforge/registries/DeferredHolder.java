// Stand-in for NeoForge's DeferredHolder: a registry entry known by key before registration, bound when RegisterEvent fires.
package net.neoforged.neoforge.registries;

import java.util.Optional;
import java.util.function.Supplier;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class DeferredHolder<R, T extends R> implements Holder<R>, Supplier<T> {
    protected final ResourceKey<R> key;
    private Holder<R> holder;

    protected DeferredHolder(ResourceKey<R> key) { this.key = key; }

    public static <R, T extends R> DeferredHolder<R, T> create(ResourceKey<? extends Registry<R>> registryKey, ResourceLocation id) {
        return new DeferredHolder<>(ResourceKey.create(registryKey, id));
    }

    /**
     * Binding happens only here, when DeferredRegister registers the entry; NeoForge's holder
     * looks itself up in the registry on access, so a holder made by create alone stays unbound
     * here.
     */
    void bind(Registry<R> registry) { holder = registry.getHolderOrThrow(key); }

    @Override
    public R value() {
        if (holder == null) throw new NullPointerException("Trying to access unbound value: " + key);
        return holder.value();
    }

    @SuppressWarnings("unchecked")
    @Override
    public T get() { return (T) value(); }

    public ResourceLocation getId() { return key.location(); }

    public ResourceKey<R> getKey() { return key; }

    @Override
    public boolean isBound() { return holder != null; }

    @Override
    public Optional<ResourceKey<R>> unwrapKey() { return Optional.of(key); }

    @Override
    public boolean equals(Object o) {
        return this == o || o instanceof Holder<?> h && h.unwrapKey().map(key::equals).orElse(false);
    }

    @Override
    public int hashCode() { return key.hashCode(); }

    @Override
    public String toString() { return "DeferredHolder{" + key + "}"; }
}
