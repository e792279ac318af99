/*
 * Checks per-player fake blocks and signs shown by the illusion manager. The client sees a fake
 * while the server keeps the real block, and a look away and back sends the real block again.
 * Clearing the illusions resends the real sign text. For a deniable fake, one second look per
 * phase becomes a real change that is logged to the tamper log. Setup pauses the director so no
 * other event adds illusions while counts are checked.
 */
package com.miralia.somethingfeelsoffremasteredmod.jobs;

import static org.junit.jupiter.api.Assertions.*;

import com.miralia.somethingfeelsoffremasteredmod.core.illusion.IllusionManager;
import com.miralia.somethingfeelsoffremasteredmod.core.illusion.RevertCondition;
import com.miralia.somethingfeelsoffremasteredmod.core.illusion.TamperLog;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.SignBlockEntity;
import org.junit.jupiter.api.*;

/** Per-player fake blocks and signs, reverted on a second look, one kept real; /sfo illusion clear. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class IllusionJobTest extends GameSession {
    /**
     * Positions of the real torch, the written sign and a patch of ground used for the deniable
     * fake.
     */
    static final BlockPos TORCH = new BlockPos(38, 64, 0), SIGN = new BlockPos(30, 64, 8), GROUND = new BlockPos(30, 63, 2);

    /**
     * Turns off chat drift, so the cleared-count line compares exactly.
     */
    @Override
    String clientConfig() { return PLAIN_TEXT; }

    /**
     * Runs after the inherited boot; the pause keeps the director from adding illusions of its
     * own.
     */
    @BeforeAll
    static void setUp() {
        lines("/sfo phase set 3", "/sfo director pause", "/tp Dev 30 64 0", "place minecraft:torch 38 64 0", "place minecraft:oak_sign 30 64 8",
                "write 30 64 8 the well|is dry");
    }

    static String serverSign() {
        // Line index 1 of the server-side sign's front text, the real text the client should be
        // sent back.
        return ((SignBlockEntity) game.server.overworld().getBlockEntity(SIGN)).getFrontText().getMessage(1, false).getString();
    }

    @Test
    @Order(1)
    void fakesRevertOnASecondLookOrWhenCleared() {
        lines("look 90 0", "/sfo event trigger torch_out Dev force");
        // The client shows air while the server keeps the torch.
        assertEquals("[block] the client shows minecraft:air at 38 64 0", lines("see 38 64 0").get(0));
        assertTrue(game.server.overworld().getBlockState(TORCH).is(Blocks.TORCH), "the server keeps the torch");
        // Looking away and back reverts the fake, and the count drops to zero.
        lines("look -90 0", "wait 20", "look 90 0", "wait 80");
        assertEquals("[block] the client shows minecraft:torch at 38 64 0", lines("see 38 64 0").get(0), "looked away and back");
        assertEquals(0, IllusionManager.count(game.player()));

        List<String> out = new ArrayList<>();
        // Up to three tries until an illusion exists; only the last try's lines are kept.
        for (int i = 0; i < 3 && IllusionManager.count(game.player()) == 0; i++) out = lines("/sfo event trigger editor Dev force", "wait 45");
        String fake = out.get(out.size() - 1);
        List<String> cleared = lines("/sfo illusion clear");
        // The first cleared line is the resent block data and the second is the chat count.
        assertEquals("[chat] Reverted 1 illusions for Dev.", cleared.get(1));
        // The last line is the fake sign data, which differs from the real text resent on clear.
        assertTrue(fake.startsWith("[block] block entity data at 30 64 8") && !fake.equals(cleared.get(0)), fake);
        assertTrue(cleared.get(0).contains("\"" + serverSign() + "\""), "the client is sent the real text again");
    }

    static boolean secondLookKeeps() {
        // A deniable cobblestone fake on the ground; show yields a present Optional when it takes.
        assertTrue(IllusionManager.show(game.player(), GROUND, Blocks.COBBLESTONE.defaultBlockState(), RevertCondition.deniable()).isPresent());
        lines("look 0 40", "wait 20", "look 180 0", "wait 80");
        assertEquals(0, IllusionManager.count(game.player()), "reverted or made real");
        // Reports whether the second look turned the fake into a real block.
        return game.server.overworld().getBlockState(GROUND).is(Blocks.COBBLESTONE);
    }

    @Test
    @Order(2)
    void oneSecondLookPerPhaseBecomesReal() {
        lines("/sfo phase set 4");
        int kept = 0;
        // Up to four second looks, stopping at the first that is kept; kept holds that look's
        // number.
        for (int look = 1; look <= 4 && kept == 0; look++) if (secondLookKeeps()) kept = look;
        assertTrue(kept >= 2, "taught on the first look, certain by the fourth: " + kept);
        assertTrue(TamperLog.get(game.server).recent(game.player().getUUID(), 20).stream().anyMatch(e -> e.kind() == TamperLog.Kind.ILLUSION_KEPT));
        // Puts the grass back, so the next check starts from the real ground.
        lines("/setblock 30 63 2 minecraft:grass_block");
        // After one kept change in the phase, a further second look reverts instead.
        assertFalse(secondLookKeeps(), "one kept real per phase");
    }
}
