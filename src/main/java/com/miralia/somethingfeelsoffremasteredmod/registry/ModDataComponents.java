/*
 * Defines the item data components the mod puts on stacks: a playbill edition number and a
 * document record made of an owner UUID and a document kind. Each component has a persistent codec
 * for saving and a stream codec for network sync. document and isOwnedBy read the document
 * component back from a stack, and ownership only fails when a component is present with a
 * different owner.
 */
package com.miralia.somethingfeelsoffremasteredmod.registry;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.miralia.somethingfeelsoffremasteredmod.core.ledger.LedgerCodecs;

import io.netty.buffer.ByteBuf;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ModDataComponents {

    private ModDataComponents() {}

    /** Which kind of document a stack carries. */
    public enum DocumentKind {
        PROMPT_BOOK, PLAYBILL, SCRIPT_PAGE;

        /**
         * Cached once because values() returns a new array on every call, and byOrdinal may run
         * for every synced stack.
         */
        private static final DocumentKind[] VALUES = values();

        /**
         * With three kinds, -1 resolves to PROMPT_BOOK and 7 to SCRIPT_PAGE instead of throwing an
         * index error.
         */
        public static DocumentKind byOrdinal(int i) {
            // lenient resolution: unknown ordinal -> clamp, never throw
            return VALUES[Math.max(0, Math.min(VALUES.length - 1, i))];
        }
    }

    /**
     * The saved form decodes kind through LedgerCodecs.lenientEnum with PROMPT_BOOK as its
     * default, while the network form sends the kind's ordinal.
     */
    public record SfoDocument(UUID owner, DocumentKind kind) {
        public static final Codec<SfoDocument> CODEC = RecordCodecBuilder.create(i -> i.group(
                UUIDUtil.CODEC.fieldOf("owner").forGetter(SfoDocument::owner),
                LedgerCodecs.lenientEnum(DocumentKind.class, DocumentKind.PROMPT_BOOK)
                        .fieldOf("kind").forGetter(SfoDocument::kind)
        ).apply(i, SfoDocument::new));

        /**
         * Kinds travel as their ordinal, so reordering DocumentKind changes which kind a given
         * number means on both ends.
         */
        public static final StreamCodec<ByteBuf, SfoDocument> STREAM_CODEC = StreamCodec.composite(
                UUIDUtil.STREAM_CODEC, SfoDocument::owner,
                ByteBufCodecs.VAR_INT.map(DocumentKind::byOrdinal, DocumentKind::ordinal),
                SfoDocument::kind,
                SfoDocument::new
        );
    }

    /**
     * Component ids become miralia:playbill_edition and miralia:sfo_document.
     */
    public static final DeferredRegister.DataComponents DATA_COMPONENTS =
            DeferredRegister.createDataComponents("miralia");

    /** Which edition (1 to 3) a playbill is pinned to. */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<Integer>> PLAYBILL_EDITION =
            DATA_COMPONENTS.registerComponentType("playbill_edition", builder -> builder
                    .persistent(Codec.intRange(1, 3))
                    .networkSynchronized(ByteBufCodecs.VAR_INT));

    public static final DeferredHolder<DataComponentType<?>, DataComponentType<SfoDocument>> SFO_DOCUMENT =
            DATA_COMPONENTS.registerComponentType("sfo_document", builder -> builder
                    .persistent(SfoDocument.CODEC)
                    .networkSynchronized(SfoDocument.STREAM_CODEC));

    /**
     * Empty when the stack has no document component.
     */
    public static Optional<SfoDocument> document(ItemStack stack) {
        return Optional.ofNullable(stack.get(SFO_DOCUMENT.get()));
    }

    /** True if no document, or the document belongs to this player. Unsigned reads as yours. */
    public static boolean isOwnedBy(ItemStack stack, net.minecraft.world.entity.player.Player player) {
        // An owner mismatch is the only way this returns false.
        return document(stack).map(d -> d.owner().equals(player.getUUID())).orElse(true);
    }

    public static void register(IEventBus modBus) {
        DATA_COMPONENTS.register(modBus);
    }
}
