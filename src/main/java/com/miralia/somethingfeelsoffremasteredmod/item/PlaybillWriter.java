package com.miralia.somethingfeelsoffremasteredmod.item;

import com.miralia.somethingfeelsoffremasteredmod.config.ServerConfig;
import com.miralia.somethingfeelsoffremasteredmod.core.descent.DayClock;
import com.miralia.somethingfeelsoffremasteredmod.core.ledger.Ledger;
import com.miralia.somethingfeelsoffremasteredmod.core.perceive.PayloadSender;
import com.miralia.somethingfeelsoffremasteredmod.net.OpenDocumentPayload;
import com.miralia.somethingfeelsoffremasteredmod.registry.ModAttachments;
import com.miralia.somethingfeelsoffremasteredmod.registry.ModDataComponents;
import com.miralia.somethingfeelsoffremasteredmod.registry.ModItems;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.GlobalPos;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * Renders a playbill's lines on the server and sends them to the reader.
 *
 * <p>Each line starts with a kind prefix: {@code H|} header, {@code T|} title,
 * {@code C|} cast (name, a tab, then the role), {@code P|} text,
 * {@code W|} warning, {@code F|} footer, {@code S|} spacer.
 */
public final class PlaybillWriter {
    private PlaybillWriter() {}

    /** Cap on pets billed per playbill. */
    static final int MAX_PETS = 6;

    public static final String PREFIX = "miralia.documents.playbill.";

    public static final String HEADER = "H|";
    public static final String TITLE = "T|";
    public static final String CAST = "C|";
    public static final String TEXT = "P|";
    public static final String WARNING = "W|";
    public static final String FOOTER = "F|";
    public static final String SPACER = "S|";

    /** Tab separating a cast member's name from their role in a cast line. */
    public static final char CAST_SEPARATOR = '\t';

    /**
     * Lines are resolved to plain text here on the server, in the server's language. At most 40
     * lines of at most 256 characters each are returned.
     */
    public static List<String> lines(ServerPlayer owner, PlaybillEdition edition) {
        String name = owner.getGameProfile().getName();
        List<String> out = new ArrayList<>();
        // Every edition opens with the world name header.
        out.add(HEADER + worldName(owner.server));
        switch (edition) {
            case FIRST -> {
                out.add(HEADER + text("a_play"));
                out.add(TITLE + text("cast"));
                out.add(cast(name, text("as", name)));
                for (String pet : petNames(owner)) {
                    out.add(cast(pet, text("as", pet)));
                }
                out.add(cast(text("understudy_for", name), text("tba")));
                out.add(SPACER);
                out.add(FOOTER + text("footer.light"));
            }
            case SECOND -> {
                out.add(HEADER + text("a_play"));
                out.add(TEXT + text("second.notice"));
                out.add(TITLE + text("cast"));
                out.add(cast(name, text("understudy")));
                for (String pet : petNames(owner)) {
                    out.add(cast(pet, text("as", pet)));
                }
                out.add(cast(text("understudy_for", name), name));
                out.add(SPACER);
                out.add(FOOTER + text("footer.light"));
            }
            case CLOSING_NIGHT -> {
                out.add(HEADER + text("closing.title"));
                out.add(TEXT + text("closing.tomorrow"));
                out.add(WARNING + text(strikeEnding(owner)
                        ? "closing.strike" : "closing.remain"));
                out.add(TITLE + text("cast"));
                out.add(cast(name, text("understudy")));
                for (String pet : petNames(owner)) {
                    out.add(cast(pet, text("as", pet)));
                }
                out.add(cast(text("understudy_for", name), name));
                out.add(SPACER);
                out.add(FOOTER + text("closing.footer"));
            }
        }
        // Clipping runs before the count cap, so a long line is shortened rather than dropped. For
        // example, 45 lines become the first 40.
        List<String> clipped = new ArrayList<>(out.size());
        for (String line : out) {
            clipped.add(line.length() > OpenDocumentPayload.MAX_LINE
                    ? line.substring(0, OpenDocumentPayload.MAX_LINE) : line);
        }
        // Line length and line count are both capped.
        return clipped.size() > OpenDocumentPayload.MAX_LINES
                ? clipped.subList(0, OpenDocumentPayload.MAX_LINES) : clipped;
    }

    /**
     * The name must carry no tab, since the tab marks where the role begins.
     */
    private static String cast(String name, String role) {
        return CAST + name + CAST_SEPARATOR + role;
    }

    private static String text(String key, Object... args) {
        return Component.translatable(PREFIX + key, args).getString();
    }

