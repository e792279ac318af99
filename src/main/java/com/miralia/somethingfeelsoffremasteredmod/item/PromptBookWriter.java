package com.miralia.somethingfeelsoffremasteredmod.item;

import com.miralia.somethingfeelsoffremasteredmod.MiraLia;
import com.miralia.somethingfeelsoffremasteredmod.core.descent.DayClock;
import com.miralia.somethingfeelsoffremasteredmod.core.descent.DescentManager;
import com.miralia.somethingfeelsoffremasteredmod.core.descent.DescentPhase;
import com.miralia.somethingfeelsoffremasteredmod.core.director.DirectorHooks;
import com.miralia.somethingfeelsoffremasteredmod.core.illusion.TamperLog;
import com.miralia.somethingfeelsoffremasteredmod.core.ledger.Ledger;
import com.miralia.somethingfeelsoffremasteredmod.core.ledger.LedgerText;
import com.miralia.somethingfeelsoffremasteredmod.core.ledger.Predictions;
import com.miralia.somethingfeelsoffremasteredmod.core.perceive.Cue;
import com.miralia.somethingfeelsoffremasteredmod.core.perceive.CueSender;
import com.miralia.somethingfeelsoffremasteredmod.registry.ModAttachments;
import com.miralia.somethingfeelsoffremasteredmod.registry.ModDataComponents;
import com.miralia.somethingfeelsoffremasteredmod.registry.ModItems;
import com.miralia.somethingfeelsoffremasteredmod.registry.ModSounds;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.Filterable;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Container;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.WrittenBookContent;
import net.minecraft.world.level.block.entity.LecternBlockEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Turns the ledger into paper.
 *
 * <p>The Prompt Book is a vanilla written book whose pages are kept per player in
 * {@link DocumentsData} and rewritten into every copy of the book the player owns.
 */
public final class PromptBookWriter {

    private PromptBookWriter() {}

    /** Translation keys for the script documents this module writes. */
    public static final String PREFIX = "miralia.documents.prompt_book.";

    /** A book holds at most 50 pages; past that the oldest droppable page goes. */
    public static final int MAX_PAGES = 50;
    /** The opening pages never decay. */
    public static final int KEEP_FIRST = 3;
    /** Lines that fit on a written-book page, counted rather than measured. */
    public static final int PAGE_LINES = 13;
    /** Characters the vanilla book's wrapper lays on one line. */
    static final int LINE_CHARS = 17;
    /** Entries one page holds at most. */
    static final int PAGE_ENTRIES = 5;
    /** Page-key root of the finale's foreign pages. */
    static final String FOREIGN_PAGE_PREFIX = "miralia.finale.page.";
    /** Diary lines the Confirmation pages may hold. */
    static final int MAX_DIARY = 14;

    /** Chat words that read as somebody noticing something rather than small talk. */
    private static final List<String> SUSPICION = List.of("feels off", "feel off",
            "something is off", "something's off", "somethings off", "something off",
            "something is wrong", "something's wrong", "not alone", "watching me",
            "being watched", "who's there", "whos there", "who is there", "what was that",
            "is someone", "someone here", "someone there", "creepy", "haunted", "weird",
            "strange", "scary", "spooky", "freaky", "hello?");

    /** Death-message ids (minus the namespace) collapse to one key per kind of death. */
    private static final Map<String, String> DEATH_KINDS = Map.ofEntries(
            Map.entry("lava", "lava"), Map.entry("in_fire", "fire"), Map.entry("on_fire", "fire"),
            Map.entry("campfire", "fire"), Map.entry("hot_floor", "fire"), Map.entry("fall", "fall"),
            Map.entry("fly_into_wall", "fall"), Map.entry("drown", "drown"), Map.entry("starve", "starve"),
            Map.entry("cactus", "cactus"), Map.entry("sweet_berry_bush", "cactus"),
            Map.entry("freeze", "freeze"), Map.entry("in_wall", "wall"), Map.entry("cramming", "wall"),
            Map.entry("lightning_bolt", "lightning"), Map.entry("out_of_world", "void"),
            Map.entry("fell_out_of_world", "void"), Map.entry("explosion", "explosion"),
            Map.entry("player_explosion", "explosion"), Map.entry("bad_respawn_point", "explosion"),
            Map.entry("wither", "wither"), Map.entry("magic", "magic"),
            Map.entry("indirect_magic", "magic"));

    public static DocumentsData data(MinecraftServer server) {
        return DocumentsData.get(server);
    }

    public static DocumentsData.PlayerDocs docs(ServerPlayer player) {
        return data(player.server).of(player.getUUID());
    }

    public static boolean hasBook(ServerPlayer player) {
        // A player with a record but no pages has no book yet.
        return data(player.server).find(player.getUUID()).map(d -> !d.pages().isEmpty()).orElse(false);
    }

    /** Is {@code stack} this player's Prompt Book? */
    public static boolean isBookOf(ItemStack stack, UUID owner) {
        // Both the item type and the document's kind and owner must match. Another player's Prompt
        // Book does not count.
        return stack.is(ModItems.PROMPT_BOOK.get())
                && ModDataComponents.document(stack).map(d ->
                d.kind() == ModDataComponents.DocumentKind.PROMPT_BOOK && d.owner().equals(owner))
                .orElse(false);
    }

    // ----- filling the book ---------------------------------------------------------------------

