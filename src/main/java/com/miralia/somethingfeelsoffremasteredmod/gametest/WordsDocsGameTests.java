/*
 * Game tests that drive the mod's document writers through a mocked server player and collect
 * every failed expectation as a message instead of stopping at the first one. Each test builds a
 * player with mockPlayer and resets the ledger flags, inventory or cached documents it depends on.
 * It then makes its calls and records failures through check, turns any Throwable into one more
 * message, and cleans up in finally. finish then passes the test or fails it. State is shared
 * through the player's attachments and the server's document data keyed by UUID, so the cached
 * docs are forgotten before and after use.
 */
package com.miralia.somethingfeelsoffremasteredmod.gametest;

import com.mojang.authlib.GameProfile;
import com.miralia.somethingfeelsoffremasteredmod.MiraLia;
import com.miralia.somethingfeelsoffremasteredmod.core.descent.DayClock;
import com.miralia.somethingfeelsoffremasteredmod.core.director.EventContext;
import com.miralia.somethingfeelsoffremasteredmod.core.director.PlayerDirectorState;
import com.miralia.somethingfeelsoffremasteredmod.core.ledger.Ledger;
import com.miralia.somethingfeelsoffremasteredmod.events.words.ChatLines;
import com.miralia.somethingfeelsoffremasteredmod.events.words.ScriptPageEvent;
import com.miralia.somethingfeelsoffremasteredmod.events.words.SignEditor;
import com.miralia.somethingfeelsoffremasteredmod.item.DocumentEvents;
import com.miralia.somethingfeelsoffremasteredmod.item.DocumentsData;
import com.miralia.somethingfeelsoffremasteredmod.item.PlaybillEdition;
import com.miralia.somethingfeelsoffremasteredmod.item.PlaybillWriter;
import com.miralia.somethingfeelsoffremasteredmod.item.PromptBookItem;
import com.miralia.somethingfeelsoffremasteredmod.item.PromptBookWriter;
import com.miralia.somethingfeelsoffremasteredmod.item.ScriptPageWriter;
import com.miralia.somethingfeelsoffremasteredmod.registry.ModAttachments;
import com.miralia.somethingfeelsoffremasteredmod.registry.ModItems;

import io.netty.channel.embedded.EmbeddedChannel;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.server.network.Filterable;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.inventory.LecternMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.WrittenBookContent;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LecternBlock;
import net.minecraft.world.level.block.entity.LecternBlockEntity;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

/**
 * In-game tests for the written documents: the Prompt Book, the Playbill, the Sign Editor and the
 * Script Page.
 *
 * <p>Every test plays a mocked {@link ServerPlayer} on the embedded server and removes that player
 * in {@code finally}; the tests that touch the Prompt Book also forget the player's cached
 * {@link DocumentsData.PlayerDocs} there.</p>
 */
@GameTestHolder("miralia")
@PrefixGameTestTemplate(false)
public class WordsDocsGameTests {

    /**
     * With PrefixGameTestTemplate(false) this template name is used as given rather than prefixed
     * with the class name.
     */
    private static final String EMPTY = "empty";
    /**
     * Every test here names this batch, so they are grouped into one batch.
     */
    private static final String BATCH = "sfo_words";

    // ======================================================================
    // The Prompt Book
    // ======================================================================

