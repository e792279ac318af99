// Stand-in for Minecraft's Registry: a map id -> value with numeric ids, holders and tags.
package net.minecraft.core;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

public class Registry<T> implements Iterable<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final ResourceLocation defaultKey;
    private final Map<ResourceLocation, Holder.Reference<T>> byLocation = new LinkedHashMap<>();
    private final Map<T, Holder.Reference<T>> byValue = new IdentityHashMap<>();
    private final List<T> byId = new ArrayList<>();
    private final Map<T, Integer> toId = new IdentityHashMap<>();

    public Registry(ResourceKey<? extends Registry<T>> key) { this(key, null); }

    /** A defaulted registry answers unknown ids and values with the entry {@code defaultKey}. */
    public Registry(ResourceKey<? extends Registry<T>> key, ResourceLocation defaultKey) { this.key = key; this.defaultKey = defaultKey; }

    public static <V, T extends V> T register(Registry<V> registry, String name, T value) { return register(registry, ResourceLocation.parse(name), value); }
    public static <V, T extends V> T register(Registry<V> registry, ResourceLocation id, T value) { registry.add(id, value); return value; }
    public static <V, T extends V> T register(Registry<V> registry, ResourceKey<V> key, T value) { registry.add(key.location(), value); return value; }
    public static <T> Holder.Reference<T> registerForHolder(Registry<T> registry, ResourceLocation id, T value) { return registry.add(id, value); }

    /**
     * This stub has no frozen state and does not reject a value that is already registered, while
     * the game throws in both cases. Here a second add of one value gets a new id, and getId and
     * getKey then answer for the later entry.
     */
    private Holder.Reference<T> add(ResourceLocation id, T value) {
        if (byLocation.containsKey(id)) throw new IllegalStateException("Adding duplicate key '" + id + "' to registry " + key.location());
        Holder.Reference<T> ref = new Holder.Reference<>(ResourceKey.create(key, id), value);
        byLocation.put(id, ref);
        byValue.put(value, ref);
        toId.put(value, byId.size());
        byId.add(value);
        return ref;
    }

    public ResourceKey<? extends Registry<T>> key() { return key; }

    public ResourceLocation getKey(T value) {
        Holder.Reference<T> ref = byValue.get(value);
        return ref != null ? ref.key().location() : defaultKey;
    }
    public T get(ResourceLocation id) {
        Holder.Reference<T> ref = byLocation.get(id);
        if (ref == null && defaultKey != null) ref = byLocation.get(defaultKey);
        return ref == null ? null : ref.value();
    }
    public T get(ResourceKey<T> k) { return get(k.location()); }
    public Optional<T> getOptional(ResourceLocation id) { return Optional.ofNullable(byLocation.get(id)).map(Holder.Reference::value); }
    public Optional<T> getOptional(ResourceKey<T> k) { return getOptional(k.location()); }
    public boolean containsKey(ResourceLocation id) { return byLocation.containsKey(id); }
    /**
     * On a defaulted registry this stub still gives -1 for an unknown value, where the game gives
     * the default entry's id.
     */
    public int getId(T value) { return toId.getOrDefault(value, -1); }
    /**
     * On a defaulted registry this stub still gives null for an out-of-range id, where the game
     * gives the default entry.
     */
    public T byId(int id) { return id >= 0 && id < byId.size() ? byId.get(id) : null; }
    public int size() { return byId.size(); }

    public Optional<Holder.Reference<T>> getHolder(ResourceKey<T> k) { return getHolder(k.location()); }
    public Optional<Holder.Reference<T>> getHolder(ResourceLocation id) { return Optional.ofNullable(byLocation.get(id)); }
    public Holder.Reference<T> getHolderOrThrow(ResourceKey<T> k) { return getHolder(k).orElseThrow(() -> new IllegalStateException("Missing key in " + key.location() + ": " + k)); }
    public Holder<T> wrapAsHolder(T value) { Holder.Reference<T> ref = byValue.get(value); return ref != null ? ref : Holder.direct(value); }
    public HolderLookup.RegistryLookup<T> asLookup() {
        return new HolderLookup.RegistryLookup<T>() {
            public ResourceKey<? extends Registry<T>> key() { return key; }
            public Optional<Holder.Reference<T>> get(ResourceKey<T> k) { return getHolder(k); }
            public Stream<Holder.Reference<T>> listElements() { return holders(); }
        };
    }
    public Stream<Holder.Reference<T>> holders() { return byLocation.values().stream(); }

    public Optional<HolderSet.Named<T>> getTag(TagKey<T> tag) {
        List<Holder<T>> members = byLocation.values().stream().filter(h -> h.is(tag)).collect(Collectors.toList());
        return members.isEmpty() ? Optional.empty() : Optional.of(new HolderSet.Named<>(tag, members));
    }

    public Set<ResourceLocation> keySet() { return byLocation.keySet(); }
    public Set<Map.Entry<ResourceKey<T>, T>> entrySet() {
        Map<ResourceKey<T>, T> m = new LinkedHashMap<>();
        for (Holder.Reference<T> r : byLocation.values()) m.put(r.key(), r.value());
        return m.entrySet();
    }
    public Stream<T> stream() { return byId.stream(); }
    @Override public Iterator<T> iterator() { return byId.iterator(); }
    @Override public String toString() { return "Registry[" + key.location() + "]"; }
}
