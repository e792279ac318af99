package com.miralia.somethingfeelsoffremasteredmod.item;

import com.miralia.somethingfeelsoffremasteredmod.core.ledger.Ledger;
import com.miralia.somethingfeelsoffremasteredmod.core.schedule.ServerScheduler;
import com.miralia.somethingfeelsoffremasteredmod.registry.ModAttachments;
import com.miralia.somethingfeelsoffremasteredmod.registry.ModDataComponents;
import com.miralia.somethingfeelsoffremasteredmod.registry.ModItems;

import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.LecternMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.WrittenBookContent;
import net.minecraft.world.level.block.LecternBlock;
import net.minecraft.world.level.block.entity.LecternBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;
import net.neoforged.neoforge.event.entity.player.PlayerContainerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

/**
 * Event reactions around the prompt book.
 *
 * <ul>
 *   <li><b>Use the book in hand</b> → the owner's book is brought up to date
 *       ({@link PromptBookWriter#apply}).</li>
 *   <li><b>Right-click a lectern holding the player's own prompt book</b> → foreign pages are
 *       absorbed, the lectern's copy is refreshed if it differs, and the lectern is remembered as
 *       the book's home. Right-clicking an <i>empty</i> lectern with the own book in hand also
 *       remembers it.</li>
 *   <li><b>Open a lectern with the own prompt book that has a warning page</b> → the warning is
 *       flagged as read.</li>
 *   <li><b>A prompt-book item is killed or discarded</b> → its owner's book is marked lost.</li>
 *   <li><b>Login</b> → after a delay, login entries are written into the book.</li>
 * </ul>
 */
@EventBusSubscriber(modid = "miralia")
public final class DocumentEvents {

    /** Ticks to wait after a player joins before writing their login entries. */
    private static final int LOGIN_DELAY_TICKS = 100;

    private DocumentEvents() {}

    // ─── using the book ───────────────────────────────────────────────────────────────────────

    @SubscribeEvent
    public static void onRightClickItem(PlayerInteractEvent.RightClickItem event) {
        // RightClickItem fires on both sides; only the server-side player gets its book written.
        if (!(event.getEntity() instanceof ServerPlayer player)) return;

        ItemStack stack = event.getItemStack();
        // Only the using player's own book (otherwise the click does nothing).
        if (PromptBookWriter.isBookOf(stack, player.getUUID()) && PromptBookWriter.hasBook(player)) {
            PromptBookWriter.apply(stack, player);
        }
    }

    // ─── lecterns ─────────────────────────────────────────────────────────────────────────────

    @SubscribeEvent
    public static void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
        if (!(event.getEntity() instanceof ServerPlayer player)
                || !(event.getLevel() instanceof ServerLevel level)) return;

        BlockPos pos = event.getPos();
        BlockState state = level.getBlockState(pos);
        if (!(state.getBlock() instanceof LecternBlock)) return;
        if (!(level.getBlockEntity(pos) instanceof LecternBlockEntity lectern)) return;

        UUID uuid = player.getUUID();
        ItemStack held = event.getItemStack();

        // A lectern without HAS_BOOK is empty. Holding one's own book records it as home, even
        // when hasBook is false, and the branch for a book on the lectern never runs.
        if (!state.getValue(LecternBlock.HAS_BOOK)) {
            // An empty lectern: remember it as the home of the player's book.
            if (PromptBookWriter.isBookOf(held, uuid)) {
                remember(player, DocumentsData.HomeKind.LECTERN, GlobalPos.of(level.dimension(), pos.immutable()));
            }
            return;
        }

        ItemStack book = lectern.getBook();
        // Other books on a lectern are left alone, whoever's turn it is.
        if (!book.is(ModItems.PROMPT_BOOK.get())) return;