    /**
     * The Prompt Book on a mocked player: the forced Confirmation and its pages, the warning page,
     * the page cap, refreshes of the carried copy, the return of a lost book after the dream, and
     * the Script Page's text.
     */
    @GameTest(template = EMPTY, batch = BATCH, timeoutTicks = 200)
    public static void promptBook(GameTestHelper helper) {
        // Each test passes its own name, and mockPlayer derives the UUID from it, so the tests'
        // document data never collide.
        ServerPlayer player = mockPlayer(helper, "sfo-words-book");
        // Failures pile up here so that one run reports all of them; finish turns the list into
        // the result.
        List<String> problems = new ArrayList<>();
        try {
            // The same Ledger object is written to and read back throughout the test.
            Ledger ledger = player.getData(ModAttachments.LEDGER);
            // Emptying the inventory and clearing CONFIRMATION_DONE means the later carries and
            // flag checks can only pass if this run's delivery did the work.
            player.getInventory().clearContent();
            ledger.clearFlag("CONFIRMATION_DONE");
            // Dropping the cached PlayerDocs makes the book start from nothing rather than from an
            // earlier test's pages.
            PromptBookWriter.data(player.server).forget(player.getUUID());

            // Recorded history: three chat lines and one lava ending.
            long day = DayClock.dayIndex();
            // Three chat lines on today's day index; the second holds the phrase later expected as
            // the quoted suspicion line, and the third matches the ending's last words.
            ledger.words().recordChat(day, "hello", 64);
            ledger.words().recordChat(day, "ok something feels off here", 64);
            ledger.words().recordChat(day, "noooo", 64);
            // The ending's position has its Y set to -40, which is the number the rendered pages
            // are checked for below.
            ledger.addEnding(new Ledger.Ending(
                    GlobalPos.of(helper.getLevel().dimension(), helper.absolutePos(BlockPos.ZERO).atY(-40)),
                    "death.attack.lava", "minecraft:lava", day,
                    ResourceLocation.withDefaultNamespace("stone_pickaxe"),
                    "noooo", 0.0, 0.0, 0.0, List.of()));

            // The forced Confirmation lands in the inventory.
            check(problems, PromptBookWriter.deliverConfirmation(player, true),
                    "the forced Confirmation was not delivered");
            // Checked only after deliverConfirmation, which must have set the flag itself.
            check(problems, ledger.hasFlag("CONFIRMATION_DONE"), "CONFIRMATION_DONE not set");
            check(problems, PromptBookWriter.carries(player),
                    "the book is not in the inventory (no Hearth: inventory)");

            // docs is the cached object that addPage changes later, so the page cap checks below
            // read it directly instead of fetching it again.
            DocumentsData.PlayerDocs docs = PromptBookWriter.docs(player);
            // At least three pages are expected here: cover, diary and tomorrow.
            List<Component> pages = PromptBookWriter.renderPages(docs);
            check(problems, pages.size() >= 3,
                    "expected cover, diary and tomorrow pages, got " + pages.size());
            // All pages are joined with " | " so one substring search covers the whole book; the
            // tomorrow check expects the label "Day " followed by the day index plus two, so a day
            // index of 10 must yield "Day 12".
            String all = String.join(" | ", pages.stream().map(Component::getString).toList());
            // The suspicion line comes from the chat, quoted.
            check(problems, all.contains("something feels off"), "the suspicion line is not quoted: " + all);
            // The lava death and its place.
            check(problems, all.toLowerCase(Locale.ROOT).contains("lava") && all.contains("-40"),
                    "the lava death is missing: " + all);
            // The last words.
            check(problems, all.contains("noooo"), "the last words are missing");
            // A page dated tomorrow.
            check(problems, all.contains("Day " + (day + 2L)), "no page dated tomorrow");

            // The warning page is recognised on a created book.
            PromptBookWriter.addWarningPage(player);
            // The warning page is added to the cache first, and a freshly created book must then
            // carry it for hasWarningPage to pass.
            check(problems, PromptBookItem.hasWarningPage(PromptBookWriter.createBook(player)),
                    "the warning page is not recognised by PromptBookItem");

            // Never more than 50 pages, and the cap keeps the cover and the warning page.
            for (int i = 0; i < 60; i++) {
                // Sixty additions is more than the fifty-page cap, so trimming has to happen.
                PromptBookWriter.addPage(player, List.of(Component.literal("page " + i)));
            }
            // The bound comes from MAX_PAGES, although the message text says 50.
            check(problems, docs.pages().size() <= PromptBookWriter.MAX_PAGES, "more than 50 pages: " + docs.pages().size());
            // Index 0 must still be the cover, so trimming has to remove pages from somewhere
            // else.
            check(problems, docs.pages().get(0).kind() == DocumentsData.PageKind.COVER,
                    "the cover was dropped");
            check(problems, docs.pages().stream().anyMatch(p -> p.kind() == DocumentsData.PageKind.WARNING),
                    "the warning page was dropped");
            // findBook returns ItemStack.EMPTY when no book matches; get then yields null and the
            // content check fails instead of throwing.
            ItemStack carried = findBook(player);
            WrittenBookContent content = carried.get(DataComponents.WRITTEN_BOOK_CONTENT);
            // Equal page counts show that the carried copy was rewritten from the cache after the
            // additions.
            check(problems, content != null && content.pages().size() == docs.pages().size(),
                    "the carried copy was not refreshed");
            // Every rendered page fits the book's page budget.
            for (Component rendered : PromptBookWriter.renderPages(docs)) {
                // Each page is rendered again and measured with estimateLines against the 14-line
                // budget this test allows per book page.
                check(problems, PromptBookWriter.estimateLines(rendered.getString()) <= 14,
                        "a page overflows the book page: " + rendered.getString());
            }

            // A page the carried copy holds from outside the cache (the finale's page) must survive
            // repeated refreshes exactly once.
            ItemStack copy = findBook(player);
            // If no book is carried, before is null and the foreign-page check below is skipped.
            WrittenBookContent before = copy.get(DataComponents.WRITTEN_BOOK_CONTENT);
            if (before != null) {
                // A page that exists only on the item, not in the cache, is appended to a copy of
                // the current pages.
                List<Filterable<Component>> withForeign = new ArrayList<>(before.pages());
                withForeign.add(Filterable.passThrough(
                        Component.translatable("miralia.finale.page.read_your_playbill")));
                // The content is rebuilt with the extra page, keeping title, author and
                // generation.
                copy.set(DataComponents.WRITTEN_BOOK_CONTENT,
                        new WrittenBookContent(before.title(), before.author(), before.generation(), withForeign, false));
                // Two refreshes in a row are needed: a refresh that re-appended the foreign page
                // would only show up as a duplicate on the second pass.
                PromptBookWriter.refresh(player);
                PromptBookWriter.refresh(player);
                WrittenBookContent after = findBook(player).get(DataComponents.WRITTEN_BOOK_CONTENT);
                // A missing content becomes an empty string, so indexOf returns -1 and the check
                // fails.
                String now = after == null ? "" : String.join(" | ",
                        after.pages().stream().map(p -> p.raw().getString()).toList());
                // The expected text is resolved the same way as the page text, through getString.
                String line = Component.translatable("miralia.finale.page.read_your_playbill")
                        .getString();
                // Present, and first index equal to last index, means the line occurs exactly
                // once.
                check(problems, now.indexOf(line) >= 0 && now.indexOf(line) == now.lastIndexOf(line),
                        "the finale's page was lost or duplicated by a refresh");
            }

            // A lost book comes back once after the dream.
            PromptBookWriter.markLost(player.server, player.getUUID());
            // The first afterDream after markLost must report a returned book.
            check(problems, PromptBookWriter.afterDream(player), "a lost book did not come back after the dream");
            // A second call must return false, so the book comes back only once.
            check(problems, !PromptBookWriter.afterDream(player), "afterDream is not idempotent");

            // A fixed seed of 1 makes the Script Page's random choices repeat on every run.
            ItemStack page = ScriptPageWriter.create(player, RandomSource.create(1L));
            check(problems, page.is(ModItems.SCRIPT_PAGE.get()) && page.has(DataComponents.WRITTEN_BOOK_CONTENT),
                    "the Script Page has no text");
        } catch (Throwable t) {
            // Catching Throwable turns any crash into one more reported problem; the stack trace
            // goes to the log.
            problems.add("threw " + t);
            MiraLia.LOGGER.error("[SFO gametest] promptBook", t);
        } finally {
            // Cleanup runs whether or not something threw, so the next test never sees this
            // player's cached docs.
            PromptBookWriter.data(player.server).forget(player.getUUID());
            removePlayer(player);
        }
        // finish runs after the finally block, once the player is gone.
        finish(helper, problems);
    }

