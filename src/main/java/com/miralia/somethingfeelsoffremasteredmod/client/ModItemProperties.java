package com.miralia.somethingfeelsoffremasteredmod.client;

import com.miralia.somethingfeelsoffremasteredmod.item.PlaybillEdition;
import com.miralia.somethingfeelsoffremasteredmod.item.PlaybillItem;
import com.miralia.somethingfeelsoffremasteredmod.registry.ModItems;

import net.minecraft.client.renderer.item.ItemProperties;
import net.minecraft.resources.ResourceLocation;

/**
 * Client-side item properties — the numeric predicates a model's {@code overrides} use to pick a
 * model variant from the item instance.
 */
public final class ModItemProperties {
    public static final ResourceLocation PLAYBILL_EDITION = ResourceLocation.fromNamespaceAndPath(
            "miralia", "edition");

    private ModItemProperties() {}

    /**
     * Must run after the item registry is populated, because the held item is resolved here.
     * Overrides matching edition 1 select the closing-night model.
     */
    public static void register() {
        // edition: 1 for the closing-night print, 0 for every other edition.
        ItemProperties.register(ModItems.PLAYBILL.get(), PLAYBILL_EDITION,
                (stack, level, entity, seed) -> PlaybillItem.edition(stack) == PlaybillEdition.CLOSING_NIGHT
                        ? 1f
                        : 0f);
    }
}
