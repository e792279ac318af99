/*
 * Checks sight events and phantom commands through the client's "[entity]" and "[camera]" log
 * lines, with the director paused so only forced events appear. A perception listener registered
 * once in setUp adds every reported outcome to the static reports list, which the onlooker test
 * then reads. The tests run in @Order and share one world: the phase set in the second test still
 * holds in the later ones, and the refusals in the first must come before the pet and the bed
 * exist.
 */
package com.miralia.somethingfeelsoffremasteredmod.jobs;

import static org.junit.jupiter.api.Assertions.*;

import com.miralia.somethingfeelsoffremasteredmod.events.sight.MobHold;
import com.miralia.somethingfeelsoffremasteredmod.net.PerceptionReportPayload;
import com.miralia.somethingfeelsoffremasteredmod.net.ServerPayloadHandlers;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.animal.Wolf;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.AnimalTameEvent;
import org.junit.jupiter.api.*;

/** The sight events and phantoms appear on the client where the code puts them; looks are reported back. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class SightEventsJobTest extends GameSession {
    /**
     * Static and never cleared, so it gathers reports from all tests in the class.
     */
    static final List<PerceptionReportPayload.Outcome> reports = new ArrayList<>();

    @BeforeAll
    static void setUp() {
        ServerPayloadHandlers.addPerceptionListener((p, report, cue) -> reports.add(report.outcome()));
        // Pausing the director keeps unforced events from adding lines the assertions might match.
        run("wait 5", "/sfo director pause");
    }

    @Test
    @Order(1)
    void refusals() {
        // Without force the event is held back by the phase gate.
        assertTrue(run("/sfo event trigger onlooker Dev").contains("onlooker is not possible in the phase of Dev yet."));
        assertTrue(run("/sfo phantom nothing").contains("Incorrect argument for command"));
        // These two refusals depend on state that the third test supplies later: a bed to sleep in
        // and a tamed pet.
        assertTrue(run("/sfo phantom out_of_body").contains("Dev is not sleeping."));
        assertTrue(run("/sfo phantom stand_in").contains("Dev has no pet."));
    }

    @Test
    @Order(2)
    void onlookerAppearsAndALookAtItIsReported() {
        // The three groups capture the x, y and z that the client logs for the onlooker.
        Matcher m = Pattern.compile("\\[entity] miralia:onlooker appears at (\\S+) (\\S+) (\\S+)")
                .matcher(run("/sfo phase set 3", "/sfo event trigger onlooker Dev force", "wait 70"));
        assertTrue(m.find());
        ServerPlayer p = game.player();
        double dx = Double.parseDouble(m.group(1)) - p.getX(), dz = Double.parseDouble(m.group(3)) - p.getZ();
        // Adds 1.62, the standing player eye height, to the onlooker's feet so the look aims at
        // head height.
        double dy = Double.parseDouble(m.group(2)) + 1.62 - p.getEyeY();
        // Turns the offset into the game's yaw and pitch: yaw is atan2(-dx, dz), so dx 0, dz 10
        // gives 0 and dx 10, dz 0 gives -90; pitch is negative when looking up.
        String look = String.format(Locale.ROOT, "look %.2f %.2f", Math.toDegrees(Math.atan2(-dx, dz)),
                -Math.toDegrees(Math.atan2(dy, Math.hypot(dx, dz))));
        // Looking straight at the onlooker makes it vanish within 2 ticks.
        assertTrue(run(look, "wait 2").contains("[entity] miralia:onlooker is gone"));
        // The look must also come back to the server as a LOOKED_AT report.
        assertTrue(reports.contains(PerceptionReportPayload.Outcome.LOOKED_AT), reports.toString());
        // Resets the view so the next test starts level and facing +z.
        run("look 0 0");
    }

    @Test
    @Order(3)
    void phantomKindsAppearOnTheClient() {
        assertTrue(run("/sfo phantom follower", "wait 30").contains("[entity] miralia:onlooker appears"));
        assertTrue(run("/sfo phantom remnant", "wait 5").contains("[entity] miralia:remnant appears at 0.5 64.0 0.5"));
        ServerPlayer p = game.player();
        // A wolf is made, tamed and named by hand, and the tame event is posted directly so the
        // mod's listeners register it as the player's pet.
        Wolf wolf = EntityType.WOLF.create(p.serverLevel());
        wolf.moveTo(3.5, 64, 3.5, 0f, 0f);
        p.serverLevel().addFreshEntity(wolf);
        wolf.tame(p);
        wolf.setCustomName(Component.literal("Biscuit"));
        NeoForge.EVENT_BUS.post(new AnimalTameEvent(wolf, p));
        run("wait 2"); // the wolf itself appears on the client here; the stand-in's copy comes next
        // The copy appears at the real wolf's spot, 3.5 64 3.5.
        assertTrue(run("/sfo phantom stand_in", "wait 100").contains("[entity] minecraft:wolf appears at 3.5 64.0 3.5"));
        // Clearing phantoms removes the wolf copy.
        assertTrue(run("/sfo phantom clear", "wait 5").contains("[entity] minecraft:wolf is gone"));

        String audience = run("/time set 18000", "/sfo phantom audience", "wait 5");
        // Splitting with limit -1 gives one more part than there are matches, so more than 3 parts
        // means the audience brought at least three onlookers.
        assertTrue(audience.split("miralia:onlooker appears", -1).length > 3, audience);
        // Placing and using the bed puts the player to sleep, which out_of_body needs.
        String out = run("place minecraft:red_bed 2 64 2", "use 2 64 2", "wait 2", "/sfo phantom out_of_body", "wait 100");
        // The camera has to move to a marker entity and then come back to the player.
        assertTrue(out.contains("[camera] view from entity.minecraft.marker") && out.contains("[camera] view from the player"), out);
    }

    @Test
    @Order(4)
    void stillnessHoldsOnlyHostileMobs() {
        run("/summon minecraft:zombie 6 64 6", "/summon minecraft:pig 6 64 3");
        List<Mob> mobs = game.player().serverLevel().getEntitiesOfClass(Mob.class, game.player().getBoundingBox().inflate(12),
                m -> m.getType() == EntityType.ZOMBIE || m.getType() == EntityType.PIG);
        assertTrue(run("/sfo event trigger stillness Dev force", "wait 2").contains("Delivered stillness to Dev."));
        // Each mob is held, with its AI off, exactly when it is the zombie; the pig must stay
        // free.
        for (Mob m : mobs) assertEquals(m.getType() == EntityType.ZOMBIE, MobHold.isHeld(m) && m.isNoAi(), m.getType().toString());
    }
}