    /** The Playbill editions, the Closing Night delivery and reading it from the hand. */
    @GameTest(template = EMPTY, batch = BATCH, timeoutTicks = 200)
    public static void playbill(GameTestHelper helper) {
        // A separate name gives this test its own UUID and ledger.
        ServerPlayer player = mockPlayer(helper, "sfo-words-bill");
        List<String> problems = new ArrayList<>();
        try {
            // Every edition has a bounded number of well-formed lines.
            for (PlaybillEdition ed : PlaybillEdition.values()) {
                // lines is called for every edition before any delivery, so these checks do not
                // depend on the delivery steps below.
                List<String> lines = PlaybillWriter.lines(player, ed);
                // An edition must have between 1 and 40 lines.
                check(problems, !lines.isEmpty() && lines.size() <= 40, ed + ": " + lines.size() + " lines");
                for (String raw : lines) {
                    // Each line must be a single tag character followed by '|', at most 256
                    // characters long; "W|" plus the remain text below is one such line.
                    check(problems, raw.length() <= 256 && raw.length() >= 2 && raw.charAt(1) == '|',
                            ed + ": bad line " + raw);
                }
            }

            // A gametest player can never be struck.
            check(problems, !PlaybillWriter.strikeEnding(player), "a gametest player can never be struck");
            // The Closing Night edition says the set will remain.
            String remain = Component.translatable(
                    "miralia.documents.playbill.closing.remain").getString();
            // The exact line "W|" plus the resolved remain text must appear in the Closing Night
            // lines.
            check(problems, PlaybillWriter.lines(player, PlaybillEdition.CLOSING_NIGHT).contains("W|" + remain),
                    "the Closing Night edition does not say the set will remain");

            // The Closing Night delivery into an empty inventory.
            Ledger ledger = player.getData(ModAttachments.LEDGER);
            // The inventory and both flags are cleared so the delivery and the read check start
            // from scratch.
            player.getInventory().clearContent();
            ledger.clearFlag("PLAYBILL_CLOSING_DELIVERED");
            ledger.clearFlag("STRIKE_WARNING_READ");
            // The first delivery is expected to set PLAYBILL_CLOSING_DELIVERED with today's day
            // index as its extra.
            PlaybillWriter.deliverClosing(player);
            // The flag is kept so the second delivery below can be compared against it.
            Optional<Ledger.Flag> delivered = ledger.flag("PLAYBILL_CLOSING_DELIVERED");
            // Both presence and the extra value are checked; a missing flag fails here.
            check(problems, delivered.isPresent() && delivered.get().extra() == DayClock.dayIndex(),
                    "PLAYBILL_CLOSING_DELIVERED missing or without the day");
            // A second delivery must not move the clock.
            ledger.setActiveTicks(ledger.activeTicks() + 1_000L);
            // Active ticks are advanced by 1000 before this delivery, so a value recomputed from
            // active ticks would differ from the first one.
            PlaybillWriter.deliverClosing(player);
            // The values are compared as Optionals, so a flag that disappeared also counts as a
            // change.
            check(problems, ledger.flag("PLAYBILL_CLOSING_DELIVERED")
                    .map(Ledger.Flag::value).equals(delivered.map(Ledger.Flag::value)),
                    "a second delivery moved the warning clock");
            // carries checks for the Closing Night edition specifically.
            check(problems, PlaybillWriter.carries(player, PlaybillEdition.CLOSING_NIGHT),
                    "the playbill is not carried");

            // Using it from the main hand marks the strike warning as read.
            ItemStack held = player.getItemInHand(InteractionHand.MAIN_HAND);
            // The use test below needs the Playbill in the main hand; this check reports it if the
            // delivery put it elsewhere.
            check(problems, held.is(ModItems.PLAYBILL.get()), "the Closing Night Playbill is not in the hand");
            // Using the item on the server side is expected to set STRIKE_WARNING_READ, which was
            // cleared above.
            held.use(player.level(), player, InteractionHand.MAIN_HAND);
            check(problems, ledger.hasFlag("STRIKE_WARNING_READ"),
                    "opening it did not set STRIKE_WARNING_READ");
        } catch (Throwable t) {
            problems.add("threw " + t);
            MiraLia.LOGGER.error("[SFO gametest] playbill", t);
        } finally {
            // The document cache is cleared here as in the Prompt Book tests, before the player is
            // removed.
            PromptBookWriter.data(player.server).forget(player.getUUID());
            removePlayer(player);
        }
        finish(helper, problems);
    }

