/*
 * Ordered integration tests of decay: a withering run and its revert, a scratched stone at a death
 * site, the engine withering by itself outside the player's view, and a passage scar spreading
 * netherrack. A chance of 1.0 makes every dug tunnel leave a scar. State carries between tests:
 * test 2 leaves the player at phase 4, standing at 60.5 64 69.5 and facing +z, which test 3 relies
 * on.
 */
package com.miralia.somethingfeelsoffremasteredmod.jobs;

import static org.junit.jupiter.api.Assertions.*;

import com.miralia.somethingfeelsoffremasteredmod.registry.ModBlocks;
import com.miralia.somethingfeelsoffremasteredmod.world.decay.PassageScars;
import com.miralia.somethingfeelsoffremasteredmod.world.decay.WitheringEngine;
import com.miralia.somethingfeelsoffremasteredmod.world.decay.WitheringSavedData;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.*;

/** The withering engine, scratched stones at death sites, revert. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class DecayJobTest extends GameSession {
    /** Every dug tunnel loops, so a survived passage leaves a scar to spread from. */
    @Override
    String serverConfig() { return "[passage]\n\tchance = 1.0\n"; }

    /** Grass blocks on the surface within two chunks of the spawn chunk. */
    static int grass() {
        // x and z run from -32 to 47, covering chunks -2 to 2: a 5-by-5 area, or 25 chunks, at the
        // surface layer y 63.
        int n = 0;
        for (int x = -32; x < 48; x++)
            for (int z = -32; z < 48; z++)
                if (game.player().level().getBlockState(new BlockPos(x, 63, z)).is(Blocks.GRASS_BLOCK)) n++;
        return n;
    }

    @Test
    @Order(1)
    void runWithersTheGroundAndRevertRestoresIt() {
        int before = grass();
        // The radius argument is capped at 32, so 40 is refused before anything runs.
        has(run("/sfo decay run 40 300"), "Integer must not be more than 32, found 40");
        has(run("/sfo decay status"), "Decay engine dormant · tier 0");
        String out = run("/sfo decay run 2 300", "wait 20");
        assertTrue(out.contains("Withering up to 300 blocks within 2 chunks at stage 1"), out);
        assertTrue(out.contains("Withering done: 300 of 300 blocks changed."), out);
        // Exactly 300 grass blocks are lost, one for each changed block reported.
        assertEquals(before - 300, grass());
        // A revert within radius 2 covers the same 25 chunks and restores every block.
        has(run("/sfo decay revert 2"), "Reverted 300 blocks in 25 chunks, 0 stones removed.");
        assertEquals(before, grass());
    }

    @Test
    @Order(2)
    void aDeathSiteGetsAScratchedStoneThatRevertTakesBack() {
        // Stones need phase 4 and a confirmed owner (the prompt book placed) listening 5..14 blocks away, unwatched.
        run("/sfo phase set 4", "/sfo event trigger prompt_book Dev force", "/tp Dev 60 64 60", "/damage Dev 100", "respawn",
                "/tp Dev 60.5 64 69.5", "look 0 0");
        // 400 ticks give the stone time to be scratched while the player stands 9 blocks from the
        // death site and looks away.
        String out = run("wait 400");
        assertTrue(out.contains("miralia:stone_scratch"), out);
        List<net.minecraft.core.GlobalPos> stones = WitheringSavedData.get(game.server).stones();
        // A single death yields exactly one recorded stone.
        assertEquals(1, stones.size());
        BlockPos stone = stones.get(0).pos();
        assertTrue(game.player().level().getBlockState(stone).is(ModBlocks.SCRATCHED_STONE.get()));
        // From phase 4 on chat lines may drift a word (the client's text corruption): the state is read instead.
        assertTrue(WitheringSavedData.get(game.server).sites().get(0).stone());
        run("/sfo decay revert 2");
        assertTrue(WitheringSavedData.get(game.server).stones().isEmpty());
        assertFalse(game.player().level().getBlockState(stone).is(ModBlocks.SCRATCHED_STONE.get()));
    }

    @Test
    @Order(3)
    void theEngineWithersOnItsOwnButNeverInView() {
        assertTrue(WitheringEngine.active(game.server));
        // The player stands at 60.5 64 69.5 facing +z: the ground right in view stays, the ground behind withers.
        run("/sfo decay revert 2", "wait 600");
        int ahead = 0, behind = 0;
        for (int x = 50; x <= 70; x++)
            for (int d = 8; d <= 30; d++) {
                boolean withered = !game.player().level().getBlockState(new BlockPos(x, 63, 69 + d)).is(Blocks.GRASS_BLOCK);
                // "Ahead" is x from 58 to 62 and z from 77 to 83, in the player's line of sight.
                // "Behind" is x from 50 to 70 and z from 39 to 61.
                if (Math.abs(x - 60) <= 2 && d <= 14 && withered) ahead++;
                if (!game.player().level().getBlockState(new BlockPos(x, 63, 69 - d)).is(Blocks.GRASS_BLOCK)) behind++;
            }
        assertEquals(0, ahead);
        assertTrue(behind > 0, "nothing withered behind the player");
    }

    static int netherrack() {
        int n = 0;
        // The box spans x and z from -16 to 16 and y from 34 to 66, around the tunnel below.
        for (BlockPos p : BlockPos.betweenClosed(-16, 34, -16, 16, 66, 16))
            if (game.player().level().getBlockState(p).is(Blocks.NETHERRACK)) n++;
        return n;
    }

    @Test
    @Order(4)
    void aPassageScarSpreadsNetherGroundAndRevertHealsIt() {
        run("/sfo phase set 3");
        // Two blocks high at y 50 and 51, the tunnel runs at x 0 for z 0 to 24, dug while in phase
        // 3.
        for (int z = 0; z <= 24; z++) run("break 0 50 " + z, "break 0 51 " + z);
        run("/tp Dev 0.5 50 0.5", "walk 0.5 50 22.5");
        // Walking the tunnel leaves scar counts of {1, 1}.
        assertArrayEquals(new int[] {1, 1}, PassageScars.scarCounts(game.server));
        // Phase 4 and 600 ticks let the scar spread netherrack.
        run("/sfo phase set 4", "/tp Dev 0.5 64 0.5", "wait 600");
        assertTrue(netherrack() > 0, "the scar did not spread");
        run("/sfo decay revert 1");
        // A revert within radius 1 removes all the netherrack in the box.
        assertEquals(0, netherrack());
    }
}