    /** The player's pages as page components, ready for vanilla to lay out and clip. */
    public static List<Component> renderPages(DocumentsData.PlayerDocs docs) {
        List<Component> out = new ArrayList<>(docs.pages().size());
        for (DocumentsData.Page page : docs.pages()) {
            // A single-entry warning page is the script page itself, passed through without being
            // wrapped.
            if (page.kind() == DocumentsData.PageKind.WARNING && page.entries().size() == 1) {
                out.add(page.entries().get(0)); // already a finished script page
                continue;
            }
            MutableComponent text = Component.empty();
            for (int i = 0; i < page.entries().size(); i++) {
                // Entries are separated by a blank line. fits counts that line as +1 per entry.
                if (i > 0) text.append("\n\n");
                text.append(page.entries().get(i));
            }
            out.add(text);
        }
        return out;
    }

    /** The written-book content for this player. */
    public static WrittenBookContent content(DocumentsData.PlayerDocs docs, String author) {
        List<Filterable<Component>> pages = new ArrayList<>();
        for (Component page : renderPages(docs)) pages.add(Filterable.passThrough(page));
        String title = Language.getInstance()
                .getOrDefault(PREFIX + "title", "Prompt Book");
        // Vanilla caps a written book's title at 32 characters. The translated title is cut to
        // that length here.
        if (title.length() > 32)
            title = title.substring(0, 32);
        return new WrittenBookContent(Filterable.passThrough(title), author, 0, pages, true);
    }

    /** A fresh Prompt Book for the player, already filled with their pages. */
    public static ItemStack createBook(ServerPlayer owner) {
        ItemStack stack = new ItemStack(ModItems.PROMPT_BOOK.get());
        stack.set(ModDataComponents.SFO_DOCUMENT.get(),
                new ModDataComponents.SfoDocument(owner.getUUID(), ModDataComponents.DocumentKind.PROMPT_BOOK));
        apply(stack, owner);
        return stack;
    }

    /** Takes in any foreign pages {@code stack} carries, then writes the owner's pages into it. */
    public static void apply(ItemStack stack, ServerPlayer owner) {
        // The foreign pages have to be filed before the book content is overwritten on the next
        // line, because that write replaces every page the stack carried. Reversing the two would
        // lose them.
        absorbForeignPages(stack, owner);
        stack.set(DataComponents.WRITTEN_BOOK_CONTENT,
                content(docs(owner), owner.getGameProfile().getName()));
    }

    /**
     * Files every page of {@code stack} that is one of the finale's foreign pages into the
     * owner's book, if the owner has one.
     *
     * @return whether anything was filed
     */
    public static boolean absorbForeignPages(ItemStack stack, ServerPlayer owner) {
        WrittenBookContent content = stack.get(DataComponents.WRITTEN_BOOK_CONTENT);
        if (content == null || !hasBook(owner)) return false;
        boolean any = false;
        for (var page : content.pages()) {
            Component raw = page.raw();
            // Only a page whose top-level contents is a translatable key under the finale prefix
            // counts. Pages rendered here join their entries under an empty root (warning pages
            // keep their own keys), so a repainted book is not absorbed a second time.
            if (raw.getContents() instanceof TranslatableContents t
                    && t.getKey().startsWith(FOREIGN_PAGE_PREFIX)) {
                // This goes through append rather than addEntry, which would call refresh, and
                // refresh calls apply on every copy, which comes back here. The caller's next
                // write picks up the new entries.
                any |= append(owner.server, owner.getUUID(), raw);
            }
        }
        return any;
    }

    // ----- adding pages -------------------------------------------------------------------------

    /**
     * Adds an entry to today's page, starting a fresh dated page for a new day or when the
     * current one is full, and repaints the book wherever it lives.
     */
    public static void addEntry(ServerPlayer player, Component entry) {
        if (append(player.server, player.getUUID(), entry)) afterChange(player);
    }

    /**
     * Files {@code entry} only if {@code note} has not been noted before.
     *
     * @return whether the entry was new
     */
    public static boolean addEntryOnce(ServerPlayer player, String note, Component entry) {
        DocumentsData data = data(player.server);
        DocumentsData.PlayerDocs docs = data.of(player.getUUID());
        // note both checks and records, so it returns true only the first time. Before the book
        // exists, nothing is noted, so the entry can still be filed later.
        if (docs.pages().isEmpty() || !docs.note(note)) return false;
        data.setDirty();
        addEntry(player, entry);
        return true;
    }

    /** Files an entry for an owner, online or not. */
    public static void addEntry(MinecraftServer server, UUID owner, Component entry) {
        // An offline owner's pages change in storage only. Copies are repainted when a later
        // change reaches them while the owner is online.
        append(server, owner, entry);
        ServerPlayer online = server.getPlayerList().getPlayer(owner);
        if (online != null) afterChange(online);
    }

    /** Files a whole page at once, breaking it across vanilla pages and dating the opening line. */
    public static void addPage(ServerPlayer player, List<Component> entries) {
        DocumentsData data = data(player.server);
        DocumentsData.PlayerDocs docs = data.of(player.getUUID());
        if (docs.pages().isEmpty() || entries.isEmpty()) return;
        long day = DayClock.dayIndex();
        List<Component> page = new ArrayList<>();
        // Only the first of the vanilla pages this splits into carries the day header.
        page.add(dayHeader(day));
        for (Component entry : entries) {
            // If the first entry does not fit beside the header, the header is filed alone on its
            // own page. Later, an entry too long for any page still gets a page of its own, and
            // vanilla clips it.
            if (!fits(page, entry)) {
                insert(docs, new DocumentsData.Page(page, day,
                        DocumentsData.PageKind.NORMAL));
                page = new ArrayList<>();
            }
            page.add(entry);
        }
        insert(docs, new DocumentsData.Page(page, day, DocumentsData.PageKind.NORMAL));
        data.setDirty();
        afterChange(player);
    }

