/*
 * Forces each /sfo meta trick from the test player and checks the client's tagged log lines and
 * client state, in the fixed order that @Order sets. The first test covers the tricks that only
 * show on the client, such as the window title, the tab list, the F3 HUD, the clipboard, a toast
 * and the sound freeze. The second checks that shielding screens keep ShieldManager reporting the
 * player as shielded until the screen closes. The notify fallback comes next. The staged crash is
 * last because it stops the client, which no later step could use.
 */
package com.miralia.somethingfeelsoffremasteredmod.jobs;

import static org.junit.jupiter.api.Assertions.*;

import com.miralia.somethingfeelsoffremasteredmod.core.safety.ShieldManager;
import net.minecraft.client.gui.screens.TitleScreen;
import org.junit.jupiter.api.*;

/** The fourth-wall tricks, forced with /sfo meta, show on the client; the shielded ones report back. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class MetaJobTest extends GameSession {
    @Test
    @Order(1)
    void tricksShowOnTheClient() {
        String title = run("/sfo meta title", "wait 1");
        // (?s) lets the dots span the multi-line output; the title must start with the NeoForge
        // prefix and " - ", then a non-space character, and the lookahead rejects a tail that
        // begins with "Minecraft", so the trick must have replaced the usual suffix.
        assertTrue(title.matches("(?s).*\\[window-title] Minecraft NeoForge\\* 1\\.21\\.1 - (?!Minecraft)\\S.*"), title);
        assertTrue(run("/sfo meta tab", "wait 1").contains("[tab] listed Dev"));
        // The count is read straight from the client connection, so the listed entry has to be
        // real on the tab list and not just logged.
        assertEquals(2, game.client.getConnection().getListedOnlinePlayers().size());
        // F3 is pressed again after the HUD dump so the debug screen is not left open for later
        // steps.
        String debug = run("/sfo meta debug", "wait 1", "f3", "hud", "f3");
        assertTrue(debug.contains("[hud] E: 2/2") && debug.contains("[hud] Targeted Entity"), debug);
        assertTrue(run("/sfo meta clipboard", "wait 1").contains("[clipboard] "));
        assertFalse(game.client.keyboardHandler.getClipboard().isEmpty());
        assertTrue(run("/sfo meta toast", "wait 1").contains("[toast] Advancement Made!"));
        String freeze = run("/sfo meta freeze", "wait 3");
        assertTrue(freeze.contains("[sound] all sound paused") && freeze.contains("[sound] sound resumed"), freeze);
        // An unknown trick name is rejected by the command parser itself, before any mod code
        // runs.
        assertTrue(run("/sfo meta bogus").contains("Incorrect argument for command"));
    }

    @Test
    @Order(2)
    void shieldedScreensHoldTheShieldUntilTheyClose() {
        // The long save screen is the shielding case: opening it must mark the player shielded on
        // the server.
        assertTrue(run("/sfo meta longsave", "wait 1").contains("[screen] Saving world"));
        assertTrue(ShieldManager.isShielded(game.player()));
        // While the shield holds, a fresh trick is refused instead of stacking on the open screen.
        assertTrue(run("/sfo meta title").contains("Dev is shielded right now."));
        // 600 ticks is long enough for the saving screen to close by itself; the next assertion
        // proves the close reached the server.
        assertTrue(run("wait 600").contains("[screen] closed"));
        assertFalse(ShieldManager.isShielded(game.player()), "the client's END reached the server");
        // The fake disconnect pauses the game; its button closes it, and so does its time running out.
        assertTrue(run("/sfo meta disconnect", "wait 100", "screen").contains("[screen] You logged in from another location"));
        // Closing through the page's own button must drop the shield just as the timeout does.
        assertTrue(run("click back", "wait 1").contains("[screen] closed"));
        assertFalse(ShieldManager.isShielded(game.player()));
        assertTrue(run("/sfo meta disconnect", "wait 1", "screen").contains("[screen] You logged in from another location"));
        // 1200 ticks is the minute at 20 ticks per second; this second page is left untouched so
        // only the timeout can close it.
        assertTrue(run("wait 1200").contains("[screen] closed"), "the paused page closes itself after its minute");
    }

    @Test
    @Order(3)
    void nativeNotifyFallsBackToAToastWithoutADesktop() {
        String out = run("/sfo meta notify");
        // Polls in real time, up to 20 half-second steps (10 seconds), and stops as soon as the
        // toast line appears, since the fallback is not tied to the ticks that wait advances.
        for (int i = 0; i < 20 && !out.contains("[toast] Minecraft / "); i++) out += run("realtime 0.5");
        assertTrue(out.contains("[toast] Minecraft / "), out);
    }

    @Test
    @Order(4)
    void stagedCrashStopsTheGameAndQueuesTheSplash() {
        String crash = run("/sfo meta crash confirm", "wait 1");
        assertTrue(crash.contains("[crash] Description: Ticking player"), crash);
        // The staged crash must actually stop the client, not only print the report.
        assertFalse(game.client.isRunning());
        // Opening a title screen after the crash is what shows the queued splash.
        game.client.setScreen(new TitleScreen());
        assertTrue(game.client.screenText().contains("You came back!"));
    }
}
