/*
 * Declares the mod's data attachment types on one deferred register under the miralia namespace,
 * and register hands that register to the mod event bus so the types exist before any save data is
 * read. Every type builds its default value from a no-argument constructor and saves through its
 * data class's codec. The three marked copyOnDeath carry their current value over to the respawned
 * player instead of starting fresh. The other three pass a predicate to serialize, so a value
 * whose isEmpty is true is skipped at save time and adds nothing to the stored data.
 */
package com.miralia.somethingfeelsoffremasteredmod.registry;

import com.miralia.somethingfeelsoffremasteredmod.core.director.PlayerDirectorState;
import com.miralia.somethingfeelsoffremasteredmod.core.ledger.Ledger;
import com.miralia.somethingfeelsoffremasteredmod.core.ledger.PlacedBlocks;
import com.miralia.somethingfeelsoffremasteredmod.dream.DreamReturn;
import com.miralia.somethingfeelsoffremasteredmod.world.decay.DecayChunkData;
import com.miralia.somethingfeelsoffremasteredmod.world.props.PropData;

import java.util.function.Supplier;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

public final class ModAttachments {

    private ModAttachments() {}

    /**
     * Every attachment below is queued on this register, so its ids become miralia:ledger,
     * miralia:director and so on; changing the namespace or an id string would leave values saved
     * under the old id unread.
     */
    public static final DeferredRegister<AttachmentType<?>> ATTACHMENT_TYPES =
            DeferredRegister.create(NeoForgeRegistries.Keys.ATTACHMENT_TYPES,
                    "miralia");

    /** Player ledger; kept across death. */
    public static final Supplier<AttachmentType<Ledger>> LEDGER =
            ATTACHMENT_TYPES.register("ledger", () -> AttachmentType
                    .builder(Ledger::new)
                    .serialize(Ledger.CODEC)
                    .copyOnDeath()
                    .build());

    /** Per-player Director state; kept across death. */
    public static final Supplier<AttachmentType<PlayerDirectorState>> DIRECTOR =
            ATTACHMENT_TYPES.register("director", () -> AttachmentType
                    .builder(PlayerDirectorState::new)
                    .serialize(PlayerDirectorState.CODEC)
                    .copyOnDeath()
                    .build());

    /** Where a dreaming player returns to; kept across death. */
    public static final Supplier<AttachmentType<DreamReturn>> DREAM_RETURN =
            ATTACHMENT_TYPES.register("dream_return", () -> AttachmentType
                    .builder(DreamReturn::new)
                    .serialize(DreamReturn.CODEC)
                    .copyOnDeath()
                    .build());

    /** Per-chunk record of player-placed blocks; only saved when non-empty. */
    public static final Supplier<AttachmentType<PlacedBlocks.Data>> PLACED_BLOCKS =
            ATTACHMENT_TYPES.register("placed_blocks", () -> AttachmentType
                    .builder(PlacedBlocks.Data::new)
                    .serialize(PlacedBlocks.Data.CODEC, d -> !d.isEmpty())
                    .build());

    /** Per-chunk props; only saved when non-empty. */
    public static final Supplier<AttachmentType<PropData>> PROPS =
            ATTACHMENT_TYPES.register("props", () -> AttachmentType
                    .builder(PropData::new)
                    .serialize(PropData.CODEC, d -> !d.isEmpty())
                    .build());

    /** Per-chunk decay data; only saved when non-empty. */
    public static final Supplier<AttachmentType<DecayChunkData>> DECAY =
            ATTACHMENT_TYPES.register("decay", () -> AttachmentType
                    .builder(DecayChunkData::new)
                    .serialize(DecayChunkData.CODEC, d -> !d.isEmpty())
                    .build());

    /**
     * Must be given the mod event bus during mod construction; until this runs, none of the
     * attachment types above are in the registry.
     */
    public static void register(IEventBus modBus) {
        ATTACHMENT_TYPES.register(modBus);
    }
}
