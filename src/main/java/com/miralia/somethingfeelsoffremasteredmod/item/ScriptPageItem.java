package com.miralia.somethingfeelsoffremasteredmod.item;

import java.util.List;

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
 * A single script page. {@link ScriptPageWriter} stamps its stacks with WRITTEN_BOOK_CONTENT and
 * SFO_DOCUMENT; using one opens it in the native book screen, like the prompt book.
 */
public class ScriptPageItem extends Item {

    public ScriptPageItem(Properties props) {
        super(props);
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // Only the server opens the book; the client just reports success.
        if (player instanceof ServerPlayer sp) {
            PromptBookItem.openAsBook(sp, stack, hand);
        }
        player.awardStat(Stats.ITEM_USED.get(this));
        // Reading never consumes the page.
        return InteractionResultHolder.sidedSuccess(stack, level.isClientSide());
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext ctx,
                                List<Component> tooltip, TooltipFlag flag) {
        PromptBookItem.appendAuthor(stack, tooltip);
    }
}