    // ======================================================================
    // The Sign Editor, the name lists, the fact sign
    // ======================================================================

    /** The Sign Editor rewrites, the fact sign and the typo names. */
    @GameTest(template = EMPTY, batch = BATCH, timeoutTicks = 200)
    public static void editorAndNames(GameTestHelper helper) {
        // This name is the one fed to firstPerson and ChatLines.typo below.
        ServerPlayer player = mockPlayer(helper, "SfoWordsEdit");
        List<String> problems = new ArrayList<>();
        try {
            // A fixed seed of 7 makes the random rewrites repeat on every run; punctuationDrift,
            // fact and typo all draw from this one source, so reordering these calls changes what
            // each of them draws.
            RandomSource rng = RandomSource.create(7L);

            // Each rewrite visibly changes the sign.
            check(problems, first(SignEditor.punctuationDrift(List.of("", "Home", "", ""), rng)).equals("Home."),
                    "punctuation drift: Home did not become Home.");
            // possessive returns an Optional list; an empty result becomes "" and fails the
            // comparison.
            check(problems, SignEditor.possessive(List.of("My house", "", "", "")).map(l -> l.get(0)).orElse("")
                            .equals("Our house"),
                    "my did not become our");
            // A sign reading "Mine" alone must become "Ours".
            check(problems, SignEditor.possessive(List.of("Mine", "", "", "")).map(l -> l.get(0)).orElse("")
                            .equals("Ours"),
                    "Mine did not become Ours");
            // first picks the first non-blank line, so the rewritten "Storage" is found even if
            // other lines are empty.
            check(problems, first(SignEditor.question(List.of("Storage", "", "", ""))).equals("Storage?"),
                    "Storage did not become Storage?");

            // The first person rewrite replaces the player's name and fits a sign.
            String name = player.getGameProfile().getName();
            // The player's own name in "name's base" must be replaced so that the line starts with
            // "My".
            List<String> mine = SignEditor.firstPerson(List.of(name + "'s base", "", "", ""), name, false);
            check(problems, mine.get(0).startsWith("My"), "the first person rewrite kept the name: " + mine);
            // Only the shape of the result is checked here: four lines, each at most LINE_MAX
            // characters.
            List<String> home = SignEditor.firstPerson(List.of("Home", "", "", ""), name, true);
            check(problems, home.size() == 4 && home.stream().allMatch(l -> l.length() <= SignEditor.LINE_MAX),
                    "the first person sign does not fit: " + home);

            // The fact sign reads the ledger.
            Ledger ledger = player.getData(ModAttachments.LEDGER);
            // A tally of 31 gives fact something in the ledger to report.
            ledger.bumpTally("nights_slept_here", 31);
            // fact may return empty; the check below fails in that case too.
            Optional<List<String>> fact = SignEditor.fact(ledger, rng);
            check(problems, fact.isPresent() && fact.get().stream()
                            .allMatch(l -> l.length() <= SignEditor.LINE_MAX),
                    "the fact sign is missing or too wide: " + fact);

            // Typo names are always valid names.
            for (int i = 0; i < 20; i++) {
                // Twenty draws from the shared random source, each checked with validName.
                String typo = ChatLines.typo(player, rng);
                check(problems, ChatLines.validName(typo), "invalid typo name " + typo);
            }
        } catch (Throwable t) {
            problems.add("threw " + t);
            MiraLia.LOGGER.error("[SFO gametest] editorAndNames", t);
        } finally {
            removePlayer(player);
        }
        finish(helper, problems);
    }