    /** A line that keeps its page to itself. */
    public static void addLonePage(ServerPlayer player, Component line) {
        DocumentsData data = data(player.server);
        DocumentsData.PlayerDocs docs = data.of(player.getUUID());
        if (docs.pages().isEmpty()) return;
        // This is a DIARY page, so append never adds later entries to it.
        insert(docs, new DocumentsData.Page(List.of(line), DayClock.dayIndex(),
                DocumentsData.PageKind.DIARY));
        data.setDirty();
        afterChange(player);
    }

    /** Appends to the newest page or starts a new one. Does nothing before the book exists. */
    private static boolean append(MinecraftServer server, UUID owner, Component entry) {
        DocumentsData data = data(server);
        DocumentsData.PlayerDocs docs = data.of(owner);
        if (docs.pages().isEmpty()) return false; // not confirmed yet

        long day = DayClock.dayIndex();
        DocumentsData.Page last = docs.pages().get(docs.pages().size() - 1);
        // Only a NORMAL page from today is extended. DIARY, COVER and WARNING pages are built with
        // List.of and could not take an add. Those are never chosen here, so entries().add below
        // only ever touches an ArrayList.
        if (last.kind() == DocumentsData.PageKind.NORMAL && last.day() == day
                && docs.pages().size() > KEEP_FIRST && fits(last.entries(), entry)) {
            // This mutates the stored page in place. The setDirty below is what gets the change
            // saved.
            last.entries().add(entry);
        } else {
            List<Component> entries = new ArrayList<>();
            entries.add(dayHeader(day));
            entries.add(entry);
            insert(docs, new DocumentsData.Page(entries, day, DocumentsData.PageKind.NORMAL));
        }
        data.setDirty();
        return true;
    }

    /**
     * Whether an entry would still fit beside the ones already on its page, by entry count and
     * estimated line count.
     */
    static boolean fits(List<Component> entries, Component entry) {
        // The day header counts as one of the PAGE_ENTRIES.
        if (entries.size() >= PAGE_ENTRIES) return false;
        int lines = 0;
        for (Component c : entries) {
            lines += estimateLines(c.getString()) + 1; // plus the blank line between entries
        }
        // For example, a 5-character header costs 1 + 1 blank = 2 lines, and a 40-character entry
        // costs 3, so 5 of 13 are used.
        return lines + estimateLines(entry.getString()) <= PAGE_LINES;
    }

    /** Rough line count for wrapped text at the book's width. */
    public static int estimateLines(String text) {
        int lines = 0;
        // A limit of -1 keeps trailing empty parts, so "a\n" counts as 2 lines and an empty string
        // as 1.
        for (String part : text.split("\n", -1)) {
            // This rounds up per line of source text, with at least one line each. A 35-character
            // line gives (35 + 16) / 17 = 3.
            lines += Math.max(1, (part.length() + LINE_CHARS - 1) / LINE_CHARS);
        }
        return lines;
    }

    /**
     * Adds a page at the end, dropping the oldest page past the opening ones that is not a
     * warning page while the book is over its limit.
     */
    static void insert(DocumentsData.PlayerDocs docs, DocumentsData.Page page) {
        docs.pages().add(page);
        while (docs.pages().size() > MAX_PAGES) {
            int drop = -1;
            // The search stops one short of the end so the page just added is never the one
            // dropped, and it starts at KEEP_FIRST so the opening pages stay. For example, with 51
            // pages whose index 3 is a warning page, index 4 goes.
            for (int i = KEEP_FIRST; i < docs.pages().size() - 1; i++) {
                if (docs.pages().get(i).kind() != DocumentsData.PageKind.WARNING) {
                    drop = i;
                    break;
                }
            }
            // If every page between the opening ones and the newest is a warning page, the book is
            // left over MAX_PAGES rather than losing any of them.
            if (drop < 0) return; // nothing but script pages left - never drop those
            docs.pages().remove(drop);
        }
    }

    // `day` is zero-based internally; every player-facing number is one-based.
    public static Component dayHeader(long day) {
        return Component.translatable(PREFIX + "day_header", day + 1);
    }

    private static Component dated(long day, Component text) {
        return Component.translatable(PREFIX + "day", day + 1, text);
    }

    /** After any content change: repaint the book and play the page-turn sound. */
    private static void afterChange(ServerPlayer player) {
        refresh(player);
        pageTurn(player);
    }

    // ----- The Confirmation ---------------------------------------------------------------------

