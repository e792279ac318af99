/*
 * Checks the understudy: the rehearsal that replays the player's recorded walk, the reader that
 * reacts to being watched, the stage that shapes the double and the despawn command, and the
 * borrowed face that copies a second player and is hidden from that player. setUp sets phase 4 and
 * forces prompt_book once for the whole class. The tests run in @Order and share the world and the
 * recorded walk; understudy() fetches the current active understudy and fails when there is none.
 */
package com.miralia.somethingfeelsoffremasteredmod.jobs;

import static org.junit.jupiter.api.Assertions.*;

import com.miralia.somethingfeelsoffremasteredmod.understudy.UnderstudyEntity;
import com.miralia.somethingfeelsoffremasteredmod.understudy.UnderstudyManager;
import com.miralia.somethingfeelsoffremasteredmod.understudy.UnderstudyStage;
import java.util.UUID;
import com.mojang.authlib.GameProfile;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import org.junit.jupiter.api.*;

/** The understudy rehearses the player's walk, its stages and the rules that send it off. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class UnderstudyJobTest extends GameSession {
    @BeforeAll
    static void setUp() {
        game.run("/sfo phase set 4");
        game.run("/sfo event trigger prompt_book Dev force"); // the Confirmation: marks may be left
    }

    static UnderstudyEntity understudy() { return UnderstudyManager.active(game.player()).orElseThrow(); }

    @Test
    @Order(1)
    void rehearsalReplaysTheWalkUnseenAndLeavesASpikeMark() {
        // Before any walking there is no track to replay.
        assertTrue(said(game.run("/sfo understudy rehearse"), "Nothing of Dev to rehearse yet."));
        // The walk goes north to z 60.5 and then east to x 60.5; after the wait the player is sent
        // home and looks at yaw 180, facing -z, away from the track.
        run("walk 0.5 64 60.5", "walk 60.5 64 60.5", "wait 220", "/tp Dev 0.5 64 0.5", "look 180 0");
        assertTrue(said(game.run("/sfo understudy rehearse"), "The understudy walks the track of Dev."));
        UnderstudyEntity u = understudy();
        // Within 0.5 of x 0.5 means it starts on the northward leg of the walk.
        assertEquals(0.5, u.getX(), 0.5);
        assertTrue(u.getZ() >= 40, "starts where the walk entered the 40..80 ring: " + u.position());
        game.tick(200);
        // After 200 ticks it has turned onto the eastward leg along z 60.5.
        assertTrue(u.getX() > 10 && Math.abs(u.getZ() - 60.5) < 0.5, "follows the walk east: " + u.position());
        game.tick(600);
        // Left unseen for another 600 ticks, the rehearsal ends and the understudy removes itself.
        assertTrue(u.isRemoved(), "left once its rehearsal ended unseen");
        assertTrue(said(game.run("/sfo tamper log"), "spike_mark"));
    }

    @Test
    @Order(2)
    void aReaderSeenStaresThenBacksAwayAndGoesWhenUnseen() {
        // Facing +z puts the reader's spawn point at z 34.5 in view.
        game.run("look 0 0");
        assertTrue(said(game.run("/sfo understudy spawn reader"), "Understudy (READER) spawned for Dev."));
        UnderstudyEntity u = understudy();
        assertEquals(34.5, u.getZ(), 0.01);
        // game.tick returns the lines logged during those ticks, where the zoom cue must appear.
        assertTrue(said(game.tick(20), "miralia:dolly_zoom"), "the first sighting zooms");
        game.tick(100);
        // Watched, it moves away from the player, so its z grows past the spawn point.
        assertTrue(u.getZ() > 34.6, "backs away from the one watching it: " + u.position());
        game.run("look 180 0");
        game.tick(4);
        // Four ticks after the player turns away it is gone.
        assertTrue(u.isRemoved(), "once unseen it is gone");
    }

    @Test
    @Order(3)
    void theStageShapesTheDoubleAndDespawnSendsItOff() {
        game.run("/sfo understudy spawn stand_in");
        assertEquals(UnderstudyStage.STAND_IN, understudy().stage());
        // The stand_in stage shows a name different from the player's.
        assertNotEquals("Dev", understudy().shownName(), "a stand-in gets the name slightly wrong");
        game.run("/sfo understudy spawn perfect");
        UnderstudyEntity perfect = understudy();
        assertEquals("Dev", perfect.shownName());
        assertTrue(said(game.run("/sfo understudy despawn"), "Understudy of Dev sent off."));
        // Despawn removes the perfect double, and a second despawn finds nothing.
        assertTrue(perfect.isRemoved());
        assertTrue(said(game.run("/sfo understudy despawn"), "Dev has no understudy."));
        // "actor" is not a stage, so nothing spawns and no understudy is active afterwards.
        assertFalse(said(game.run("/sfo understudy spawn actor"), "spawned"), "no such stage");
        assertFalse(UnderstudyManager.isActive(game.player()));
    }

    @Test
    @Order(4)
    void theBorrowedFaceIsAFriendsAndOnlyTheViewerSeesIt() {
        // Alone on the server, both events are refused.
        assertTrue(said(game.run("/sfo event trigger absence Dev force"), "absence cannot run for Dev right now."));
        assertTrue(said(game.run("/sfo event trigger borrowed_face Dev force"), "borrowed_face cannot run for Dev right now."));
        // A friend joins, 40 blocks off.
        GameProfile profile = new GameProfile(UUID.nameUUIDFromBytes("OfflinePlayer:Ada".getBytes()), "Ada");
        ServerPlayer ada = new ServerPlayer(game.server, game.server.overworld(), profile, ClientInformation.createDefault());
        ada.moveTo(40.5, 64, 0.5, 0f, 0f);
        // A local server-bound connection lets placeNewPlayer add the second player without a
        // network client.
        Connection connection = new Connection(PacketFlow.SERVERBOUND);
        connection.local = true;
        game.server.getPlayerList().placeNewPlayer(connection, ada, CommonListenerCookie.createInitial(profile, false));
        // Yaw -90 faces +x, toward the second player at x 40.5.
        game.run("look -90 0"); // facing the friend: the double stands out of view, elsewhere
        game.run("/sfo event trigger borrowed_face Dev force");
        UnderstudyEntity face = understudy();
        assertEquals("Ada", face.shownName());
        // The copied face is sent to the player who sees it, never to the player it copies.
        assertTrue(face.broadcastToPlayer(game.player()));
        assertFalse(face.broadcastToPlayer(ada), "the friend never sees their double");
        // Removes the second player again so the player list ends as it began.
        game.server.getPlayerList().remove(ada);
    }
}
