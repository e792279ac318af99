/*
 * Builds a lookup from a fixed list of vanilla blocks to prop copies that are registered under the
 * "miralia" namespace. The static block queues each copy on the deferred register as it fills the
 * lookup map. The props exist only after register has attached that register to the mod bus and
 * the block registry event has run.
 */
package com.miralia.somethingfeelsoffremasteredmod.dream;

import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * The prop copies of a fixed set of vanilla blocks, each registered as
 * {@code wings_<id>}.
 */
public final class WingsProps {
    private WingsProps() {}

    public static final DeferredRegister.Blocks BLOCKS =
            DeferredRegister.createBlocks("miralia");

    /**
     * Identity-keyed, so lookups must pass the exact vanilla Block instance.
     */
    private static final Map<Block, DeferredBlock<WingsPropBlock>> BY_ORIGINAL = new IdentityHashMap<>();

    static {
        prop("hopper", Blocks.HOPPER);
        prop("dropper", Blocks.DROPPER);
        prop("dispenser", Blocks.DISPENSER);
        prop("crafter", Blocks.CRAFTER);
        prop("furnace", Blocks.FURNACE);
        prop("smoker", Blocks.SMOKER);
        prop("blast_furnace", Blocks.BLAST_FURNACE);
        prop("brewing_stand", Blocks.BREWING_STAND);
        prop("composter", Blocks.COMPOSTER);
        prop("campfire", Blocks.CAMPFIRE);
        prop("soul_campfire", Blocks.SOUL_CAMPFIRE);
        prop("jukebox", Blocks.JUKEBOX);
        prop("chiseled_bookshelf", Blocks.CHISELED_BOOKSHELF);
    }

    private static void prop(String id, Block original) {
        // The supplier delays building the WingsPropBlock until registration, so "hopper" becomes
        // wings_hopper at that point.
        BY_ORIGINAL.put(original, BLOCKS.register("wings_" + id, () -> new WingsPropBlock(original)));
    }

    public static void register(IEventBus modBus) {
        BLOCKS.register(modBus);
    }

    /**
     * The prop for {@code original}, or null if it has none or it is not
     * registered yet.
     */
    public static @Nullable WingsPropBlock propFor(Block original) {
        DeferredBlock<WingsPropBlock> prop = BY_ORIGINAL.get(original);
        // Checking isBound keeps get from being called before the registry event has filled the
        // entry.
        return prop != null && prop.isBound() ? prop.get() : null;
    }

    public static Collection<Block> originals() {
        // A read-only view of the keys, which the static block alone fills.
        return Collections.unmodifiableSet(BY_ORIGINAL.keySet());
    }
}
