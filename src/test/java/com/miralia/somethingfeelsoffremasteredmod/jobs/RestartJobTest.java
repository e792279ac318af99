/*
 * Builds a furnished one-room house, puts up the Set and runs a decay pass, then closes the game
 * and boots it again from the same folder and world to check what persisted. Afterwards it checks
 * that the client sees the bed, that the hearth still resolves to it, that the chest keeps its
 * diamonds and the sign its first line, that the decay can be reverted, and that the saved Set
 * record still allows the Set to be found and struck.
 */
package com.miralia.somethingfeelsoffremasteredmod.jobs;

import static org.junit.jupiter.api.Assertions.*;

import com.miralia.somethingfeelsoffremasteredmod.world.set.SetSavedData;
import net.minecraft.core.BlockPos;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.entity.SignBlockEntity;
import org.junit.jupiter.api.*;
import standin.Game;

/** The world kept over a restart: blocks, block entities and chunk attachments (decay, props) on one game folder. */
class RestartJobTest extends GameSession {
    /**
     * Both positions are read once before the restart and again after it, so they must match what
     * the build commands place.
     */
    static final BlockPos CHEST = new BlockPos(-2, 64, 2), SIGN = new BlockPos(-2, 64, -2);

    @Test
    void theWorldComesBackAfterARestart() {
        // The hollow fill makes a 7x4x7 plank shell; the second fill also clears the inner part of
        // the y 64 layer, so the furniture at y 64 stands on the ground below.
        run("/fill -3 64 -3 3 67 3 minecraft:oak_planks hollow", "/fill -2 64 -2 2 66 2 minecraft:air", "/setblock 0 64 -3 minecraft:oak_door",
                "/setblock 0 65 -3 minecraft:oak_door[half=upper]", "place minecraft:red_bed 1 64 0", "place minecraft:chest -2 64 2",
                "place minecraft:oak_sign -2 64 -2", "write -2 64 -2 Home of Dev|keep out", "/time set 13000", "use 1 64 0", "sleep",
                "/sfo ledger snapshot hearth_first", "look 0 90", "/sfo set build"); // unwatched, the Set goes up wherever its site falls
        ((Container) game.server.overworld().getBlockEntity(CHEST)).setItem(0, new ItemStack(Items.DIAMOND, 5));
        // The Set's build finishes after the command returns, so the test waits for its completion
        // line.
        has(awaitLine("The Set of Dev stands at ", 12), "The Set of Dev stands at ");
        // The 50 blocks withered here are the ones that "decay revert 1" must restore after the
        // restart, which proves the decay record was saved.
        has(run("/sfo decay run 1 50", "wait 20"), "Withering done: 50 of 50 blocks changed.");

        game.close();
        // The shared game field is reassigned, so every helper call after this one talks to the
        // rebooted instance.
        game = Game.boot(dir, "world");
        has(run("see 1 64 0"), "the client shows minecraft:red_bed");
        has(run("/sfo hearth show"), "respawn bed (resolved)");
        ItemStack kept = ((Container) game.server.overworld().getBlockEntity(CHEST)).getItem(0);
        assertTrue(kept.is(Items.DIAMOND) && kept.getCount() == 5, kept.toString());
        assertEquals("Home of Dev", ((SignBlockEntity) game.server.overworld().getBlockEntity(SIGN)).getFrontText().getMessage(0, false).getString());
        has(run("/sfo decay revert 1"), "Reverted 50 blocks");

        SetSavedData.Record r = SetSavedData.get(game.server).find(game.player().getUUID()).orElseThrow();
        BlockPos c = r.box().orElseThrow().getCenter();
        // Stands 10 blocks south of the Set's centre and waits 400 ticks before show is expected
        // to report it BUILT at the same centre.
        has(run("/tp Dev " + c.getX() + " 64 " + (c.getZ() + 10), "wait 400", "/sfo set show"), "BUILT at " + c.toShortString());
        has(run("/sfo set remove"), "Striking the Set of Dev");
        // The struck message must report the block count saved in the record before the restart.
        has(awaitLine("The Set of Dev is struck; ", 12), "The Set of Dev is struck; " + r.blocks() + " blocks restored.");
    }
}
