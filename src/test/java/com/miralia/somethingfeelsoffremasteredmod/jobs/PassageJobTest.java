/*
 * Digs a two-high tunnel once in setUp, then checks that walking it makes the passage loop wrap
 * the player back, that looking back or breaking a wall ends the loop, and that the commands
 * refuse when there is no loop or no corridor. The overridden server config sets chance 1.0 so
 * every trip down the tunnel rolls a loop, and caps passes at 7. The tests share one world and one
 * ledger and run in @Order, so the tunnel, the scar and the escape counts carry from one test to
 * the next.
 */
package com.miralia.somethingfeelsoffremasteredmod.jobs;

import static org.junit.jupiter.api.Assertions.*;

import com.miralia.somethingfeelsoffremasteredmod.registry.ModAttachments;
import com.miralia.somethingfeelsoffremasteredmod.registry.ModBlocks;
import com.miralia.somethingfeelsoffremasteredmod.world.passage.PassageManager;
import java.util.List;
import net.minecraft.core.BlockPos;
import org.junit.jupiter.api.*;

/** A tunnel the player dug loops when walked, changes each pass, and lets them out. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class PassageJobTest extends GameSession {
    /** The operator's knob: every trip down a dug tunnel rolls a loop. */
    @Override
    String serverConfig() { return "[passage]\n\tchance = 1.0\n\tmaxPasses = 7\n"; }

    @BeforeAll
    static void setUp() {
        game.run("/sfo phase set 3");
        game.run("/sfo event trigger prompt_book Dev force");
        // A tunnel two high, dug by hand at y 50 from z 0 to z 24.
        for (int z = 0; z <= 24; z++) {
            // Breaking y 50 and y 51 at each z gives a corridor 1 wide, 2 high and 25 long (z 0
            // through 24).
            game.run("break 0 50 " + z);
            game.run("break 0 51 " + z);
        }
    }

    @Test
    @Order(1)
    void walkingTheDugTunnelLoopsUntilSurvivedAndLeavesAScar() {
        game.run("/tp Dev 0.5 50 0.5");
        // Walking to z 22.5 ends near the far end of the tunnel, so the loop has room to wrap the
        // player back several times.
        List<String> walked = game.run("walk 0.5 50 22.5");
        // Six pass_shift lines match maxPasses = 7, counted as the first pass plus six wrapped
        // ones.
        assertEquals(6, walked.stream().filter(l -> l.contains("miralia:pass_shift")).count(), "wrapped back six times");
        assertTrue(said(walked, "YOU AGAIN"), "a later pass shows the sign");
        assertFalse(PassageManager.isLooping(game.player()));
        // The six wraps count as a single loop in the ledger tally.
        assertEquals(1, game.player().getData(ModAttachments.LEDGER).tally(PassageManager.TALLY_LOOPS));
        // The 200 ticks give the scar time to appear before the tamper log is read.
        game.tick(200);
        assertTrue(said(game.run("/sfo tamper log"), "scratched_stone · overworld"), "a scar stone in the tunnel wall");
        // The search covers x -1 to 1 (the corridor and both walls), y 49 to 52 (floor to ceiling)
        // and the whole tunnel length; exactly one scratched stone must be found.
        int scars = 0;
        for (int z = 0; z <= 24; z++)
            for (int x = -1; x <= 1; x++)
                for (int y = 49; y <= 52; y++)
                    if (game.player().level().getBlockState(new BlockPos(x, y, z)).is(ModBlocks.SCRATCHED_STONE.get())) scars++;
        assertEquals(1, scars);
    }

    /** A few steps past the loop's first plane, short of the far one. */
    static String intoTheLoop() { return "walk 0.5 50 " + (PassageManager.active(game.player()).orElseThrow().aOffset() + 3.5); }

    @Test
    @Order(2)
    void lookingBackOrBreakingAWallEscapes() {
        game.run("/tp Dev 0.5 50 0.5");
        // Yaw 0 faces +z, down the tunnel, so a later look 180 means turning back toward the
        // entrance.
        game.run("look 0 0");
        assertTrue(said(game.run("/sfo passage start"), "Passage started for Dev"));
        // A second start while a loop runs is refused, not restarted.
        assertTrue(said(game.run("/sfo passage start"), "Dev is already in a passage."));
        game.run(intoTheLoop());
        game.run("look 180 0");
        // The look back has to be held; 70 ticks at yaw 180 is enough to end the loop.
        game.tick(70);
        assertFalse(PassageManager.isLooping(game.player()), "held look back ends the loop");
        // Slot 1 of passageEscapes counts look-back escapes and slot 0 counts wall breaks, as the
        // two assertions show.
        assertEquals(1, game.player().getData(ModAttachments.LEDGER).habits().passageEscapes()[1]);

        game.run("/tp Dev 0.5 50 0.5");
        game.run("look 0 0");
        game.run("/sfo passage start");
        game.run(intoTheLoop());
        // Breaks the wall block at x 1 beside the player; the int cast truncates z, which matches
        // the block coordinate for non-negative z.
        game.run("break 1 50 " + (int) game.player().getZ());
        assertFalse(PassageManager.isLooping(game.player()), "breaking through the wall ends it");
        assertEquals(1, game.player().getData(ModAttachments.LEDGER).habits().passageEscapes()[0]);
    }

    @Test
    @Order(3)
    void refusedOutsideATunnelOrWithoutALoop() {
        // Runs after the escapes of the previous test, so no loop is left to end.
        assertTrue(said(game.run("/sfo passage end"), "Dev is not in a passage."));
        // Far from the tunnel at x 0, y 50, so no dug corridor is around the player.
        game.run("/tp Dev 40.5 64 40.5");
        assertTrue(said(game.run("/sfo passage start"), "No corridor found around Dev."));
        assertFalse(PassageManager.isLooping(game.player()));
    }
}
