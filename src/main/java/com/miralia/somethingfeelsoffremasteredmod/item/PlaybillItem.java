/*
 * A playbill whose edition lives in the PLAYBILL_EDITION data component: create stamps it, and
 * edition reads it back as the first edition when it is absent or unknown. On the server, use
 * first sets the strike-warning flag in the player's ledger when they read a closing-night
 * playbill they own. It then hands the stack to the static opener, set through setOpener. The
 * tooltip names the edition, in dark red for closing night.
 */
package com.miralia.somethingfeelsoffremasteredmod.item;

import com.miralia.somethingfeelsoffremasteredmod.core.ledger.Ledger;
import com.miralia.somethingfeelsoffremasteredmod.registry.ModAttachments;
import com.miralia.somethingfeelsoffremasteredmod.registry.ModDataComponents;

import java.util.List;
import java.util.function.BiConsumer;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.Stats;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

/**
 * A playbill. Its edition is stored in {@code PLAYBILL_EDITION}; using it on
 * the server hands the stack to the installed opener, which
 * {@link DocumentsSetup} sets at common setup.
 */
public class PlaybillItem extends Item {
    /**
     * volatile makes the opener written at setup visible to the server thread; it stays null until
     * setOpener is called.
     */
    @Nullable
    private static volatile BiConsumer<ServerPlayer, ItemStack> opener;

    public PlaybillItem(Properties properties) {
        super(properties);
    }

    /** Installed by {@link DocumentsSetup} at common setup. */
    public static void setOpener(BiConsumer<ServerPlayer, ItemStack> sender) {
        opener = sender;
    }

    public static PlaybillEdition edition(ItemStack stack) {
        // A missing component reads as 1; a stored number like 7 also falls back to FIRST through
        // byNumber.
        return PlaybillEdition.byNumber(stack.getOrDefault(ModDataComponents.PLAYBILL_EDITION.get(), 1));
    }

    /** A stack of the given playbill item stamped with an edition. */
    public static ItemStack create(Item item, PlaybillEdition edition) {
        ItemStack stack = new ItemStack(item);
        stack.set(ModDataComponents.PLAYBILL_EDITION.get(), edition.number());
        return stack;
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        if (player instanceof ServerPlayer serverPlayer) {
            // Reading one's own closing-night playbill marks the strike warning as read.
            if (edition(stack) == PlaybillEdition.CLOSING_NIGHT
                    && ModDataComponents.isOwnedBy(stack, serverPlayer)) {
                Ledger ledger = serverPlayer.getData(ModAttachments.LEDGER);
                // Set only once, so the flag keeps the active tick of the first reading.
                if (!ledger.hasFlag("STRIKE_WARNING_READ")) {
                    ledger.setFlag("STRIKE_WARNING_READ", ledger.activeTicks());
                }
            }
            // Reads the field into a local once, so the null check and the call use the same
            // opener.
            BiConsumer<ServerPlayer, ItemStack> sender = opener;
            if (sender != null) sender.accept(serverPlayer, stack);
        }
        player.awardStat(Stats.ITEM_USED.get(this));
        // Returns success on both sides; the client gets no opener call, so the page arrives only
        // through the server's payload.
        return InteractionResultHolder.sidedSuccess(stack, level.isClientSide());
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        PlaybillEdition edition = edition(stack);
        tooltip.add(Component.translatable(edition.translationKey())
                .withStyle(edition == PlaybillEdition.CLOSING_NIGHT
                        ? ChatFormatting.DARK_RED : ChatFormatting.GRAY));
    }
}
