/*
 * Integration tests of the client's atmosphere, run in order in one game session, with the
 * director paused so that only forced phases, events and effects act. Each test reads the tagged
 * lines the session prints, such as "[sound]" and "[camera]". State carries from one test to the
 * next: test 2 sets phase 6, and test 3 relies on it by waiting 6000 ticks inside that phase
 * before it starts a dream in test 4.
 */
package com.miralia.somethingfeelsoffremasteredmod.jobs;

import static org.junit.jupiter.api.Assertions.*;

import com.miralia.somethingfeelsoffremasteredmod.client.fx.DreamTransitionLayer;
import com.miralia.somethingfeelsoffremasteredmod.client.fx.WingsEffects;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import org.junit.jupiter.api.*;

/** The client's atmosphere follows the payloads from the server. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class AtmosphereJobTest extends GameSession {

    @BeforeAll
    static void setUp() { run("/sfo director pause"); }

    /** A vanilla sound played on the client, as the game's music or ambience would; what it printed. */
    static String play(String path, SoundSource source) {
        // The current line count marks where this call's output begins, so only the lines printed
        // by this sound are returned.
        int from = game.lines().size();
        // The sound plays at volume 1 and pitch 1 with no attenuation, so any other "vol" or
        // "pitch" in the output comes from the mod reshaping the cue.
        game.client.getSoundManager().play(new SimpleSoundInstance(ResourceLocation.withDefaultNamespace(path), source, 1f, 1f,
                RandomSource.create(), false, 0, SoundInstance.Attenuation.NONE, 0, 0, 0, true));
        return String.join("\n", game.lines().subList(from, game.lines().size()));
    }

    @Test
    @Order(1)
    void wakingWithoutADream() {
        assertTrue(run("/sfo dream end Dev").contains("Dev is not dreaming."));
    }

    @Test
    @Order(2)
    void dollyZoomMovesTheCamera() {
        // The dolly zoom is forced in phase 6 and given 100 ticks to print a camera line with an
        // integer fov.
        String out = run("/sfo phase set 6", "wait 5", "/sfo event trigger dolly_zoom Dev force", "wait 100");
        assertTrue(out.matches("(?s).*\\[camera] .*fov \\d+.*"), out);
    }

    @Test
    @Order(3)
    void deeperPhaseBringsBedsFogAndThinning() {
        // This waits 6000 ticks in the phase set by the previous test, long enough for the drone
        // bed and fog to appear.
        String out = run("wait 6000");
        assertTrue(out.contains("[sound] miralia:descent_drone at the listener"), out);
        assertTrue(out.contains("[camera] fog "), out);
        String cave = play("ambient.cave", SoundSource.AMBIENT);
        assertFalse(cave.contains("vol 1.00"), "the cave cue is thinned: " + cave);
        String music = "";
        // Detuning is random per track, so 60 plays are sampled. Counting "pitch 1.00|" separators
        // gives the number of untouched tracks, and all 60 being untouched fails. The -1 limit
        // keeps trailing empty pieces so the count is exact.
        for (int i = 0; i < 60; i++) music += play("music.game", SoundSource.MUSIC) + "|";
        assertNotEquals(60, music.split("pitch 1\\.00\\|", -1).length - 1, "some tracks are detuned or skipped");
        // Sleepless: the player's own steps now and then echo, through the honest alias from this phase.
        String steps = run("/effect give Dev miralia:sleepless 6000");
        // Up to six 12-block walks, each followed by 20 ticks, give the random echo a chance to
        // fire; the loop stops at the first echo.
        for (int i = 0; i < 6 && !steps.contains("[sound] miralia:honest_footsteps_"); i++) steps += run("walk ~12 ~ ~", "wait 20");
        assertTrue(steps.contains("[sound] miralia:honest_footsteps_"), steps);
    }

    @Test
    @Order(4)
    void dreamFadesInFromBlackInTheWings() {
        String out = run("/sfo dream start hall_of_doors Dev");
        // The dimension effects switch only after the fade, so this polls one tick at a time for
        // up to 200 ticks.
        for (int i = 0; i < 200 && !(game.client.level.effects() instanceof WingsEffects); i++) out += run("wait 1");
        assertInstanceOf(WingsEffects.class, game.client.level.effects(), out);
        assertTrue(DreamTransitionLayer.active());
        assertTrue((out + run("wait 40")).contains("[sound] miralia:wings_room_tone"));
    }
}
