// Stand-in for Minecraft's Wolf: a tamable animal.
package net.minecraft.world.entity.animal;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.AnimalTameEvent;

public class Wolf extends TamableAnimal {
    public Wolf(EntityType<? extends Wolf> type, Level level) { super(type, level); }

    /** A bone given to a wild wolf tames it one time in three, unless AnimalTameEvent is canceled. */
    @Override
    protected InteractionResult mobInteract(Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        if (isTame() || !stack.is(Items.BONE)) return super.mobInteract(player, hand);
        stack.shrink(1);
        if (getRandom().nextInt(3) == 0 && !NeoForge.EVENT_BUS.post(new AnimalTameEvent(this, player)).isCanceled()) tame(player);
        return InteractionResult.SUCCESS;
    }
}