    /**
     * Writes the player's Prompt Book and places it in the world.
     *
     * @return whether the book was placed now
     */
    public static boolean deliverConfirmation(ServerPlayer player, boolean forced) {
        Ledger ledger = player.getData(ModAttachments.LEDGER);
        DocumentsData data = data(player.server);
        DocumentsData.PlayerDocs docs = data.of(player.getUUID());
        // The pages are written only once. A player with pages but no CONFIRMATION_DONE flag
        // retries placement with the pages already stored.
        if (ledger.hasFlag("CONFIRMATION_DONE") && !docs.pages().isEmpty()) return false;
        if (docs.pages().isEmpty()) {
            // The pages are added directly rather than through insert, so the opening pages are
            // never trimmed. They are cover, diary pages for at most MAX_DIARY lines and one
            // tomorrow page.
            docs.pages().addAll(confirmationPages(player));
            if (ledger.hasFlag("PLAYBILL_CLOSING_DELIVERED")) {
                for (DocumentsData.Page page : warningPages(player)) insert(docs, page);
            }
            data.setDirty();
        }
        long today = DayClock.dayIndex();
        // No hearth, bed or favourite container to put the book in.
        boolean nowhere = !forced && DirectorHooks.hearth(player).isEmpty() && ledger.beds().isEmpty()
                && ledger.habits().mostOpenedContainer().isEmpty();
        // "Waited long" means there is nowhere to put the book at all, or at least one whole day
        // has passed since placement first failed. For example, a first miss on day 4 and a call
        // on day 5 gives 5 - 4 = 1.
        boolean waitedLong = nowhere
                || docs.confirmationWaitingSince >= 0 && today - docs.confirmationWaitingSince >= 1;
        // The book is built after the pages exist, because createBook writes the stored pages into
        // it.
        ItemStack book = createBook(player);
        Optional<DocumentPlacement.Placed> placed = place(player, book, forced, forced || waitedLong);
        if (placed.isEmpty()) {
            // The wait is dated only from the first miss, so later failed attempts do not push the
            // deadline back.
            if (docs.confirmationWaitingSince < 0) {
                docs.confirmationWaitingSince = today;
                data.setDirty();
            }
            return false;
        }
        docs.homeKind = placed.get().kind();
        docs.homePos = placed.get().pos();
        docs.confirmationWaitingSince = -1;
        docs.lost = false;
        data.setDirty();
        ledger.setFlag("CONFIRMATION_DONE", ledger.activeTicks());
        GlobalPos at = placed.get().pos();
        // The page-turn cue only plays when the book landed in the player's dimension within 32
        // blocks (distance squared at most 1024).
        if (at.dimension() == player.level().dimension() && at.pos().distSqr(player.blockPosition()) <= 32 * 32) {
            CueSender.queue(player, Cue.sound(ModSounds.PAGE_TURN, Vec3.atCenterOf(at.pos()), 0.4f));
        }
        MiraLia.LOGGER.info("[SFO] The Confirmation: {}'s Prompt Book is at {} ({})",
                player.getGameProfile().getName(), at.pos().toShortString(), placed.get().kind());
        return true;
    }

    /**
     * Puts the book on a free hearth lectern, into the most opened container, or on a pillow,
     * in that order; into the inventory only if {@code orInventory}.
     */
    static Optional<DocumentPlacement.Placed> place(ServerPlayer player, ItemStack book, boolean forced,
            boolean orInventory) {
        Optional<GlobalPos> lectern = DocumentPlacement.freeHearthLectern(player, forced);
        if (lectern.isPresent()) {
            ServerLevel level = player.server.getLevel(lectern.get().dimension());
            if (level != null && DocumentPlacement.putOnLectern(level, lectern.get().pos(), book)) {
                return Optional.of(new DocumentPlacement.Placed(DocumentsData.HomeKind.LECTERN, lectern.get()));
            }
        }
        Optional<GlobalPos> container = DocumentPlacement.intoMostOpenedContainer(player, book, forced);
        if (container.isPresent()) {
            return Optional.of(new DocumentPlacement.Placed(DocumentsData.HomeKind.CONTAINER, container.get()));
        }
        Optional<GlobalPos> pillow = DocumentPlacement.onPillow(player, book, forced);
        if (pillow.isPresent()) {
            return Optional.of(new DocumentPlacement.Placed(DocumentsData.HomeKind.PILLOW, pillow.get()));
        }
        if (orInventory) {
            DocumentPlacement.giveToInventory(player, book);
            return Optional.of(new DocumentPlacement.Placed(DocumentsData.HomeKind.INVENTORY,
                    GlobalPos.of(player.level().dimension(), player.blockPosition())));
        }
        return Optional.empty();
    }

    /**
     * One remembered line and how much losing it would hurt - higher survives.
     *
     * @param day the in-world day the line is about
     * @param text the line itself
     * @param priority lower is dropped first when there are too many lines
     */
    private record Dated(long day, Component text, int priority) {}