    /**
     * Returns the first non-blank line, or "" when the Optional is empty or every line is blank;
     * for example ["", "Home.", "", ""] gives "Home.".
     */
    private static String first(Optional<List<String>> lines) {
        if (lines.isEmpty()) return "";
        for (String line : lines.get()) if (!line.isBlank()) return line;
        return "";
    }

    // ======================================================================
    // The Script Page
    // ======================================================================

    /** A Script Page number is used up only when the page is really left. */
    @GameTest(template = EMPTY, batch = BATCH, timeoutTicks = 200)
    public static void scriptPageNumberKeptOnFailure(GameTestHelper helper) {
        // The page counter belongs to this player's PlayerDocs, so the test works on a fresh cache
        // entry.
        ServerPlayer player = mockPlayer(helper, "sfo-words-page");
        List<String> problems = new ArrayList<>();
        try {
            // Forgetting first means of() below returns the entry this test starts from, not one
            // left by another test.
            PromptBookWriter.data(player.server).forget(player.getUUID());
            DocumentsData.PlayerDocs docs = PromptBookWriter.data(player.server).of(player.getUUID());
            // The counter is read before any run so both checks compare against the same starting
            // value.
            int before = docs.scriptPages();
            // One event instance is reused, so every run below goes through the same object.
            ScriptPageEvent event = new ScriptPageEvent();
            // Unforced attempts with nowhere to leave the page must fail without using a number.
            for (int i = 0; i < 3; i++) {
                // The context flag is false, meaning unforced; three failed runs in a row show
                // that no number is used even when failures repeat.
                check(problems, !event.run(EventContext.of(player, false)),
                        "script_page ran with nowhere to leave the page");
            }
            // The counter must not have moved after the failed runs.
            check(problems, docs.scriptPages() == before,
                    "failed runs used up page numbers: " + before + " -> " + docs.scriptPages());
            // The forced page lands: one number for one written page.
            check(problems, event.run(EventContext.of(player, true)), "the forced script_page failed");
            // A forced run must succeed and raise the counter by exactly one.
            check(problems, docs.scriptPages() == before + 1, "the forced page did not use exactly one number");
        } catch (Throwable t) {
            problems.add("threw " + t);
            MiraLia.LOGGER.error("[SFO gametest] scriptPageNumberKeptOnFailure", t);
        } finally {
            PromptBookWriter.data(player.server).forget(player.getUUID());
            removePlayer(player);
        }
        finish(helper, problems);
    }

