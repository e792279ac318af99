/*
 * Forces each sound event and checks the client's "[sound]" log lines for the sound played and,
 * where a position matters, where it was played. setUp pauses the director so only forced events
 * play. Tests run in @Order: the refusals come first, while the player is still in an early phase
 * and has no door; the second test then sets phase 6 and places the bed, door and furnace that
 * later cases need. The held-breath test reads both server mob state and the client mute mode, and
 * growl() plays a vanilla hostile sound directly to check what the mute lets through.
 */
package com.miralia.somethingfeelsoffremasteredmod.jobs;

import static org.junit.jupiter.api.Assertions.*;

import com.miralia.somethingfeelsoffremasteredmod.client.fx.HeldBreathMute;
import com.miralia.somethingfeelsoffremasteredmod.events.sound.HeldMobs;
import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import org.junit.jupiter.api.*;

/** The sound events are sent as cues and the client's CueSounds plays them where the code put them. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class SoundEventsJobTest extends GameSession {
    @BeforeAll
    static void setUp() {
        run("wait 5", "/sfo director pause");
    }

    @Test
    @Order(1)
    void phaseGateAndMissingDoorRefuse() {
        // Without force, stage_bell is refused by the phase gate.
        assertTrue(run("/sfo event trigger stage_bell Dev").contains("stage_bell is not possible in the phase of Dev yet."));
        // The knock needs the home's door, forced or not.
        String knock = run("/sfo event trigger knock Dev force", "wait 40");
        assertTrue(knock.contains("knock cannot run for Dev right now."), knock);
        // The refused knock must also play nothing during the 40 ticks.
        assertFalse(knock.contains("[sound]"), knock);
    }

    @Test
    @Order(2)
    void everySoundEventIsPlayedByTheClient() {
        // The bed is used so the home can be found; the door at 4 64 0 and the furnace at 12 64 1
        // are the blocks that positioned sounds anchor to.
        run("/sfo phase set 6", "place minecraft:red_bed 2 64 2", "place minecraft:oak_door 4 64 0",
                "place minecraft:furnace 12 64 1", "use 2 64 2", "wait 40");
        // What the client plays, where: from the Rehearsal on, the descent sync lets the client keep the honest sounds.
        String[][] cases = {{"footfall", "miralia:honest_footsteps_grass at 0.5 64.1 -0.5"}, {"almost_name", "miralia:almost_name"},
                {"home_sounds", "miralia:honest_door_wood at 4.5 65.0 0.5"}, {"presence_foley", "miralia:"},
                {"single_clap", "miralia:single_clap"}, {"knock", "miralia:knock_three at 4.5 65.0 0.0"},
                {"breath_behind", "miralia:breath_behind at 0.5 65.7 0.0"}, {"prompter_whisper", "miralia:prompter_whisper"},
                {"kettle", "miralia:kettle_simmer at 12.5 65.0 1.5"}, {"audience_murmur", "miralia:audience_murmur"},
                {"stage_bell", "miralia:stage_bell"}};
        // Positions follow the placed blocks: the door at 4 64 0 gives 4.5 65.0 0.5 (block centre,
        // one up), the knock sits on the door's edge at z 0.0, and the furnace at 12 64 1 gives
        // 12.5 65.0 1.5.
        for (String[] c : cases) {
            // 220 ticks lets delayed cues play before the output is read.
            String out = run("/sfo event trigger " + c[0] + " Dev force", "wait 220");
            assertTrue(out.contains("Delivered " + c[0] + " to Dev"), out);
            // The event id opens the failure message, so a failing case is named.
            assertTrue(out.contains("[sound] " + c[1]), c[0] + ": " + out);
        }
        // The echo answers from the rock around a player underground.
        String echo = run("/tp Dev 0.5 50 0.5", "/sfo event trigger echo_mining Dev force", "wait 80", "/tp Dev 0.5 64 0.5");
        assertTrue(echo.contains("[sound] miralia:honest_mining_stone"), echo);
    }

    @Test
    @Order(3)
    void heldBreathHoldsMobsAndMutesTheClient() {
        run("/summon minecraft:zombie 5 64 5");
        // get(0) throws if no zombie is found within 10 blocks.
        Mob zombie = game.player().serverLevel().getEntitiesOfClass(Mob.class, game.player().getBoundingBox().inflate(10),
                m -> m.getType() == EntityType.ZOMBIE).get(0);
        run("/sfo event trigger held_breath Dev force", "wait 2");
        assertTrue(zombie.isNoAi() && zombie.getTags().contains(HeldMobs.TAG));
        assertEquals(HeldBreathMute.Mode.HELD_BREATH, HeldBreathMute.mode());
        // An empty string means the growl produced no log line at all.
        assertEquals("", growl(), "a hostile vanilla sound is dropped while the breath is held");

        // After 90 ticks the breath is released: AI is back on, the mute is off and world_returns
        // plays.
        String after = run("wait 90");
        assertFalse(zombie.isNoAi());
        assertNull(HeldBreathMute.mode());
        assertTrue(after.contains("[sound] miralia:world_returns"), after);
        assertTrue(growl().contains("[sound] minecraft:entity.wolf.growl"));
    }

    /**
     * Records how many lines exist, plays a wolf growl in the HOSTILE category at 5, 64, 5, and
     * returns only the lines added after that point.
     */
    private static String growl() {
        int from = game.lines().size();
        Minecraft.getInstance().getSoundManager().play(new SimpleSoundInstance(SoundEvents.WOLF_GROWL, SoundSource.HOSTILE,
                1f, 1f, RandomSource.create(), 5.0, 64.0, 5.0));
        return String.join("\n", game.lines().subList(from, game.lines().size()));
    }
}