    /**
     * Names of the owner's living pets, with tabs replaced and blanks skipped,
     * at most {@link #MAX_PETS} distinct ones.
     */
    static List<String> petNames(ServerPlayer owner) {
        Set<String> names = new LinkedHashSet<>();
        for (Ledger.Pet pet : owner.getData(ModAttachments.LEDGER).livingPets()) {
            String n = pet.name().replace(CAST_SEPARATOR, ' ').trim();
            // The set keeps the first spelling in ledger order. Tabs are replaced before
            // deduplication, so "Re\tx" and "Re x" count as one pet. Once six distinct names are
            // held, later pets are ignored.
            if (!n.isEmpty() && names.size() < MAX_PETS) names.add(n);
        }
        return new ArrayList<>(names);
    }

    /**
     * The level name the playbill is billed for, or "World" when it is blank.
     */
    public static String worldName(MinecraftServer server) {
        String name = server.getWorldData().getLevelName();
        // Both a null level name and a whitespace-only one fall back to "World".
        return name != null && !name.isBlank() ? name : "World";
    }

    /**
     * Whether the closing night bills the world's deletion: only with
     * {@link ServerConfig#finaleDeleteWorld()} enabled, on a non-dedicated
     * server owned by the player.
     */
    public static boolean strikeEnding(ServerPlayer player) {
        MinecraftServer server = player.server;
        return ServerConfig.finaleDeleteWorld() && !server.isDedicatedServer()
                && server.isSingleplayerOwner(player.getGameProfile());
    }

    /** A fresh playbill of the given edition, owned by {@code owner}. */
    public static ItemStack create(ServerPlayer owner, PlaybillEdition edition) {
        ItemStack stack = PlaybillItem.create(ModItems.PLAYBILL.get(), edition);
        // The owner stamp is what carries and isOwnedBy check, so a stack without it never counts
        // as anyone's own.
        stack.set(ModDataComponents.SFO_DOCUMENT.get(),
                new ModDataComponents.SfoDocument(owner.getUUID(),
                        ModDataComponents.DocumentKind.PLAYBILL));
        return stack;
    }

    /**
     * Reading a playbill: render the page for its owner if online, else for
     * the reader, and send it to the reader.
     */
    public static void open(ServerPlayer reader, ItemStack stack) {
        PlaybillEdition edition = PlaybillItem.edition(stack);
        // With no document component, or with the owner offline, the reader's own name, pets and
        // strike setting are billed instead.
        ServerPlayer owner = ModDataComponents.document(stack)
                .map(d -> reader.server.getPlayerList().getPlayer(d.owner()))
                .orElse(null);
        List<String> lines = lines(owner != null ? owner : reader, edition);
        PayloadSender.send(reader,
                new OpenDocumentPayload(OpenDocumentPayload.Kind.PLAYBILL, edition.number(), lines));
    }

    /** Is the player carrying their own playbill of this edition? */
    public static boolean carries(ServerPlayer player, PlaybillEdition edition) {
        Inventory inventory = player.getInventory();
        // Inventory size spans the main, armor and offhand slots. Copies owned by another player,
        // or with no owner, do not count.
        for (int i = 0; i < inventory.getContainerSize(); i++) {
            ItemStack stack = inventory.getItem(i);
            if (stack.is(ModItems.PLAYBILL.get()) && PlaybillItem.edition(stack) == edition
                    && ModDataComponents.document(stack)
                    .map(d -> d.owner().equals(player.getUUID())).orElse(false)) {
                return true;
            }
        }
        return false;
    }

    /** Leaves a playbill inside the player's door, or on the pillow if that fails. */
    public static Optional<GlobalPos> leaveAtHome(ServerPlayer player,
            PlaybillEdition edition, boolean forced) {
        // A fresh stack is built for each attempt, so the pillow try never reuses the stack passed
        // to insideDoor. The result is empty if both fail.
        Optional<GlobalPos> at = DocumentPlacement.insideDoor(player,
                create(player, edition), forced);
        if (at.isEmpty()) {
            at = DocumentPlacement.onPillow(player, create(player, edition), forced);
        }
        return at;
    }

    /**
     * Hands the closing-night playbill to the player, flags its delivery once,
     * and adds the warning page to the prompt book.
     */
    public static void deliverClosing(ServerPlayer player) {
        // Every call hands over another playbill and calls addWarningPage. Only the ledger flag is
        // guarded against repeats.
        DocumentPlacement.giveToHand(player, create(player, PlaybillEdition.CLOSING_NIGHT));
        Ledger ledger = player.getData(ModAttachments.LEDGER);
        if (!ledger.hasFlag("PLAYBILL_CLOSING_DELIVERED")) {
            // The flag records the ticks and day index of the first delivery.
            ledger.setFlag("PLAYBILL_CLOSING_DELIVERED",
                    new Ledger.Flag(ledger.activeTicks(),
                            DayClock.dayIndex(), "", ""));
        }
        PromptBookWriter.addWarningPage(player);
    }
}
