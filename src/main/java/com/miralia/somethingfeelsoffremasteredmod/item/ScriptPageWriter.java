package com.miralia.somethingfeelsoffremasteredmod.item;

import com.miralia.somethingfeelsoffremasteredmod.core.descent.DayClock;
import com.miralia.somethingfeelsoffremasteredmod.core.ledger.Ledger;
import com.miralia.somethingfeelsoffremasteredmod.core.ledger.LedgerText;
import com.miralia.somethingfeelsoffremasteredmod.registry.ModAttachments;
import com.miralia.somethingfeelsoffremasteredmod.registry.ModDataComponents;
import com.miralia.somethingfeelsoffremasteredmod.registry.ModItems;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.component.DataComponents;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.Filterable;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.WrittenBookContent;

/** Builds a single-page script written from the player's ledger: what they
 *  carry, a couple of facts, today's predictions and a closing line. */
public final class ScriptPageWriter {

    private ScriptPageWriter() {}

    /** {@link #draft} builds the next page without counting it;
     *  {@link #commit} counts it. */
    public static ItemStack draft(ServerPlayer player, RandomSource random) {
        // The page number is the committed count plus one, so the first page is 1. Calling draft
        // twice without commit gives the same number both times.
        return create(player, DocumentsData.get(player.server).of(player.getUUID()).scriptPages + 1, random);
    }

    public static void commit(ServerPlayer player) {
        DocumentsData data = DocumentsData.get(player.server);
        data.of(player.getUUID()).scriptPages++;
        // Marks the data as changed so the incremented count is saved.
        data.setDirty();
    }

    /** Draft and commit in one go. */
    public static ItemStack create(ServerPlayer player, RandomSource random) {
        ItemStack page = draft(player, random);
        commit(player);
        return page;
    }

    /** Builds page {@code number}. Does not increment the tally: only {@link #commit} does. */
    public static ItemStack create(ServerPlayer player, int number, RandomSource random) {
        ItemStack stack = new ItemStack(ModItems.SCRIPT_PAGE.get());
        // Tags the page as this player's document.
        stack.set(ModDataComponents.SFO_DOCUMENT.get(),
                new ModDataComponents.SfoDocument(player.getUUID(),
                        ModDataComponents.DocumentKind.SCRIPT_PAGE));
        String title = Language.getInstance().getOrDefault(
                PREFIX + "title", "Script Page");
        // Clipped to 32 characters, the written-book title limit.
        if (title.length() > 32) title = title.substring(0, 32);
        // The author is the player whose ledger the page is written from.
        stack.set(DataComponents.WRITTEN_BOOK_CONTENT, new WrittenBookContent(
                Filterable.passThrough(title),
                player.getGameProfile().getName(),
                0,
                List.of(Filterable.passThrough(page(player, number, random))),
                true));
        return stack;
    }

    public static final String PREFIX = "miralia.documents.script_page.";

    /** Estimated line budget for the page; facts are dropped first to fit. */
    private static final int MAX_LINES = 13;

    // How many of each block survive trimming.
    /*pkg*/ static final int FACTS = 2;
    /*pkg*/ static final int PREDICTIONS = 2;
    /*pkg*/ static final int CLOSINGS = 4;

    public static Component page(ServerPlayer player, int number, RandomSource random) {
        Ledger ledger = player.getData(ModAttachments.LEDGER);
        String name = player.getGameProfile().getName();
        List<Component> lines = new ArrayList<>();

        lines.add(Component.translatable(PREFIX + "header", number));

        // What they enter with.
        Optional<Component> tool = ledger.habits().favoriteTool().map(LedgerText::item);
        lines.add(tool.isPresent()
                ? Component.translatable(PREFIX + "enter_carrying", name, tool.get())
                : Component.translatable(PREFIX + "enter", name));

        // Facts, kept to a couple, chosen at random.
        List<Component> facts = new ArrayList<>();
        for (LedgerText.Fact fact : new LedgerText.Fact[]{
                LedgerText.Fact.FAVOURITE_BLOCK, LedgerText.Fact.NAMED_PET,
                LedgerText.Fact.BEDTIME, LedgerText.Fact.COMES_HOME,
                LedgerText.Fact.FIRST_CONTAINER, LedgerText.Fact.LOOKED_BEHIND,
                LedgerText.Fact.DIED_TO,
                LedgerText.Fact.WROTE, LedgerText.Fact.QUIET}) {
            LedgerText.fact(player, fact, LedgerText.Voice.THIRD_PERSON).ifPresent(facts::add);
        }
        // Random removal leaves at most FACTS entries, and the survivors keep their array order.
        while (facts.size() > FACTS) {
            facts.remove(random.nextInt(facts.size()));
        }
        lines.addAll(facts);

        // Today's unfulfilled predictions.
        long today = DayClock.dayIndex();
        int made = 0;
        // Newest first, at most PREDICTIONS of them.
        for (int i = ledger.predictions().size() - 1; i >= 0 && made < PREDICTIONS; i--) {
            Ledger.Prediction p = ledger.predictions().get(i);
            if (p.day() != today || p.fulfilled()) continue;
            // Prompter entries are not shown on this page.
            if (p.text().startsWith("miralia.ledger.prompter.")) continue;
            lines.add(Component.translatable(p.text(), p.place()));
            made++;
        }
        if (made == 0) {
            // No prediction today: fall back to the dusk fact, then the go-home-at-dusk fact.
            LedgerText.fact(player, LedgerText.Fact.GOES_AT_DUSK, LedgerText.Voice.THIRD_PERSON)
                    .or(() -> LedgerText.fact(player, LedgerText.Fact.GOES_HOME_AT_DUSK,
                            LedgerText.Voice.THIRD_PERSON))
                    .ifPresent(lines::add);
        }

        // nextInt(CLOSINGS) yields 0 to 3, so the key runs from closing.1 to closing.4.
        lines.add(Component.translatable(PREFIX + "closing." + (1 + random.nextInt(CLOSINGS))));

        // Shrink to fit by removing facts only, never a prediction.
        while (estimate(lines) > MAX_LINES && facts.size() > 0) {
            var trimmed = facts.remove(facts.size() - 1);
            lines.remove(trimmed);
        }

        MutableComponent page = Component.empty();
        for (int i = 0; i < lines.size(); i++) {
            // A blank line follows the header. Later lines are separated by a single newline.
            if (i > 0) page.append(i == 1 ? "\n\n" : "\n");
            page.append(lines.get(i));
        }
        return page;
    }

    private static int estimate(List<Component> lines) {
        // Starts at 1, so the estimate is one more than the lines' own total. Lines totalling 12
        // give 13 and fit; 13 give 14 and trigger trimming.
        int used = 1;
        for (Component line : lines) {
            used += PromptBookWriter.estimateLines(line.getString());
        }
        return used;
    }
}