    /**
     * The opening pages of the book: a cover, a diary reproduced from the ledger, and a last
     * page about tomorrow.
     */
    public static List<DocumentsData.Page> confirmationPages(ServerPlayer player) {
        Ledger ledger = player.getData(ModAttachments.LEDGER);
        String name = player.getGameProfile().getName();
        long today = DayClock.dayIndex();
        LedgerText.Voice voice = LedgerText.Voice.FIRST_PERSON_PAST;

        List<Dated> diary = new ArrayList<>();
        long dated = firstDay(ledger, today);
        ledger.firsts().spawnBiome().ifPresent(b -> diary.add(new Dated(dated,
                Component.translatable(PREFIX + "diary.spawn", biomeProse(b)), 3)));
        ledger.firsts().firstPlaced().ifPresent(b -> diary.add(new Dated(b.day(),
                LedgerText.line(LedgerText.Fact.FIRST_BLOCK, voice, LedgerText.block(b.block())), 1)));
        ledger.firsts().firstNightSurvived().ifPresent(d -> diary.add(new Dated(d,
                LedgerText.line(LedgerText.Fact.FIRST_NIGHT, voice), 1)));
        ledger.firsts().firstBed().ifPresent(b -> diary.add(new Dated(b.day(),
                Component.translatable(PREFIX + "diary.first_bed"), 1)));
        ledger.firsts().firstSign().ifPresent(s -> {
            String line = s.lines().stream().filter(l -> !l.isBlank()).findFirst().orElse("");
            if (!line.isBlank()) diary.add(new Dated(s.day(),
                    LedgerText.line(LedgerText.Fact.WROTE, voice, LedgerText.quote(line)), 2));
        });
        int pets = 0;
        for (Ledger.Pet pet : ledger.beloved()) {
            // Blank-named pets still use up one of the four places, because the counter is bumped
            // before the blank check.
            if (pets++ >= 4 || pet.name().isBlank()) continue; // only the first four pets count
            // Negative days are clamped to 0, so such lines sort to the front.
            diary.add(new Dated(Math.max(0, pet.namedDay()),
                    LedgerText.line(LedgerText.Fact.NAMED_PET, voice,
                            LedgerText.entity(pet.type()), pet.name()), 2));
            if (!pet.alive()) diary.add(new Dated(Math.max(0, pet.deathDay()),
                    LedgerText.line(LedgerText.Fact.PET_DIED, voice, pet.name()), 2));
        }
        // The first ending and the last two.
        List<Ledger.Ending> endings = ledger.endings();
        for (int i = 0; i < endings.size(); i++) {
            // The endings kept are the first plus the last two. For example, with five endings
            // that is indexes 0, 3 and 4. With three or fewer, all of them are kept, each only
            // once.
            if (i == 0 || i >= endings.size() - 2)
                diary.add(new Dated(endings.get(i).day(), deathEntry(endings.get(i), voice), 3));
        }
        suspicion(ledger).ifPresent(line -> diary.add(new Dated(line.day(),
                Component.translatable(PREFIX + "diary.suspicion", LedgerText.quote(line.text())), 3)));
        if (!ledger.books().isEmpty()) {
            Ledger.BookRecord book = ledger.books().get(0);
            if (!book.title().isBlank()) diary.add(new Dated(book.day(),
                    Component.translatable(PREFIX + "diary.book", LedgerText.quote(book.title())), 1));
        }
        if (!ledger.anvilNames().isEmpty()) {
            Ledger.AnvilName anvil = ledger.anvilNames().get(0);
            diary.add(new Dated(anvil.day(), Component.translatable(PREFIX + "diary.anvil",
                            LedgerText.item(anvil.item()), anvil.name()), 1));
        }
        LedgerText.fact(player, LedgerText.Fact.QUIET, voice)
                .ifPresent(q -> diary.add(new Dated(today, q, 2)));
        if (diary.isEmpty()) diary.add(new Dated(dated,
                Component.translatable(PREFIX + "diary.nothing"), 3));

        // Too many lines: keep the highest priorities.
        if (diary.size() > MAX_DIARY) {
            List<Dated> ranked = new ArrayList<>(diary);
            // List.sort is stable, so among lines of equal priority the ones added earlier above
            // survive the cut.
            ranked.sort(Comparator.comparingInt(Dated::priority).reversed());
            List<Dated> keep = ranked.subList(0, MAX_DIARY);
            // Trimming works against this list rather than the ranked one, so the survivors keep
            // their insertion order until the day sort below.
            diary.retainAll(keep); // retainAll preserves this list's order
        }
        // A stable sort by day, so same-day lines keep their insertion order.
        diary.sort(Comparator.comparingLong(Dated::day));

        List<DocumentsData.Page> pages = new ArrayList<>();
        pages.add(new DocumentsData.Page(
                List.of(Component.translatable(PREFIX + "cover", name)),
                today, DocumentsData.PageKind.COVER));

        List<Component> current = new ArrayList<>();
        for (Dated entry : diary) {
            Component text = dated(entry.day(), entry.text());
            // The first line of a page is always taken, however long it is, so no diary page is
            // empty.
            if (!current.isEmpty() && !fits(current, text)) {
                pages.add(new DocumentsData.Page(current, today, DocumentsData.PageKind.DIARY));
                current = new ArrayList<>();
            }
            current.add(text);
        }
        if (!current.isEmpty())
            pages.add(new DocumentsData.Page(current, today, DocumentsData.PageKind.DIARY));

        // The last page is dated and filed as tomorrow (today + 1).
        pages.add(new DocumentsData.Page(
                List.of(dated(today + 1, tomorrow(player, ledger))),
                today + 1, DocumentsData.PageKind.DIARY));

        return pages;
    }

    private static long firstDay(Ledger ledger, long today) {
        long first = today;
        Ledger.Firsts f = ledger.firsts();
        if (f.firstPlaced().isPresent())
            first = Math.min(first, f.firstPlaced().get().day());
        if (f.firstBroken().isPresent())
            first = Math.min(first, f.firstBroken().get().day());
        if (f.firstBed().isPresent())
            first = Math.min(first, f.firstBed().get().day());
        if (!ledger.chat().isEmpty())
            first = Math.min(first, ledger.chat().get(0).day());
        // The result is the earliest known day, never later than today and never below 0.
        return Math.max(0, first);
    }

    /** The biome name in lower case, as it reads in a sentence. */
    static Component biomeProse(ResourceLocation biome) {
        String key = "biome." + biome.getNamespace() + "." + biome.getPath();
        // If the language has no name for the biome, the path is used with underscores as spaces.
        // For example, dark_forest becomes "dark forest".
        String name = Language.getInstance().has(key)
                ? Language.getInstance().getOrDefault(key) : biome.getPath().replace('_', ' ');
        return Component.literal(name.toLowerCase(Locale.ROOT));
    }

    /** One ending, as the book records it. */
    static Component deathEntry(Ledger.Ending ending, LedgerText.Voice voice) {
        int y = ending.pos().pos().getY();

        // A cause that parses as an entity id, other than the player or a kind in DEATH_KINDS,
        // reads as "killed by".
        // Everything else maps through DEATH_KINDS, with "generic" as the fallback. For example,
        // "minecraft:in_fire" becomes "fire".
        ResourceLocation id = ResourceLocation.tryParse(ending.cause());
        MutableComponent line;
        if (id != null && BuiltInRegistries.ENTITY_TYPE.containsKey(id)
                && !id.equals(BuiltInRegistries.ENTITY_TYPE.getKey(EntityType.PLAYER))
                && !DEATH_KINDS.containsKey(id.getPath())) {
            line = Component.translatable(PREFIX + "death.killed", LedgerText.entity(id), y);
        } else {
            String path = id != null ? id.getPath() : ending.cause().toLowerCase(Locale.ROOT);
            line = Component.translatable(PREFIX + "death." + DEATH_KINDS.getOrDefault(path, "generic"), y);
        }
        if (!ending.lastChat().isBlank())
            line.append(" ").append(LedgerText.line(LedgerText.Fact.SAID, voice,
                    LedgerText.quote(ending.lastChat())));
        return line;
    }

