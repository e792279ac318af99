// Stand-in for Minecraft's EntityTypeTest: a test that picks entities of a type (or class) out of a base type.
package net.minecraft.world.level.entity;

import javax.annotation.Nullable;

public interface EntityTypeTest<B, T extends B> {
    static <B, T extends B> EntityTypeTest<B, T> forClass(Class<T> cls) {
        return new EntityTypeTest<>() {
            @Nullable
            @Override
            public T tryCast(B entity) { return cls.isInstance(entity) ? cls.cast(entity) : null; }

            @Override
            public Class<? extends B> getBaseClass() { return cls; }
        };
    }

    @Nullable
    T tryCast(B entity);

    Class<? extends B> getBaseClass();
}
