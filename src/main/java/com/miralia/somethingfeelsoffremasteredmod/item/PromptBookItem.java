/*
 * Handles using a book item. On the server it shows the stack in the vanilla written-book screen.
 * Then, if any page holds the warning translation key and the user owns the stack, it sets a
 * ledger flag once. hasWarningPage walks each page's component tree through containsKey, and
 * appendHoverText adds the author line from the same book content.
 */
package com.miralia.somethingfeelsoffremasteredmod.item;

import com.miralia.somethingfeelsoffremasteredmod.core.ledger.Ledger;
import com.miralia.somethingfeelsoffremasteredmod.registry.ModAttachments;
import com.miralia.somethingfeelsoffremasteredmod.registry.ModDataComponents;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.network.protocol.game.ClientboundOpenBookPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.Filterable;
import net.minecraft.stats.Stats;
import net.minecraft.util.StringUtil;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.WrittenBookItem;
import net.minecraft.world.item.component.WrittenBookContent;
import net.minecraft.world.level.Level;

/**
 * Opens in Minecraft's native book screen. The first time the owner reads a
 * copy carrying the warning page, the ledger records it.
 */
public class PromptBookItem extends Item {

    /** Translation key prefix that marks the warning page. */
    public static final String WARNING_PAGE_KEY_PREFIX =
            "miralia.documents.prompt_book.warning";

    public PromptBookItem(Properties props) {
        super(props);
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player,
                                                   InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // Only the server side opens the book and touches the ledger; on the client this block is
        // skipped and the call still reports success.
        if (player instanceof ServerPlayer sp) {
            // The book opens on every use, before the ownership and warning checks, so a player
            // who does not own the stack can still read it.
            openAsBook(sp, stack, hand);
            // The ledger remembers when the warning page was first opened by its owner.
            if (hasWarningPage(stack) && ModDataComponents.isOwnedBy(stack, sp)) {
                Ledger l = sp.getData(ModAttachments.LEDGER);
                // The flag is written only when it is absent, so its value stays the active-tick
                // count of the first qualifying read and later reads leave it unchanged.
                if (!l.hasFlag("STRIKE_WARNING_READ")) {
                    l.setFlag("STRIKE_WARNING_READ", l.activeTicks());
                }
            }
        }
        // The stat is counted on both client and server, for any user, whether or not they own the
        // stack.
        player.awardStat(Stats.ITEM_USED.get(this));
        return InteractionResultHolder.sidedSuccess(stack, level.isClientSide());
    }

    /** Opens the stack in the native written-book screen. */
    public static void openAsBook(ServerPlayer player, ItemStack stack, InteractionHand hand) {
        // A stack without book content gets the empty content first, so the resolve step and the
        // client screen always have a component to read.
        if (!stack.has(DataComponents.WRITTEN_BOOK_CONTENT)) {
            stack.set(DataComponents.WRITTEN_BOOK_CONTENT, WrittenBookContent.EMPTY);
        }
        // Resolves dynamic parts of the pages against this player's command source; when that
        // changes the stack, the menu is synced so the client holds the resolved pages before the
        // open packet arrives.
        if (WrittenBookItem.resolveBookComponents(stack, player.createCommandSourceStack(), player)) {
            player.containerMenu.broadcastChanges();
        }
        // The packet names only the hand; the client opens whatever book stack it holds there.
        player.connection.send(new ClientboundOpenBookPacket(hand));
    }

    /** Whether any page carries a translation key with the warning prefix,
     *  searched through arguments and siblings. */
    public static boolean hasWarningPage(ItemStack stack) {
        WrittenBookContent content = stack.get(DataComponents.WRITTEN_BOOK_CONTENT);
        // A stack with no book content has no pages and so no warning.
        if (content == null) return false;
        for (Filterable<Component> page : content.pages()) {
            // Only the raw, unfiltered text of each page is searched, starting at depth 0.
            if (containsKey(page.raw(), WARNING_PAGE_KEY_PREFIX, 0)) return true;
        }
        return false;
    }

    private static boolean containsKey(Component c, String needle, int depth) {
        // Recursion stops beyond depth 8, so a key nested nine levels down through arguments or
        // siblings, at depth 9, is not found and the page counts as having no warning.
        if (depth > 8) return false;
        if (c.getContents() instanceof TranslatableContents tc) {
            // Matching is by prefix, so any key that begins with the prefix and adds a suffix also
            // counts.
            if (tc.getKey().startsWith(needle)) return true;
            // Only arguments that are themselves components are searched; plain strings or numbers
            // in the argument list are skipped.
            for (Object a : tc.getArgs()) {
                if (a instanceof Component ac && containsKey(ac, needle, depth + 1)) return true;
            }
        }
        // Siblings are searched whatever the contents type is, so a warning key appended to a
        // literal page still matches.
        for (Component sib : c.getSiblings()) {
            if (containsKey(sib, needle, depth + 1)) return true;
        }
        return false;
    }

    /** The author line for the tooltip. */
    static void appendAuthor(ItemStack stack, List<Component> tooltip) {
        WrittenBookContent content = stack.get(DataComponents.WRITTEN_BOOK_CONTENT);
        // No line is added when the content is missing or the author is blank.
        if (content != null && !StringUtil.isBlank(content.author())) {
            tooltip.add(Component.translatable("book.byAuthor", content.author())
                    .withStyle(ChatFormatting.GRAY));
        }
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext ctx,
                                 List<Component> tooltip, TooltipFlag flag) {
        appendAuthor(stack, tooltip);
    }
}