    /** The first remembered chat line matching the earliest suspicion phrase that matches any. */
    static Optional<Ledger.ChatLine> suspicion(Ledger ledger) {
        // Phrase order is the priority, not chat order. A later "creepy" line beats an earlier
        // "weird" line, because "creepy" comes first in SUSPICION.
        for (String hint : SUSPICION) {
            for (Ledger.ChatLine line : ledger.chat()) {
                // Commands are not somebody noticing something.
                if (line.text().startsWith("/")) continue;
                // The match is case-insensitive and takes a substring, so "WEIRDLY quiet" matches
                // "weird".
                if (line.text().toLowerCase(Locale.ROOT).contains(hint)) return Optional.of(line);
            }
        }
        return Optional.empty();
    }

    /** What the book expects of the player tomorrow: a dusk prediction, their bedtime, their homecoming. */
    static Component tomorrow(ServerPlayer player, Ledger ledger) {
        // The newest dusk prediction wins.
        for (int i = ledger.predictions().size() - 1; i >= 0; i--) {
            Ledger.Prediction p = ledger.predictions().get(i);
            if (!Predictions.isDusk(p)) continue;
            // A dusk prediction for home gets its own wording. Any other dusk prediction names its
            // place.
            if ("miralia.ledger.prediction.dusk_home".equals(p.text()))
                return Component.translatable(PREFIX + "tomorrow.dusk_home");
            return Component.translatable(PREFIX + "tomorrow.dusk", p.place());
        }
        Ledger.Habits habits = ledger.habits();
        if (habits.nightsSlept() >= 3 && habits.usualSleepHour() >= 0)
            return Component.translatable(PREFIX + "tomorrow.bed",
                    LedgerText.timeOfDay(habits.usualSleepHour()));
        int home = habits.usualHomecomingHour();
        // The usual homecoming hour is used only when it has been seen at least twice. A value of
        // -1 means there is none, and the hour indexes homecomingHours.
        if (home >= 0 && habits.homecomingHours()[home] >= 2)
            return Component.translatable(PREFIX + "tomorrow.home", LedgerText.timeOfDay(home));
        return Component.translatable(PREFIX + "tomorrow.generic");
    }

    // ----- milestone entries ----------------------------------------------------------------

    /** A recently kept illusion the book has not written about yet. */
    private static Optional<Component> keptEntry(ServerPlayer player, DocumentsData.PlayerDocs docs) {
        for (TamperLog.Entry entry : TamperLog.get(player.server).recent(player.getUUID(), 64)) {
            // note is reached only for kept illusions. The key combines the day with the packed
            // position, so each one is written about once. Only the first new one is returned, and
            // the rest wait for later milestones.
            if (entry.kind() != TamperLog.Kind.ILLUSION_KEPT
                    || !docs.note("kept." + entry.day() + "." + Long.toHexString(entry.pos().asLong()))) continue;
            String detail = entry.detail() == null ? "" : entry.detail();
            // A namespaced detail is a block id; anything else is sign text.
            ResourceLocation id = detail.indexOf(':') > 0 ? ResourceLocation.tryParse(detail) : null;
            // The detail counts as a block only when it has a namespace before the colon and that
            // id is a registered block. Anything else falls through to sign text.
            if (id != null && BuiltInRegistries.BLOCK.containsKey(id))
                return Optional.of(Component.translatable(PREFIX + "kept.block", LedgerText.block(id)));
            if (!detail.isBlank())
                return Optional.of(Component.translatable(PREFIX + "kept.sign", LedgerText.quote(detail)));
            return Optional.of(Component.translatable(PREFIX + "kept"));
        }
        return Optional.empty();
    }

    /** The voice the book writes in during each phase of the descent. */
    public static LedgerText.Voice voiceFor(DescentPhase phase) {
        // The switch is exhaustive, so a new phase will not compile until it is given a voice.
        return switch (phase) {
            case HOUSE_LIGHTS, SOMETHING_FEELS_OFF, OBSERVED, REHEARSAL -> LedgerText.Voice.FIRST_PERSON_PAST;
            case WRONG_HOUSE, INTERMISSION -> LedgerText.Voice.SECOND_PERSON;
            case UNDERSTUDY -> LedgerText.Voice.THIRD_PERSON;
            case CLOSING_NIGHT, HOLDOVER -> LedgerText.Voice.UNDERSTUDY_FUTURE;
        };
    }