    // ======================================================================
    // Login entries and the lectern
    // ======================================================================

    /**
     * "kept playing" is written only after a real fake crash: a declined fake crash leaves no line,
     * and a real one leaves exactly one across later logins.
     */
    @GameTest(template = EMPTY, batch = BATCH, timeoutTicks = 200)
    public static void keptPlayingOnlyAfterRealCrash(GameTestHelper helper) {
        // Each login test uses its own player name, so the derived UUID is its own.
        ServerPlayer player = mockPlayer(helper, "sfo-words-crash");
        List<String> problems = new ArrayList<>();
        // The ledger is fetched outside try so the finally block can clear META_FAKE_CRASH.
        Ledger ledger = player.getData(ModAttachments.LEDGER);
        try {
            // The inventory, both flags and the cached docs are reset so the counts below start
            // from zero.
            player.getInventory().clearContent();
            ledger.clearFlag("CONFIRMATION_DONE");
            ledger.clearFlag("META_FAKE_CRASH");
            PromptBookWriter.data(player.server).forget(player.getUUID());
            // A delivered Prompt Book gives occurrences pages to read.
            check(problems, PromptBookWriter.deliverConfirmation(player, true),
                    "the forced Confirmation was not delivered");
            // The expected text, resolved once and searched for in every rendered page.
            String line = Component
                    .translatable("miralia.documents.prompt_book.kept_playing").getString();

            // A declined fake crash writes nothing.
            PlayerDirectorState director = player.getData(ModAttachments.DIRECTOR);
            // Only a special use is recorded, with META_FAKE_CRASH still clear; the test treats
            // this as a fake crash that was declined.
            director.recordSpecialUse("fake_crash", ledger.activeTicks() + 1L);
            // Login processing runs without the flag, so no line may appear.
            DocumentEvents.loginEntries(player);
            // A count of zero means the declined fake crash wrote nothing.
            check(problems, occurrences(player, line) == 0, "a declined fake crash wrote 'kept playing'");

            // A real fake crash writes it once, and a later login does not write it again.
            ledger.setFlag("META_FAKE_CRASH",
                    new Ledger.Flag(DayClock.dayIndex(), 7L, "", ""));
            // With META_FAKE_CRASH set, the same login processing must write the line once.
            DocumentEvents.loginEntries(player);
            check(problems, occurrences(player, line) == 1, "a real fake crash did not write 'kept playing' once");
            // A second login checks that the line is written only once.
            DocumentEvents.loginEntries(player);
            check(problems, occurrences(player, line) == 1, "a later login wrote 'kept playing' again");
        } catch (Throwable t) {
            problems.add("threw " + t);
            MiraLia.LOGGER.error("[SFO gametest] keptPlayingOnlyAfterRealCrash", t);
        } finally {
            // The flag is cleared so that no other test run sees a fake crash left behind.
            ledger.clearFlag("META_FAKE_CRASH");
            PromptBookWriter.data(player.server).forget(player.getUUID());
            removePlayer(player);
        }
        finish(helper, problems);
    }

