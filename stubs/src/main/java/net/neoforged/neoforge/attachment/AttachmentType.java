// Stand-in for NeoForge's AttachmentType: a kind of data attached to entities or chunks (default, codec, copy on death).
package net.neoforged.neoforge.attachment;

import com.mojang.serialization.Codec;
import java.util.function.Predicate;
import java.util.function.Supplier;

public final class AttachmentType<T> {
    final Supplier<T> defaultValue;
    final Codec<T> codec;
    final Predicate<? super T> shouldSerialize;
    final boolean copyOnDeath;

    private AttachmentType(Builder<T> b) {
        defaultValue = b.defaultValue;
        codec = b.codec;
        shouldSerialize = b.shouldSerialize;
        copyOnDeath = b.copyOnDeath;
    }

    public static <T> Builder<T> builder(Supplier<T> defaultValueSupplier) { return new Builder<>(defaultValueSupplier); }

    public static class Builder<T> {
        private final Supplier<T> defaultValue;
        private Codec<T> codec;
        private Predicate<? super T> shouldSerialize = t -> true;
        private boolean copyOnDeath;

        private Builder(Supplier<T> defaultValue) { this.defaultValue = defaultValue; }

        public Builder<T> serialize(Codec<T> codec) { return serialize(codec, t -> true); }

        public Builder<T> serialize(Codec<T> codec, Predicate<? super T> shouldSerialize) {
            this.codec = codec;
            this.shouldSerialize = shouldSerialize;
            return this;
        }

        /**
         * This sets the flag even when no codec is set, whereas NeoForge throws
         * IllegalStateException unless serialize was called first.
         */
        public Builder<T> copyOnDeath() {
            copyOnDeath = true;
            return this;
        }

        public AttachmentType<T> build() { return new AttachmentType<>(this); }
    }
}
