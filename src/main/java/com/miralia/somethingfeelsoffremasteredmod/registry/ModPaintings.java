package com.miralia.somethingfeelsoffremasteredmod.registry;

import java.util.List;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.decoration.PaintingVariant;

/**
 * Resource keys of the mod's painting variants.
 */
public final class ModPaintings {
    /**
     * Holds constants only and is never instantiated.
     */
    private ModPaintings() { }

    /**
     * Keys live in the painting variant registry under the mod namespace, so "vacancy" becomes
     * miralia:vacancy.
     */
    private static ResourceKey<PaintingVariant> key(String id) {
        return ResourceKey.create(Registries.PAINTING_VARIANT,
                ResourceLocation.fromNamespaceAndPath("miralia", id));
    }

    /**
     * HEARTH_PROGRESSION orders these differently. It puts TWO_OF_YOU before CURTAIN and leaves
     * out BACKDROP, so it does not follow declaration order.
     */
    public static final ResourceKey<PaintingVariant> VACANCY = key("vacancy");
    public static final ResourceKey<PaintingVariant> SOMEONE_HOME = key("someone_home");
    public static final ResourceKey<PaintingVariant> REHEARSAL = key("rehearsal");
    public static final ResourceKey<PaintingVariant> CURTAIN = key("curtain");
    public static final ResourceKey<PaintingVariant> TWO_OF_YOU = key("two_of_you");
    public static final ResourceKey<PaintingVariant> BACKDROP = key("backdrop");

    /** The hearth paintings in the order they progress. */
    public static final List<ResourceKey<PaintingVariant>> HEARTH_PROGRESSION =
            List.of(VACANCY, SOMEONE_HOME, REHEARSAL, TWO_OF_YOU, CURTAIN);

    /** Every painting variant of the mod, in declaration order. */
    public static final List<ResourceKey<PaintingVariant>> ALL = List.of(
            VACANCY, SOMEONE_HOME, REHEARSAL, CURTAIN, TWO_OF_YOU, BACKDROP);
}