    /**
     * STRIKE_WARNING_READ must be set only when the lectern holding the Prompt Book really opens;
     * a right-click that does not open it must leave the flag clear.
     */
    @GameTest(template = EMPTY, batch = BATCH, timeoutTicks = 200)
    public static void lecternWarningOnlyWhenOpened(GameTestHelper helper) {
        // This test's player stands at template position (2.5, 1, 2.5), next to the lectern placed
        // at (1, 1, 1).
        ServerPlayer player = mockPlayer(helper, "sfo-words-lectern");
        List<String> problems = new ArrayList<>();
        Ledger ledger = player.getData(ModAttachments.LEDGER);
        try {
            player.getInventory().clearContent();
            ledger.clearFlag("CONFIRMATION_DONE");
            ledger.clearFlag("STRIKE_WARNING_READ");
            // The book starts with no cached pages and the flag starts clear, so only this test's
            // steps can set it.
            PromptBookWriter.data(player.server).forget(player.getUUID());

            // A Prompt Book with its warning page, on a lectern.
            check(problems, PromptBookWriter.deliverConfirmation(player, true),
                    "the forced Confirmation was not delivered");
            // The warning page must be in the cache before createBook, or the lectern's copy would
            // lack it.
            PromptBookWriter.addWarningPage(player);
            BlockPos rel = new BlockPos(1, 1, 1);
            // The block is placed with HAS_BOOK set, and its block entity is then given the book.
            helper.setBlock(rel, Blocks.LECTERN.defaultBlockState().setValue(LecternBlock.HAS_BOOK, true));
            BlockPos abs = helper.absolutePos(rel);
            // If the block entity is missing or of another type, the exception becomes a reported
            // problem through the catch.
            if (!(helper.getLevel().getBlockEntity(abs) instanceof LecternBlockEntity lectern)) {
                throw new IllegalStateException("no lectern block entity");
            }
            // The book is created from the player's cached documents and placed on the lectern.
            lectern.setBook(PromptBookWriter.createBook(player));
            check(problems, PromptBookItem.hasWarningPage(lectern.getBook()),
                    "the lectern book has no warning page");

            // A hit on the centre of the lectern's top face, used for both right-clicks.
            BlockHitResult onLectern = new BlockHitResult(Vec3.atCenterOf(abs), Direction.UP, abs, false);

            // 1. A sneaking right-click with a block in hand must not open the lectern, so the
            //    warning page was not shown either.
            player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.STONE));
            // Vanilla skips a block's own use action when the player is sneaking with an item in
            // hand, so the lectern should not open.
            player.setShiftKeyDown(true);
            player.gameMode.useItemOn(player, helper.getLevel(), player.getMainHandItem(),
                    InteractionHand.MAIN_HAND, onLectern);
            // A LecternMenu as containerMenu would mean the lectern opened.
            check(problems, !(player.containerMenu instanceof LecternMenu),
                    "the sneaking right-click opened the lectern");
            // The flag must still be clear because no menu opened.
            check(problems, !ledger.hasFlag("STRIKE_WARNING_READ"),
                    "STRIKE_WARNING_READ set although the lectern never opened");