    /**
     * Writes a page of what the Confirmation could not have known: the dominant reaction, the
     * boards taken down, a kept illusion and a few ledger facts in the current voice.
     *
     * @return whether a page was written
     */
    public static boolean writeMilestone(ServerPlayer player, RandomSource random) {
        DocumentsData data = data(player.server);
        DocumentsData.PlayerDocs docs = data.of(player.getUUID());
        if (docs.pages().isEmpty()) return false; // nothing to write into yet

        Ledger ledger = player.getData(ModAttachments.LEDGER);
        LedgerText.Voice voice = voiceFor(DescentManager.phase(player.server));

        List<Component> entries = new ArrayList<>();

        reactionEntry(ledger, docs).ifPresent(entries::add);

        // Noted once per count.
        int board = ledger.tally("board_taken_down");
        // The note carries the count, so 3 and then 5 boards each get one line, and a repeat at
        // the same count gets none.
        if (board >= 3 && docs.note("board." + board)) {
            entries.add(Component.translatable(PREFIX + "board", board));
        }

        keptEntry(player, docs).ifPresent(entries::add);

        List<LedgerText.Fact> facts = new ArrayList<>(List.of(LedgerText.Fact.values()));
        // The Confirmation already wrote these in the first person.
        if (voice == LedgerText.Voice.FIRST_PERSON_PAST) {
            facts.removeAll(List.of(LedgerText.Fact.SPAWN, LedgerText.Fact.FIRST_BLOCK,
                    LedgerText.Fact.FIRST_NIGHT, LedgerText.Fact.QUIET));
        }
        // The random order is seeded from the caller's RandomSource, so a given source always
        // gives the same shuffle.
        Collections.shuffle(facts, new Random(random.nextLong()));
        // At most three new facts. A wording already written is never repeated; a fact already
        // written in another wording is only held as a fallback.
        List<String> changedNotes = new ArrayList<>();
        List<Component> changed = new ArrayList<>();
        int added = 0;
        for (var fact : facts) {
            if (added >= 3) break;
            Optional<Component> line = LedgerText.fact(player, fact, voice);
            if (line.isEmpty()) continue;

            // The "said" key records this exact wording, using the hash of its text.
            String exact = "said." + voice.id() + "." + fact.id() + "."
                    + Integer.toHexString(line.get().getString().hashCode());
            if (docs.noted(exact)) continue;
            // The "fact" key is per voice and fact. It is per wording only for personal facts. If
            // it is already taken, the line is held back as a fallback rather than discarded.
            if (docs.note("fact." + voice.id() + "." + fact.id() + personalSuffix(fact, line.get()))) {
                docs.note(exact);
                entries.add(line.get());
                added++;
            } else {
                changedNotes.add(exact);
                changed.add(line.get());
            }
        }
        // Too few new facts: top up with new wordings of old ones.
        int i = 0;
        // This tops up to two new lines with held-back rewordings, in shuffle order. Held lines
        // that are not used stay unnoted.
        while (i < changed.size() && added < 2) {
            docs.note(changedNotes.get(i));
            entries.add(changed.get(i));
            added++;
            i++;
        }

        // Notes may have been taken even when no page follows, so the data is marked dirty either
        // way.
        data.setDirty();
        if (entries.isEmpty()) return false;
        addPage(player, entries);
        return true;
    }

    /** Facts about something personal get a note key per wording rather than one per fact id. */
    private static String personalSuffix(LedgerText.Fact fact, Component line) {
        return switch (fact) {
            // Each pet name or quote gets its own key, so a second pet counts as a new fact rather
            // than a rewording of the first.
            case NAMED_PET, PET_DIED, WROTE, SAID -> "." + Integer.toHexString(line.getString().hashCode());
            default -> "";
        };
    }

    /** The player's dominant reaction to the last event that drew it, once per event. */
    private static Optional<Component> reactionEntry(Ledger ledger, DocumentsData.PlayerDocs docs) {
        Ledger.Reactions reactions = ledger.reactions();
        Optional<Ledger.Reaction> dominant = reactions.dominantReaction();
        // There is no entry until the dominant reaction has been seen at least three times. Each
        // reaction and event pair is written once.
        if (dominant.isEmpty() || reactions.total(dominant.get()) < 3) return Optional.empty();

        Ledger.Reaction reaction = dominant.get();
        String eventId = reactions.dominantFamily(reaction)
                .map(f -> reactions.lastEvent(f, reaction)).orElse("");
        if (eventId == null || eventId.isEmpty()
                || !docs.note("reaction." + reaction.name() + "." + eventId)) {
            return Optional.empty();
        }
        return Optional.of(Component.translatable(PREFIX + "reaction." + reaction.name().toLowerCase(Locale.ROOT),
                Component.translatable("miralia.part." + eventId)));
    }

    /** Replaces any warning pages in the book with fresh ones. */
    public static void addWarningPage(ServerPlayer player) {
        DocumentsData data = data(player.server);
        DocumentsData.PlayerDocs docs = data.of(player.getUUID());
        if (docs.pages().isEmpty()) return;

        // Old warning pages are removed first, so the book never holds two sets.
        docs.pages().removeIf(p -> p.kind() == DocumentsData.PageKind.WARNING);

        for (DocumentsData.Page page : warningPages(player)) insert(docs, page);
        data.setDirty();
        afterChange(player);
    }

    public static boolean hasWarning(ServerPlayer player) {
        return data(player.server).find(player.getUUID())
                .map(d -> d.pages().stream().anyMatch(p -> p.kind() == DocumentsData.PageKind.WARNING))
                .orElse(false);
    }

    /** The warning title page and the statement page matching the player's ending. */
    static List<DocumentsData.Page> warningPages(ServerPlayer player) {
        long day = DayClock.dayIndex();
        String statement = PREFIX + "warning"
                + (PlaybillWriter.strikeEnding(player) ? ".strike" : ".remain");
        return List.of(
                new DocumentsData.Page(
                        List.of(Component.translatable(PREFIX + "warning.title")),
                        day, DocumentsData.PageKind.WARNING),
                new DocumentsData.Page(
                        List.of(Component.translatable(statement)),
                        day, DocumentsData.PageKind.WARNING));
    }

