package com.miralia.somethingfeelsoffremasteredmod.dream;

import com.miralia.somethingfeelsoffremasteredmod.core.ledger.LedgerText;
import com.miralia.somethingfeelsoffremasteredmod.core.ledger.PlaceNamer;
import com.miralia.somethingfeelsoffremasteredmod.item.ScriptPageWriter;

import java.util.List;

import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.Filterable;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.WrittenBookContent;

/**
 * The page a dream leaves behind: a script page whose only page names the player and the place, with
 * one fact about the player added when there is one.
 */
public final class DreamScriptPage {
    private DreamScriptPage() {}

    public static final String KEY_PREFIX = "miralia.dreams.page.";

    /** A script page with its pages replaced by the dream's page; returned unchanged if it has no book content. */
    public static ItemStack create(ServerPlayer player, DreamPlan plan) {
        // Only the book content is replaced below; every other component ScriptPageWriter set is
        // kept.
        ItemStack stack = ScriptPageWriter.create(player, player.getRandom());
        WrittenBookContent content = stack.get(DataComponents.WRITTEN_BOOK_CONTENT);
        if (content == null) {
            return stack;
        }
        stack.set(DataComponents.WRITTEN_BOOK_CONTENT,
                content.withReplacedPages(List.of(Filterable.passThrough(page(player, plan)))));
        return stack;
    }

    /** The page text for the dream type, naming the player and the plan's place (or where the player stands). */
    public static Component page(ServerPlayer player, DreamPlan plan) {
        // orElseGet computes the player's own place only when the plan names none.
        Component place = plan.placeName().orElseGet(() -> PlaceNamer.here(player).component());
        // For example, key miralia.dreams.page.hall_of_doors, with the
        // player's name as the first argument and the place as the second.
        MutableComponent page = Component.translatable(KEY_PREFIX + plan.type().id(),
                player.getGameProfile().getName(), place);
        // Asks for at most one fact. With none, the page is only the translated line.
        List<Component> facts = LedgerText.facts(player, LedgerText.Voice.THIRD_PERSON, 1, player.getRandom());
        if (!facts.isEmpty()) {
            page.append("\n\n").append(facts.get(0));
        }
        return page;
    }
}
