// Stand-in for Minecraft's Holder: a reference to a (registered or direct) value.
package net.minecraft.core;

import java.util.Optional;
import java.util.stream.Stream;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.tags.TagTable;

public interface Holder<T> {
    T value();
    Optional<ResourceKey<T>> unwrapKey();

    /**
     * Always true here; in the game a Reference counts as bound only once its value has been set.
     */
    default boolean isBound() { return true; }
    default boolean is(ResourceLocation id) { return unwrapKey().map(k -> k.location().equals(id)).orElse(false); }
    default boolean is(ResourceKey<T> key) { return unwrapKey().map(k -> k == key).orElse(false); }
    default boolean is(TagKey<T> tag) { return unwrapKey().map(k -> TagTable.contains(tag, k)).orElse(false); }
    default Stream<TagKey<T>> tags() { return unwrapKey().map(TagTable::tagsOf).orElse(Stream.empty()); }

    static <T> Holder<T> direct(T value) { return new Direct<>(value); }

    record Direct<T>(T value) implements Holder<T> {
        @Override public Optional<ResourceKey<T>> unwrapKey() { return Optional.empty(); }
    }

    class Reference<T> implements Holder<T> {
        private final ResourceKey<T> key;
        private final T value;

        Reference(ResourceKey<T> key, T value) { this.key = key; this.value = value; }

        public ResourceKey<T> key() { return key; }
        @Override public T value() { return value; }
        @Override public Optional<ResourceKey<T>> unwrapKey() { return Optional.of(key); }
        @Override public String toString() { return "Reference{" + key + "=" + value + "}"; }
    }
}