    // ----- loss and recovery --------------------------------------------------------------------

    public static void markLost(MinecraftServer server, UUID owner) {
        DocumentsData data = data(server);
        DocumentsData.PlayerDocs docs = data.of(owner);
        if (docs.pages().isEmpty() || docs.lost) return;
        docs.lost = true;
        // With no home, refresh and pageTurn skip the old location. Calling this again while the
        // book is still lost does nothing.
        docs.homeKind = DocumentsData.HomeKind.NONE;
        docs.homePos = null;
        data.setDirty();
        MiraLia.LOGGER.debug("[SFO] Prompt Book of {} was destroyed", owner);
    }

    /**
     * After a dream: a lost book returns - on a pillow if possible, in the inventory if not.
     *
     * @return whether the book was lost and has been restored
     */
    public static boolean afterDream(ServerPlayer player) {
        DocumentsData data = data(player.server);
        DocumentsData.PlayerDocs docs = data.of(player.getUUID());
        if (!docs.lost || docs.pages().isEmpty()) return false;
        // The "thrown away" page is added before any new copy is built, so the new copy includes
        // it.
        docs.lost = false;
        // The book remembers having been thrown away.
        insert(docs, new DocumentsData.Page(
                List.of(Component.translatable(PREFIX + "thrown_away")),
                DayClock.dayIndex(), DocumentsData.PageKind.DIARY));
        data.setDirty();

        // A copy already in the inventory is only repainted, and the recorded home stays as it
        // was.
        if (carries(player)) {
            afterChange(player);
            return true;
        }
        ItemStack book = createBook(player);
        Optional<GlobalPos> pillow = DocumentPlacement.onPillow(player, book, false);
        if (pillow.isPresent()) {
            docs.homeKind = DocumentsData.HomeKind.PILLOW;
            docs.homePos = pillow.get();
        } else {
            DocumentPlacement.giveToInventory(player, book);
            docs.homeKind = DocumentsData.HomeKind.INVENTORY;
            docs.homePos = GlobalPos.of(player.level().dimension(), player.blockPosition());
        }
        pageTurn(player);
        return true;
    }

    public static boolean carries(ServerPlayer player) {
        Inventory inventory = player.getInventory();
        // This covers every inventory slot, armour and offhand included.
        for (int i = 0; i < inventory.getContainerSize(); i++) {
            if (isBookOf(inventory.getItem(i), player.getUUID())) return true;
        }
        return false;
    }

    // ----- repainting ---------------------------------------------------------------------------

    /**
     * Brings every copy of {@code player}'s book up to date - in their inventory, and on the
     * lectern or in the container at its home.
     */
    public static void refresh(ServerPlayer player) {
        UUID owner = player.getUUID();

        Inventory inventory = player.getInventory();
        boolean changed = false;
        for (int i = 0; i < inventory.getContainerSize(); i++) {
            ItemStack stack = inventory.getItem(i);
            if (isBookOf(stack, owner)) {
                apply(stack, player);
                changed = true;
            }
        }
        // Both menus are synced so an open container screen also shows the rewritten stack.
        if (changed) {
            player.inventoryMenu.broadcastChanges();
            player.containerMenu.broadcastChanges();
        }

        // The book's home is only repainted while its chunk is loaded.
        DocumentsData.PlayerDocs docs = docs(player);
        if (docs.homePos == null) return;
        var level = player.server.getLevel(docs.homePos.dimension());
        BlockPos pos = docs.homePos.pos();
        // An unloaded home is skipped rather than loading its chunk.
        if (level == null || !level.isLoaded(pos)) return;

        if (level.getBlockEntity(pos) instanceof LecternBlockEntity lectern
                && docs.homeKind == DocumentsData.HomeKind.LECTERN
                && isBookOf(lectern.getBook(), owner)) {
            // The lectern's stack is copied, rewritten and handed back through setBook rather than
            // edited where it lies.
            ItemStack copy = lectern.getBook().copy();
            apply(copy, player);
            lectern.setBook(copy);
        } else if (level.getBlockEntity(pos) instanceof Container container
                && docs.homeKind == DocumentsData.HomeKind.CONTAINER) {
            for (int i = 0; i < container.getContainerSize(); i++) {
                if (isBookOf(container.getItem(i), owner)) {
                    apply(container.getItem(i), player);
                    // The container is marked changed so the rewritten book is saved with it.
                    level.getBlockEntity(pos).setChanged();
                }
            }
        }
    }

    /**
     * Plays the page-turn sound - at the book's lectern if it is within reach and loaded, at the
     * player otherwise.
     */
    public static void pageTurn(ServerPlayer player) {
        DocumentsData.PlayerDocs docs = docs(player);
        if (docs.pages().isEmpty() || docs.lost) return;

        Vec3 at = player.position().add(0, 1, 0);
        // The sound comes from the lectern only if it is in the same dimension, within 24 blocks
        // and still holds this player's book. Otherwise it plays one block above the player's
        // feet.
        if (docs.homeKind == DocumentsData.HomeKind.LECTERN && docs.homePos != null
                && docs.homePos.dimension() == player.level().dimension()
                && docs.homePos.pos().distSqr(player.blockPosition()) <= 24 * 24) {
            ServerLevel level = player.serverLevel();
            if (level.isLoaded(docs.homePos.pos())
                    && level.getBlockEntity(docs.homePos.pos()) instanceof LecternBlockEntity l
                    && isBookOf(l.getBook(), player.getUUID())) {
                at = Vec3.atCenterOf(docs.homePos.pos());
            }
        }
        CueSender.queue(player, Cue.sound(ModSounds.PAGE_TURN, at, 0.3f));
    }
}
