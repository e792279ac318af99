/*
 * Checks the words events through the client's "[chat]", "[hud]", "[toast]" and "[screen]" lines,
 * the tamper log and the player's inventory. The director is paused in setUp so only forced events
 * run. The tests run in @Order: the refusals need a player in an early phase who has said nothing
 * and has no written sign, and the later tests supply the chat lines, the phase and the sign.
 * count() counts literal matches in the output, and slotOf() finds a delivered item's inventory
 * slot.
 */
package com.miralia.somethingfeelsoffremasteredmod.jobs;

import static org.junit.jupiter.api.Assertions.*;

import com.miralia.somethingfeelsoffremasteredmod.registry.ModItems;
import net.minecraft.core.BlockPos;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.entity.SignBlockEntity;
import org.junit.jupiter.api.*;

/** The words events reach the client's chat, HUD, toasts and signs, and the documents are delivered. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class WordsEventsJobTest extends GameSession {
    @Override
    String clientConfig() { return PLAIN_TEXT; }

    @BeforeAll
    static void setUp() {
        run("wait 5", "/sfo director pause");
    }

    @Test
    @Order(1)
    void refusals() {
        // Without force the phase gate refuses chat_echo.
        assertTrue(run("/sfo event trigger chat_echo Dev").contains("chat_echo is not possible in the phase of Dev yet."));
        // Forced, but nothing the player said yet to echo, and no written sign to edit.
        assertTrue(run("/sfo event trigger vanishing_chat Dev force").contains("vanishing_chat cannot run for Dev right now."));
        assertTrue(run("/sfo event trigger editor Dev force").contains("editor cannot run for Dev right now."));
    }

    @Test
    @Order(2)
    void chatLinesReachTheClient() {
        // Sets phase 3 and gives the echo events two chat lines to choose from.
        run("/sfo phase set 3", "chat hello there, is anyone home", "chat i think the door moved");
        // The name in brackets is matched as any word, so it need not be the player's.
        assertTrue(run("/sfo event trigger chat_echo Dev force", "wait 5").matches("(?s).*\\[chat] <\\w+> hello there, is anyone home.*"));
        assertTrue(run("/sfo event trigger fake_chat Dev force", "wait 5").contains("[chat] Dev joined the game"));

        run("chat the lamp is on");
        game.player().getRandom().setSeed(4096); // the line it picks: the first
        String hud = run("/sfo event trigger vanishing_chat Dev force", "wait 2", "hud");
        // The chat line itself and, over it, the vanishing copy; after 130 ticks only the chat line.
        assertEquals(2, count(hud, "[hud] <Dev> hello there, is anyone home"), hud);
        // After 130 ticks the copy is gone and only the real line is left.
        assertEquals(1, count(run("wait 130", "hud"), "[hud] <Dev> hello there, is anyone home"));

        assertTrue(run("/sfo event trigger fake_toast Dev force", "wait 5").contains("[toast] "));
    }

    @Test
    @Order(3)
    void editorRewritesAWrittenSign() {
        // The 30-tick wait comes before the editor runs on the written sign.
        run("/sfo phase set 6", "place minecraft:oak_sign 6 64 6", "write 6 64 6 Home|sweet home", "wait 30");
        String out = run("/sfo event trigger editor Dev force", "wait 200", "/sfo tamper log");
        // The tamper log keeps the position and the original text, with '|' between the lines.
        assertTrue(out.contains("sign_rewritten · overworld 6, 64, 6 · Home|sweet home"), out);
        SignBlockEntity sign = (SignBlockEntity) game.player().level().getBlockEntity(new BlockPos(6, 64, 6));
        // The first line of the sign no longer reads "Home".
        assertNotEquals("Home", sign.getFrontText().getMessage(0, false).getString());
    }

    @Test
    @Order(4)
    void documentsAreDelivered() {
        run("/sfo event trigger script_page Dev force", "/sfo event trigger prompt_book Dev force",
                "/sfo event trigger playbill Dev force", "wait 5");
        // The script page and prompt book only need to be somewhere in the inventory.
        assertTrue(slotOf(ModItems.SCRIPT_PAGE.get()) >= 0 && slotOf(ModItems.PROMPT_BOOK.get()) >= 0);
        // The playbill's slot is passed to hold; using it opens the screen whose text is read.
        String screen = run("hold " + slotOf(ModItems.PLAYBILL.get()), "wait 1", "useitem", "wait 1", "screen");
        assertTrue(screen.contains("[screen] Playbill") && screen.contains("[screen] Understudy for Dev"), screen);
    }

    /**
     * The part is quoted so it matches literally, and the -1 limit keeps trailing empty parts, so
     * a match at the very end still counts; "ab ab" with "ab" splits into 3 parts, giving 2.
     */
    private static int count(String text, String part) { return text.split(java.util.regex.Pattern.quote(part), -1).length - 1; }

    private static int slotOf(Item item) {
        var inv = game.player().getInventory();
        // Returns the first slot holding the item, or -1 if none does.
        for (int i = 0; i < inv.getContainerSize(); i++) if (inv.getItem(i).is(item)) return i;
        return -1;
    }
}
