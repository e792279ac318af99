/*
 * Ordered client tests of text that drifts: tooltips, chat and the death screen. The director is
 * paused and the player holds a diamond sword in slot 0 and bread in slot 1. Test 1 checks that
 * nothing changes before the phase or effect, test 2 adds misremembering, and test 3 moves to
 * phase 6, so each test builds on the one before.
 */
package com.miralia.somethingfeelsoffremasteredmod.jobs;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.*;

/** The client's text drifts: incoming chat, the tooltip under misremembering, the death line. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ClientTextJobTest extends GameSession {
    @BeforeAll
    static void setUp() {
        run("/sfo director pause", "/give Dev minecraft:diamond_sword", "/give Dev minecraft:bread");
    }

    /** Hovers the sword and the bread in turn; true once a tooltip names the other item. */
    static boolean tooltipSwapped(int hovers) {
        for (int i = 0; i < hovers; i++) {
            // i % 2 alternates slots 0 and 1. A swap counts when slot 0 shows Bread or slot 1
            // shows Diamond Sword.
            String out = run("hold " + i % 2, "wait 5", "tooltip");
            if (out.contains(i % 2 == 0 ? "[tooltip] Bread" : "[tooltip] Diamond Sword")) return true;
        }
        return false;
    }

    /**
     * 100 damage kills the player. "screen" prints the death screen, and "respawn" brings the
     * player back for the next attempt.
     */
    static String die() { return run("/damage Dev 100", "wait 3", "screen", "respawn", "wait 3"); }

    @Test
    @Order(1)
    void nothingDriftsBeforeItsPhaseOrEffect() {
        assertFalse(tooltipSwapped(12), "no misremembering, no swap");
        assertTrue(run("chat my house").contains("[chat] <Dev> my house"));
        assertTrue(die().contains("[screen] Dev died"));
    }

    @Test
    @Order(2)
    void tooltipTamperUnderMisremembering() {
        run("/effect give Dev miralia:misremembering 600", "wait 2");
        assertTrue(tooltipSwapped(40));
    }

    @Test
    @Order(3)
    void chatAndDeathLineDriftInTheUnderstudyPhase() {
        run("/sfo phase set 6", "wait 20");
        String chat = "";
        // The rewrite from "my" to "our" is random, so the chat is retried up to six times.
        for (int i = 0; i < 6 && !chat.contains("[chat] <Dev> our house is our home"); i++) chat = run("chat my house is my home");
        assertTrue(chat.contains("[chat] <Dev> our house is our home"), chat);
        String deaths = "";
        // Up to six deaths are collected. Any one of four altered death lines passes.
        for (int i = 0; i < 6 && !deaths.matches("(?s).*\\[screen] Dev (died at home|died here\\. Dev has died here before|died Again|died That makes).*"); i++)
            deaths += die();
        assertTrue(deaths.matches("(?s).*\\[screen] Dev (died at home|died here\\. Dev has died here before|died Again|died That makes).*"), deaths);
    }
}
