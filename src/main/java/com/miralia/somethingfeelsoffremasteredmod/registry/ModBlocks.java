/*
 * Registers the mod's blocks on one block register under the miralia namespace, each with its
 * collision, sound, light, tool and piston behaviour set in its Properties. ModItems wraps each of
 * these five blocks in a plain block item, and ModBlockEntities binds GHOST_LIGHT to its block
 * entity type. register also passes the same bus to WingsProps, so one call covers both.
 */
package com.miralia.somethingfeelsoffremasteredmod.registry;

import com.miralia.somethingfeelsoffremasteredmod.block.GhostLightBlock;
import com.miralia.somethingfeelsoffremasteredmod.block.ScratchedStoneBlock;
import com.miralia.somethingfeelsoffremasteredmod.block.SpikeMarkBlock;
import com.miralia.somethingfeelsoffremasteredmod.block.WitheredGrassBlock;
import com.miralia.somethingfeelsoffremasteredmod.dream.WingsProps;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.util.DeferredSoundType;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ModBlocks {

    private ModBlocks() {}

    /**
     * Block ids here become miralia:spike_mark, miralia:ghost_light and so on, and ModItems reuses
     * them for the matching block items.
     */
    public static final DeferredRegister.Blocks BLOCKS =
            DeferredRegister.createBlocks("miralia");

    /** Tape sound set: peel on break and place, wool for step, hit and fall. */
    private static final net.neoforged.neoforge.common.util.DeferredSoundType TAPE =
            new net.neoforged.neoforge.common.util.DeferredSoundType(
                    0.8f, 1.0f,
                    ModSounds.TAPE_PEEL, () -> SoundEvents.WOOL_STEP,
                    ModSounds.TAPE_PEEL, () -> SoundEvents.WOOL_HIT, () -> SoundEvents.WOOL_FALL);

    /**
     * Has no collision box, breaks instantly and does not hide the faces of neighbouring blocks;
     * through TAPE every one of its sounds plays at volume 0.8 and pitch 1.0.
     */
    public static final DeferredBlock<SpikeMarkBlock> SPIKE_MARK = BLOCKS.registerBlock("spike_mark",
            SpikeMarkBlock::new,
            BlockBehaviour.Properties.of()
                    .mapColor(MapColor.SNOW)
                    .noCollission()
                    .instabreak()
                    .noOcclusion()
                    .randomTicks() // isRandomlyTicking is derived from this
                    .sound(TAPE)
                    .pushReaction(PushReaction.DESTROY)); // pistons break it

    /**
     * Light comes only from the LIT state property, so toggling that property is what turns it on
     * and off; strength 1.5 sets both hardness and blast resistance, and without the correct tool
     * it drops nothing when broken.
     */
    public static final DeferredBlock<GhostLightBlock> GHOST_LIGHT = BLOCKS.registerBlock("ghost_light",
            GhostLightBlock::new,
            BlockBehaviour.Properties.of()
                    .mapColor(MapColor.METAL)
                    .strength(1.5f)
                    .requiresCorrectToolForDrops()
                    .sound(SoundType.LANTERN)
                    // lit: 12 (not lantern's 15)
                    .lightLevel(state -> state.getValue(GhostLightBlock.LIT) ? 12 : 0)
                    .noOcclusion()
                    .pushReaction(PushReaction.DESTROY));

    /**
     * Copies every stone property, changing only the map colour, and uses the plain Block class
     * with no behaviour of its own.
     */
    public static final DeferredBlock<Block> PALE_STONE = BLOCKS.registerSimpleBlock("pale_stone",
            BlockBehaviour.Properties.ofFullCopy(Blocks.STONE).mapColor(MapColor.QUARTZ));

    /**
     * Hardness and blast resistance are both 0.6, and unlike the stone-based blocks it sets no
     * tool requirement for drops.
     */
    public static final DeferredBlock<WitheredGrassBlock> WITHERED_GRASS_BLOCK = BLOCKS.registerBlock("withered_grass_block",
            WitheredGrassBlock::new,
            BlockBehaviour.Properties.of()
                    .mapColor(MapColor.TERRACOTTA_YELLOW)
                    .strength(0.6f)
                    .sound(SoundType.GRASS));

    /**
     * Takes stone's properties unchanged; its mark count lives in the MARKS state property, which
     * ModCreativeTabs presets on the stacks it offers.
     */
    public static final DeferredBlock<ScratchedStoneBlock> SCRATCHED_STONE = BLOCKS.registerBlock("scratched_stone",
            ScratchedStoneBlock::new,
            BlockBehaviour.Properties.ofFullCopy(Blocks.STONE));

    /**
     * Registering WingsProps here ties it to block registration, so a caller needs only this one
     * call.
     */
    public static void register(IEventBus modBus) {
        BLOCKS.register(modBus);
        WingsProps.register(modBus);
    }
}
