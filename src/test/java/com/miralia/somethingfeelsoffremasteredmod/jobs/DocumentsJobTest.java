/*
 * Checks the playbill, the script page and the prompt book by typing lines into one booted game.
 * Given documents are opened from the hand and their screens are read. A bad document name is
 * refused and a playbill edition out of range is clamped. The prompt book lands on a lectern at
 * the hearth and gains a warning page at Closing Night, which is read by using the lectern. The
 * tests run in order and share the player's inventory, phase and ledger.
 */
package com.miralia.somethingfeelsoffremasteredmod.jobs;

import static org.junit.jupiter.api.Assertions.*;

import com.miralia.somethingfeelsoffremasteredmod.item.PlaybillEdition;
import com.miralia.somethingfeelsoffremasteredmod.item.PlaybillItem;
import com.miralia.somethingfeelsoffremasteredmod.item.PromptBookItem;
import com.miralia.somethingfeelsoffremasteredmod.registry.ModAttachments;
import com.miralia.somethingfeelsoffremasteredmod.registry.ModItems;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.LecternBlockEntity;
import org.junit.jupiter.api.*;

/** The playbill, the script page and the prompt book (its lectern and its warning). */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class DocumentsJobTest extends GameSession {
    /**
     * The warning counts as read once this ledger flag is set.
     */
    static boolean warningRead() { return game.player().getData(ModAttachments.LEDGER).hasFlag("STRIKE_WARNING_READ"); }

    @Test
    @Order(1)
    void givenDocumentsOpenWhenUsed() {
        // Given documents go to the main inventory (slot 9 on), so the player swaps them into the hand first.
        has(run("/sfo doc give playbill 2"), "Gave Playbill to Dev (confirmation done: no).");
        // Slot 9 is the first main-inventory slot, where the given playbill lands.
        has(run("hold 9"), "[log] holding Playbill");
        // The one-tick wait lets the screen open before its lines are read.
        String out = run("useitem", "wait 1", "screen");
        assertTrue(out.contains("[screen] Playbill") && out.contains("[screen] a play in one world")
                && out.contains("[screen] the understudy."), out);
        has(run("click done"), "[screen] closed");

        run("/sfo doc give script_page 3", "hold 9");
        out = run("useitem", "screen");
        // The page number given to the command shows up as the page header.
        assertTrue(out.contains("[screen] Book View Screen") && out.contains("— page 3 —") && out.contains("Enter Dev."), out);
        run("click done");
    }

    @Test
    @Order(2)
    void badDocumentsAndEditionsAreHandled() {
        // letter is not a document type, so the command fails to parse.
        has(run("/sfo doc give letter"), "Incorrect argument for command");
        // Playbill editions are clamped into 1..3.
        run("/sfo doc give playbill 9");
        // Asking for edition 9 yields the third edition, Closing Night.
        assertTrue(game.player().getInventory().items.stream().anyMatch(s -> s.is(ModItems.PLAYBILL.get())
                && PlaybillItem.edition(s) == PlaybillEdition.CLOSING_NIGHT));
    }

    @Test
    @Order(3)
    void thePromptBookLandsOnTheHearthLecternAndItsWarningIsReadThere() {
        // Sets the hearth at the player, then places the lectern the book should go to.
        run("/sfo hearth set", "place minecraft:lectern 3 64 0");
        has(run("/sfo event trigger prompt_book Dev force"), "Delivered prompt_book to Dev.");
        // The cast throws unless a lectern stands at this position.
        LecternBlockEntity lectern = (LecternBlockEntity) game.player().level().getBlockEntity(new BlockPos(3, 64, 0));
        assertTrue(lectern.getBook().is(ModItems.PROMPT_BOOK.get()));
        assertTrue(game.player().getData(ModAttachments.LEDGER).hasFlag("CONFIRMATION_DONE"));

        // Closing Night delivers the closing playbill to the hand and writes the warning page into the book.
        run("/sfo phase set 7", "wait 5");
        assertEquals(PlaybillEdition.CLOSING_NIGHT, PlaybillItem.edition(game.player().getMainHandItem()));
        assertTrue(PromptBookItem.hasWarningPage(lectern.getBook()));
        assertFalse(warningRead());
        // Using the lectern is what reads the warning and sets the flag.
        run("use 3 64 0");
        assertTrue(warningRead());
    }

}
