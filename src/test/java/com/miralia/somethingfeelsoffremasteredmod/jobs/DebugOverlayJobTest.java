/*
 * Client test of the debug overlay: it is switched on, a dolly zoom is forced at phase 3, and the
 * HUD lines are read for the phase, camera and cue. The F3 screen hides the overlay. It is then
 * closed, the overlay is switched off, and an unknown subcommand is rejected.
 */
package com.miralia.somethingfeelsoffremasteredmod.jobs;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.*;

/** The client's /sfo debug overlay draws the synced state and the last probes. */
class DebugOverlayJobTest extends GameSession {
    @Override
    String clientConfig() { return PLAIN_TEXT; }

    @Test
    void overlayShowsStateAndProbes() {
        assertTrue(run("/sfo debug overlay").contains("[chat] Debug overlay on."));
        String hud = run("/sfo phase set 3", "/sfo event trigger dolly_zoom Dev force", "wait 5", "hud");
        assertTrue(hud.contains("[hud] SFO phase 3 "), hud);
        assertTrue(hud.contains("[hud] camera dolly_zoom") && hud.contains("[hud] cue follower #"), hud);
        // Opening F3 hides the overlay. The second "f3" closes it again before the overlay is
        // switched off.
        assertFalse(run("f3", "hud").contains("[hud] SFO phase"), "hidden under the F3 screen");
        assertTrue(run("f3", "/sfo debug overlay").contains("[chat] Debug overlay off."));
        assertFalse(run("hud").contains("[hud] SFO phase"));
        assertTrue(run("/sfo debug nothing").contains("Incorrect argument for command"));
    }
}
