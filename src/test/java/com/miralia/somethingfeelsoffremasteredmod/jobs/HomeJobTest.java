/*
 * Checks how the hearth and the ledger follow what the player does, on a small home built with
 * typed lines. The hearth moves from world spawn, to a haunt, to the respawn bed, then to a bed
 * slept in over three nights, and honours a manual override until it is cleared. The ledger
 * records sleeps, torches, pets, a sign, words from chat, container use and deaths, round-trips
 * through its codec, and can be cleared. The tests run in order, so the counts checked later come
 * from the earlier tests.
 */
package com.miralia.somethingfeelsoffremasteredmod.jobs;

import static org.junit.jupiter.api.Assertions.*;

import com.miralia.somethingfeelsoffremasteredmod.core.ledger.Ledger;
import com.miralia.somethingfeelsoffremasteredmod.registry.ModAttachments;
import com.miralia.somethingfeelsoffremasteredmod.world.hearth.HearthAnchor;
import com.miralia.somethingfeelsoffremasteredmod.world.hearth.HearthManager;
import com.mojang.serialization.Codec;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import org.junit.jupiter.api.*;

/** The ledger and the hearth, on a small home built by typed lines. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class HomeJobTest extends GameSession {
    static Ledger ledger() { return game.player().getData(ModAttachments.LEDGER); }

    /**
     * Throws if no hearth resolves for the player.
     */
    static HearthAnchor hearth() { return HearthManager.resolve(game.player()).orElseThrow(); }

    @Test
    @Order(1)
    void hearthGoesFromSpawnToHauntToTheBedAndFollowsTheOverride() {
        // A fresh world has no other anchor, so the hearth is the world spawn.
        assertEquals(HearthAnchor.Kind.WORLD_SPAWN, hearth().kind());
        game.run("/time set 13000");
        // Twelve 30° turns with 500-tick waits at night make the spot a haunt.
        for (int i = 0; i < 12; i++) run("look " + i * 30 + " 0", "wait 500");
        game.run("/sfo hearth show");
        assertEquals(HearthAnchor.Kind.HAUNT, hearth().kind());

        // The line sequence places two torches, opens the chest once, writes a sign, says
        // "lantern", and ends with a first sleep.
        run("place minecraft:red_bed 2 64 1", "place minecraft:oak_door 0 64 4", "place minecraft:chest 4 64 0",
                "place minecraft:torch 1 64 -1", "place minecraft:torch 3 64 -1", "use 0 64 4", "use 4 64 0",
                "place minecraft:oak_sign 5 64 2", "write 5 64 2 Home of Dev|keep out",
                "chat the lantern hums every night", "break 6 63 6", "place minecraft:cobblestone 6 63 6",
                "/time set 13000", "use 2 64 1", "sleep");
        // After one sleep the hearth is the respawn bed.
        assertEquals(HearthAnchor.Kind.RESPAWN_BED, hearth().kind());
        run("/time set 13000", "use 2 64 1", "sleep", "/time set 13000", "use 2 64 1", "sleep", "/sfo hearth show");
        // Two more sleeps make three nights in one bed, which makes it a BED hearth.
        assertEquals(HearthAnchor.Kind.BED, hearth().kind(), "three nights in one bed");
        assertEquals(new BlockPos(2, 64, 2), hearth().pos().pos());
        assertEquals(new BlockPos(0, 64, 4), HearthManager.door(game.player()).orElseThrow().pos());
        assertTrue(game.run("/sfo hearth show").get(1).contains("Door: 0, 64, 4 minecraft:overworld · 1 doors, 1 beds known"));

        game.run("/tp Dev 20 64 20");
        // A manual set overrides the anchor until it is cleared.
        assertTrue(game.run("/sfo hearth set").get(0).contains("set to 20, 64, 20"));
        assertTrue(hearth().override());
        game.run("/sfo hearth clear");
        // Clearing the override falls back to the bed.
        assertEquals(HearthAnchor.Kind.BED, hearth().kind());
        assertTrue(game.run("/sfo hearth show Nobody").get(0).contains("No player was found"));
    }

    @Test
    @Order(2)
    void ledgerRecordsTheHabitsAndSnapshots() {
        Ledger.Habits habits = ledger().habits();
        // Three nights and two torches carry over from the previous test.
        assertEquals(3, habits.nightsSlept());
        assertEquals(2, habits.torchesPlaced());
        game.run("/tp Dev 2 64 -1");
        game.run("/summon minecraft:wolf 3 64 -2");
        game.run("/give Dev minecraft:bone 64");
        game.run("hold 0");
        // Twenty tries make a tame near certain when each bone tames one time in three.
        for (int i = 0; i < 20; i++) game.run("interact wolf"); // a bone tames one time in three
        // The name tag is held in slot 1 and names the tamed wolf, so it shows up as a beloved
        // row.
        run("/give Dev minecraft:name_tag[custom_name='\"Biscuit\"']", "hold 1", "interact wolf", "wait 2");
        assertEquals(List.of("[chat] Ledger section beloved of Dev (1 rows):", "[chat]   Biscuit: minecraft:wolf, alive"),
                game.run("/sfo ledger show Dev beloved"));
        assertTrue(game.run("/sfo ledger show Dev firsts").contains("[chat]   firstSign: Home of Dev / keep out"));
        assertTrue(ledger().vocabulary().containsKey("lantern"), ledger().vocabulary().toString());
        assertTrue(game.run("/sfo ledger show Dev habits").contains("[chat]   mostOpenedContainer: overworld 4, 64, 0 x1"));
        assertTrue(game.run("/sfo ledger show Dev bogus").get(0).contains("No ledger section bogus"));
        assertTrue(game.run("/sfo ledger snapshot hearth_first").get(0).contains("Took snapshot hearth_first"));
        assertTrue(game.run("/sfo ledger snapshot bogus").get(0).contains("No snapshot kind bogus"));
        // Forty damage exceeds a bare player's health, so it counts one death.
        game.run("/damage Dev 40");
        assertEquals(1, ledger().habits().deaths());
        // Respawning leaves a living player for the next test.
        game.run("respawn");
    }

    @Test
    @Order(3)
    void ledgerSurvivesItsCodecAndClears() {
        Codec<Ledger> codec = Ledger.CODEC;
        Tag saved = codec.encodeStart(NbtOps.INSTANCE, ledger()).getOrThrow();
        Ledger back = codec.parse(NbtOps.INSTANCE, saved).getOrThrow();
        // Encoding, decoding and encoding again must give an equal tag, so no field is lost.
        assertEquals(saved, codec.encodeStart(NbtOps.INSTANCE, back).getOrThrow());
        assertEquals(3, back.habits().nightsSlept());

        assertTrue(game.run("/sfo ledger clear").get(0).contains("Ledger cleared for Dev"));
        // Clearing resets the sleep count to zero.
        assertEquals(0, ledger().habits().nightsSlept());
    }
}