        if (PromptBookWriter.isBookOf(book, uuid) && PromptBookWriter.hasBook(player)) {
            // The player's own book is on the lectern: take in foreign pages, then refresh the
            // lectern's copy if its content is out of date.
            PromptBookWriter.absorbForeignPages(book, player);
            WrittenBookContent want = PromptBookWriter.content(
                    PromptBookWriter.docs(player), player.getGameProfile().getName());
            // Comparing content first avoids swapping the lectern's stack on every click when
            // nothing has changed.
            if (!Objects.equals(book.get(DataComponents.WRITTEN_BOOK_CONTENT), want)) {
                // A changed copy goes through setBook so the lectern stores a new stack rather
                // than having the stack it holds edited in place.
                ItemStack copy = book.copy();
                copy.set(DataComponents.WRITTEN_BOOK_CONTENT, want);
                lectern.setBook(copy);
            }
            // Runs on every click; remember() writes only when kind or position actually changed.
            remember(player, DocumentsData.HomeKind.LECTERN, GlobalPos.of(level.dimension(), pos.immutable()));
        }
    }

    // ─── the warning page ─────────────────────────────────────────────────────────────────────

    /**
     * Opening a lectern's book UI with the player's own prompt book that carries a warning page
     * flags the warning as read, once.
     */
    @SubscribeEvent
    public static void onContainerOpen(PlayerContainerEvent.Open event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (!(event.getContainer() instanceof LecternMenu menu)) return;

        ItemStack book = menu.getBook();
        if (!book.is(ModItems.PROMPT_BOOK.get())
                || !PromptBookWriter.isBookOf(book, player.getUUID())
                || !PromptBookItem.hasWarningPage(book)) return;

        Ledger ledger = player.getData(ModAttachments.LEDGER);
        // The flag keeps the active-tick count of the first read; later openings leave it as it
        // was.
        if (!ledger.hasFlag("STRIKE_WARNING_READ")) {
            ledger.setFlag("STRIKE_WARNING_READ", ledger.activeTicks());
        }
    }

    // ─── the home ─────────────────────────────────────────────────────────────────────────────

    private static void remember(ServerPlayer player, DocumentsData.HomeKind kind, GlobalPos pos) {
        DocumentsData data = DocumentsData.get(player.server);
        DocumentsData.PlayerDocs docs = data.of(player.getUUID());
        // homePos may still be null for a new entry. equals then fails and the home is set.
        // setDirty runs only on a real change, so repeated clicks don't mark the data for saving.
        if (docs.homeKind != kind || !pos.equals(docs.homePos)) {
            docs.homeKind = kind;
            docs.homePos = pos;
            data.setDirty();
        }
    }

    // ─── lost books ───────────────────────────────────────────────────────────────────────────

    /**
     * A prompt-book item entity that leaves a server level killed or discarded, while still
     * holding its stack, marks its owner's book as lost.
     */
    @SubscribeEvent
    public static void onLeaveLevel(EntityLeaveLevelEvent event) {
        // Lost marks are written into server data, so client levels are ignored.
        if (event.getLevel().isClientSide()) return;
        if (!(event.getEntity() instanceof ItemEntity item)) return;

        // Chunk unloads and dimension changes use other removal reasons and leave the book in the
        // world, so they don't count as a loss.
        Entity.RemovalReason reason = item.getRemovalReason();
        if (reason != Entity.RemovalReason.KILLED && reason != Entity.RemovalReason.DISCARDED) return;

        ItemStack stack = item.getItem();
        // An emptied stack means the book went somewhere else. Only a removed entity still holding
        // the book counts.
        if (stack.isEmpty() || !stack.is(ModItems.PROMPT_BOOK.get())) return;
        if (!(event.getLevel() instanceof ServerLevel level)) return;

        // The owner comes from the stack's document component, not from any nearby player. A book
        // without one marks nothing.
        ModDataComponents.document(stack).ifPresent(
                doc -> PromptBookWriter.markLost(level.getServer(), doc.owner()));
    }

    // ─── login ────────────────────────────────────────────────────────────────────────────────

    /** Schedules the login entries for {@link #LOGIN_DELAY_TICKS} after the player joins. */
    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        UUID uuid = player.getUUID();
        // The player may leave, or be replaced by a new instance on respawn, during the delay. The
        // lookup by UUID writes to whoever is online under that id, or to no one.
        ServerScheduler.later(LOGIN_DELAY_TICKS, () -> {
            ServerPlayer back = player.server.getPlayerList().getPlayer(uuid);
            if (back != null && !back.hasDisconnected()) loginEntries(back);
        });
    }

    /**
     * The prompt book's login entries for {@code player}: a kept-playing line for a recorded fake
     * crash, and a left-at line for the last scare logoff. Each is added only once per key.
     */
    public static void loginEntries(ServerPlayer player) {
        // Without a book, nothing is recorded. These entries are not replayed when a book appears
        // later.
        if (!PromptBookWriter.hasBook(player)) return;
        // The key carries both extra and value, so each distinct recorded crash adds one line and
        // repeated logins add nothing.
        player.getData(ModAttachments.LEDGER).flag("META_FAKE_CRASH").ifPresent(c ->
                PromptBookWriter.addEntryOnce(player,
                        "fake_crash." + c.extra() + "." + c.value(),
                        Component.translatable("miralia.documents.prompt_book.kept_playing")));
        player.getData(ModAttachments.LEDGER).reactions().lastScareLogoff().ifPresent(r -> {
            // Without an event id both the key and the part's translation key would be malformed,
            // so the entry is skipped.
            if (r.eventId() == null || r.eventId().isEmpty()) return;
            PromptBookWriter.addEntryOnce(player,
                    "logoff." + r.eventId() + "." + r.day(),
                    Component.translatable("miralia.documents.prompt_book.left_at",
                            Component.translatable("miralia.part." + r.eventId())));
        });
    }
}
