/*
 * Integration tests of shields, the mod's blocks and its status effects in a running game. The
 * client is set to reduced flashing, which makes the ghost light's stutter a single dip that a
 * per-tick sample can catch. The tests are unordered and each uses its own coordinates and hotbar
 * slots. level() and at() read block states on the server side, while the client's copy is read
 * directly where the test needs what the player sees.
 */
package com.miralia.somethingfeelsoffremasteredmod.jobs;

import static org.junit.jupiter.api.Assertions.*;

import com.miralia.somethingfeelsoffremasteredmod.block.GhostLightBlock;
import com.miralia.somethingfeelsoffremasteredmod.block.GhostLightIndex;
import com.miralia.somethingfeelsoffremasteredmod.block.ScratchedStoneBlock;
import com.miralia.somethingfeelsoffremasteredmod.core.descent.DescentPhase;
import com.miralia.somethingfeelsoffremasteredmod.core.director.TensionModel;
import com.miralia.somethingfeelsoffremasteredmod.core.safety.PendingShield;
import com.miralia.somethingfeelsoffremasteredmod.core.safety.ShieldManager;
import com.miralia.somethingfeelsoffremasteredmod.dream.WingsPropBlock;
import com.miralia.somethingfeelsoffremasteredmod.dream.WingsProps;
import com.miralia.somethingfeelsoffremasteredmod.registry.ModBlocks;
import com.miralia.somethingfeelsoffremasteredmod.registry.ModEffects;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.AbstractFurnaceBlock;
import net.minecraft.world.level.block.state.BlockState;
import org.junit.jupiter.api.*;

/** Shields, the mod's blocks and its effects. */
class BlocksEffectsJobTest extends GameSession {
    /** Reduced flashing: the ghost light's stutter is one dip, not a pattern sampled on the real-time clock. */
    @Override
    String clientConfig() { return "[accessibility]\n\treducedFlashing = true\n"; }

    static ServerLevel level() { return game.player().serverLevel(); }

    static BlockState at(int x, int y, int z) { return level().getBlockState(new BlockPos(x, y, z)); }

    @Test
    void shieldedPlayerTakesNoDamageUntilTheClientEndsIt() {
        // This command opens a shield on the player, and the first active one is kept so its start
        // tick and limit can be checked later.
        game.run("/sfo meta longsave");
        PendingShield shield = ShieldManager.active(game.player()).get(0);
        float health = game.player().getHealth();
        // While shielded, the damage command is refused outright and health stays the same.
        assertTrue(game.run("/damage Dev 4").get(0).contains("Unable to damage Dev"));
        assertEquals(health, game.player().getHealth());
        // This polls for up to 600 ticks, in steps of 10, until the shield lifts.
        for (int i = 0; i < 60 && ShieldManager.isShielded(game.player()); i++) game.run("wait 10");
        assertFalse(ShieldManager.isShielded(game.player()));
        // The elapsed ticks stay below maxTicks, which shows that the client ended the shield and
        // not the timeout.
        assertTrue(game.server.getTickCount() - shield.startTick() < shield.maxTicks(), "ended by the client, not the watchdog");
        game.run("/damage Dev 4");
        // Once the shield is gone, the same 4 damage lands in full.
        assertEquals(health - 4, game.player().getHealth(), 0.01f);
    }

    @Test
    void ghostLightBurnsWhenPlacedAndGoesOutByHand() {
        BlockPos pos = new BlockPos(2, 64, 2);
        game.run("place miralia:ghost_light 2 64 2");
        // A placed ghost light starts lit, is recorded in the per-level index, and is the third
        // line of the hearth report.
        assertTrue(at(2, 64, 2).getValue(GhostLightBlock.LIT));
        assertTrue(GhostLightIndex.get(level()).isLit(pos));
        assertTrue(game.run("/sfo hearth show").get(2).contains("Ghost light: 2, 64, 2"));
        // a perceived cue near a lit light makes it flicker (here: one dip) on the client; from phase 1 to 3 it wards off tension
        game.run("/sfo phase set 2");
        assertTrue(game.run("/sfo event trigger footfall Dev force").get(0).contains("Delivered"));
        boolean stuttered = false;
        // This samples the client's copy every tick for 60 ticks. A single unlit tick counts as a
        // stutter, and the server's state must stay lit.
        for (int i = 0; i < 60; i++) {
            game.run("wait 1");
            stuttered |= !game.client.level.getBlockState(pos).getValue(GhostLightBlock.LIT);
        }
        assertTrue(stuttered, "the client saw the light stutter");
        assertTrue(at(2, 64, 2).getValue(GhostLightBlock.LIT));
        // The tension delta is measured while the light burns. Putting it out raises the delta by
        // exactly 0.3, which is the size of the ward.
        float warded = TensionModel.secondDelta(game.player(), DescentPhase.OBSERVED);
        assertTrue(said(game.run("use 2 64 2"), "[sound] miralia:ghost_light_die at 2.5 64.5 2.5 vol "));
        assertFalse(GhostLightIndex.get(level()).isLit(pos));
        assertEquals(0.3f, TensionModel.secondDelta(game.player(), DescentPhase.OBSERVED) - warded, 1e-4f);
        game.run("use 2 64 2");
        game.run("break 2 64 2");
        // After the light is used again and broken, the index holds no entries.
        assertEquals(0, GhostLightIndex.get(level()).size());
    }