            // 2. A plain right-click with an empty hand opens the lectern and sets the flag.
            player.setShiftKeyDown(false);
            // An empty hand without sneaking lets the block's use action run.
            player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
            player.gameMode.useItemOn(player, helper.getLevel(), ItemStack.EMPTY,
                    InteractionHand.MAIN_HAND, onLectern);
            // A LecternMenu as containerMenu means the lectern really opened.
            check(problems, player.containerMenu instanceof LecternMenu,
                    "the right-click did not open the lectern");
            check(problems, ledger.hasFlag("STRIKE_WARNING_READ"),
                    "opening the lectern did not set STRIKE_WARNING_READ");
            // The menu is closed so the player is not removed while a container is still open.
            player.closeContainer();
        } catch (Throwable t) {
            problems.add("threw " + t);
            MiraLia.LOGGER.error("[SFO gametest] lecternWarningOnlyWhenOpened", t);
        } finally {
            // The flag is cleared so no other test starts with the warning already read.
            ledger.clearFlag("STRIKE_WARNING_READ");
            PromptBookWriter.data(player.server).forget(player.getUUID());
            removePlayer(player);
        }
        finish(helper, problems);
    }

    // ======================================================================
    // helpers
    // ======================================================================

    private static int occurrences(ServerPlayer player, String line) {
        // Renders the current cached pages, joins them and counts non-overlapping matches by
        // restarting each search just past the last one; "ab | ab" searched for "ab" gives 2.
        String all = String.join(" | ",
                PromptBookWriter.renderPages(PromptBookWriter.docs(player))
                        .stream().map(Component::getString).toList());
        int count = 0;
        for (int at = all.indexOf(line); at >= 0; at = all.indexOf(line, at + line.length())) {
            count++;
        }
        return count;
    }

    /**
     * Scans every slot of the inventory and returns the first stack that isBookOf says belongs to
     * this UUID, or ItemStack.EMPTY if none does.
     */
    private static ItemStack findBook(ServerPlayer player) {
        for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
            ItemStack stack = player.getInventory().getItem(i);
            if (PromptBookWriter.isBookOf(stack, player.getUUID())) return stack;
        }
        return ItemStack.EMPTY;
    }

    /**
     * Builds a real ServerPlayer joined to the test server without a client; the UUID comes from
     * UUID.nameUUIDFromBytes on the name, so the same name always gives the same UUID.
     */
    private static ServerPlayer mockPlayer(GameTestHelper helper, String name) {
        MinecraftServer server = helper.getLevel().getServer();
        CommonListenerCookie cookie =
                CommonListenerCookie.createInitial(new GameProfile(UUID.nameUUIDFromBytes(name.getBytes()), name), false);
        // The anonymous subclass forces isSpectator and isCreative to false whatever the game mode
        // says.
        ServerPlayer player = new ServerPlayer(server, helper.getLevel(), cookie.gameProfile(), cookie.clientInformation()) {
            @Override public boolean isSpectator() { return false; }
            @Override public boolean isCreative() { return false; }
        };
        // EmbeddedChannel attaches the connection to an in-memory Netty channel, so it has a
        // channel without a socket.
        Connection connection = new Connection(PacketFlow.SERVERBOUND);
        new EmbeddedChannel(connection);
        // NeoForge's NetworkRegistry sets up its payload state on this mock connection before the
        // player joins.
        NetworkRegistry.configureMockConnection(connection);
        // placeNewPlayer adds the player to the player list, which is where removePlayer later
        // looks for it.
        server.getPlayerList().placeNewPlayer(connection, player, cookie);
        Vec3 stand = helper.absoluteVec(new Vec3(2.5, 1.0, 2.5));
        // The player is moved to a fixed point inside the test area, given in template
        // coordinates.
        player.teleportTo(helper.getLevel(), stand.x, stand.y, stand.z, 0.0f, 0.0f);
        return player;
    }

    /**
     * Removes the player only if it is still listed; a RuntimeException is logged as a warning
     * rather than thrown, so a failed cleanup does not replace the test's own result.
     */
    private static void removePlayer(ServerPlayer player) {
        try {
            if (player.server.getPlayerList().getPlayer(player.getUUID()) != null) {
                player.server.getPlayerList().remove(player);
            }
        } catch (RuntimeException ex) {
            MiraLia.LOGGER.warn("[SFO gametest] could not remove {}",
                    player.getGameProfile().getName(), ex);
        }
    }

    /**
     * Records the message only when the condition is false; nothing throws, so later checks still
     * run.
     */
    private static void check(List<String> problems, boolean condition, String message) {
        if (!condition) problems.add(message);
    }

    /**
     * Passes the test on an empty list; otherwise logs every problem and fails with the total
     * count and at most the first five messages, so 7 problems give "7 problem(s): " followed by
     * five of them.
     */
    private static void finish(GameTestHelper helper, List<String> problems) {
        if (problems.isEmpty()) {
            helper.succeed();
            return;
        }
        problems.forEach(p -> MiraLia.LOGGER.error("[SFO gametest] {}", p));
        helper.fail(problems.size() + " problem(s): " + String.join(" | ", problems.subList(0, Math.min(5, problems.size()))));
    }

}