    @Test
    void spikeMarksWashAwayUnlessPermanent() {
        game.run("place miralia:spike_mark 6 64 6");
        game.run("place miralia:spike_mark[permanent=true] 7 64 6");
        game.run("/give Dev minecraft:water_bucket 1");
        game.run("hold 0");
        // Slot 0 holds the first bucket. Water poured on a plain spike mark replaces it with
        // water.
        game.run("use 6 64 6");
        assertTrue(at(6, 64, 6).is(Blocks.WATER));
        game.run("/give Dev minecraft:water_bucket 1");
        game.run("hold 1");
        // The second bucket, in slot 1, leaves the permanent mark in place.
        game.run("use 7 64 6");
        assertTrue(at(7, 64, 6).is(ModBlocks.SPIKE_MARK.get()));
    }

    @Test
    void witheredGrassTillsAndFlattensAndStonesKeepTheirMarks() {
        game.run("/setblock 8 63 8 miralia:withered_grass_block");
        game.run("/setblock 9 63 8 miralia:withered_grass_block");
        game.run("/give Dev minecraft:iron_hoe");
        game.run("/give Dev minecraft:iron_shovel");
        game.run("hold 2");
        // The hoe in slot 2 tills withered grass to farmland, and the shovel in slot 3 flattens it
        // to a dirt path.
        game.run("use 8 63 8");
        game.run("hold 3");
        game.run("use 9 63 8");
        assertTrue(at(8, 63, 8).is(Blocks.FARMLAND));
        assertTrue(at(9, 63, 8).is(Blocks.DIRT_PATH));

        game.run("place miralia:scratched_stone 10 64 10");
        // A placed scratched stone starts with 1 mark. Asking for 9 marks gives 5, so the count is
        // capped.
        assertEquals(1, at(10, 64, 10).getValue(ScratchedStoneBlock.MARKS));
        assertEquals(5, ModBlocks.SCRATCHED_STONE.get().withMarks(9).getValue(ScratchedStoneBlock.MARKS));
        assertEquals(Blocks.STONE.defaultDestroyTime(), ModBlocks.PALE_STONE.get().defaultDestroyTime());

        WingsPropBlock prop = WingsProps.propFor(Blocks.FURNACE);
        BlockState furnace = Blocks.FURNACE.defaultBlockState().setValue(AbstractFurnaceBlock.FACING, Direction.EAST);
        // Mimicking a furnace and asking for the original back keeps its facing, so the round trip
        // loses no state.
        assertEquals(furnace, prop.original(prop.mimic(furnace)));
    }

    @Test
    void sleeplessSlowsBreakingUntilSleptOff() {
        game.run("hold 8");
        game.run("place minecraft:stone 12 64 12");
        game.run("place minecraft:stone 13 64 12");
        // Slot 8 is used to time mining. A stone takes 150 ticks at first, and 167 ticks once the
        // three effects are applied.
        assertTrue(game.run("mine 12 64 12").get(0).endsWith("takes 150 ticks"));
        game.run("/effect give Dev miralia:sleepless 6000");
        game.run("/effect give Dev miralia:uneasy 600");
        game.run("/effect give Dev miralia:misremembering 600");
        assertTrue(game.run("mine 13 64 12").get(0).endsWith("takes 167 ticks"));
        // One tick lets the effects sync to the client before the client player is checked.
        game.run("wait 1");
        assertTrue(game.client.player.hasEffect(ModEffects.UNEASY) && game.client.player.hasEffect(ModEffects.MISREMEMBERING));

        game.run("place minecraft:red_bed 1 64 1");
        game.run("/tp Dev 1 64 0");
        // Setting the time to 13000 makes it night, so the bed can be used.
        game.run("/time set 13000");
        game.run("use 1 64 1");
        game.run("sleep");
        // Sleeping clears sleepless but leaves uneasy in place.
        assertFalse(game.player().hasEffect(ModEffects.SLEEPLESS));
        assertTrue(game.player().hasEffect(ModEffects.UNEASY));
    }
}
