// Stand-in for NeoForge's PlayerInteractEvent: a player clicks a block, an item or an entity.
package net.neoforged.neoforge.event.entity.player;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.neoforged.bus.api.ICancellableEvent;
import net.neoforged.neoforge.common.util.TriState;

public abstract class PlayerInteractEvent extends PlayerEvent {
    private final InteractionHand hand;
    private final BlockPos pos;
    private InteractionResult cancellationResult = InteractionResult.PASS;

    /**
     * The face argument is dropped here, while NeoForge keeps it and returns it from getFace.
     */
    protected PlayerInteractEvent(Player player, InteractionHand hand, BlockPos pos, Direction face) {
        super(player);
        this.hand = hand;
        this.pos = pos;
    }

    public InteractionHand getHand() { return hand; }

    public ItemStack getItemStack() { return getEntity().getItemInHand(hand); }

    public BlockPos getPos() { return pos; }

    public Level getLevel() { return getEntity().level(); }

    /** What the interaction returns when a listener cancels it. */
    public InteractionResult getCancellationResult() { return cancellationResult; }

    public void setCancellationResult(InteractionResult result) { this.cancellationResult = result; }

    public static class EntityInteractSpecific extends PlayerInteractEvent implements ICancellableEvent {
        private final Entity target;

        public EntityInteractSpecific(Player player, InteractionHand hand, Entity target) {
            super(player, hand, target.blockPosition(), null);
            this.target = target;
        }

        public Entity getTarget() { return target; }
    }

    public static class EntityInteract extends PlayerInteractEvent implements ICancellableEvent {
        private final Entity target;

        public EntityInteract(Player player, InteractionHand hand, Entity target) {
            super(player, hand, target.blockPosition(), null);
            this.target = target;
        }

        public Entity getTarget() { return target; }
    }

    public static class RightClickBlock extends PlayerInteractEvent implements ICancellableEvent {
        private TriState useBlock = TriState.DEFAULT;
        private TriState useItem = TriState.DEFAULT;

        /**
         * Only the hit's direction is passed on here, and then dropped, while NeoForge keeps the
         * hit and returns it from getHitVec.
         */
        public RightClickBlock(Player player, InteractionHand hand, BlockPos pos, BlockHitResult hitVec) {
            super(player, hand, pos, hitVec.getDirection());
        }

        public TriState getUseBlock() { return useBlock; }

        public TriState getUseItem() { return useItem; }

        public void setUseBlock(TriState useBlock) { this.useBlock = useBlock; }

        public void setUseItem(TriState useItem) { this.useItem = useItem; }
    }

    public static class RightClickItem extends PlayerInteractEvent implements ICancellableEvent {
        public RightClickItem(Player player, InteractionHand hand) { super(player, hand, player.blockPosition(), null); }
    }

    public static class LeftClickBlock extends PlayerInteractEvent implements ICancellableEvent {
        private final Action action;

        public LeftClickBlock(Player player, BlockPos pos, Direction face, Action action) {
            super(player, InteractionHand.MAIN_HAND, pos, face);
            this.action = action;
        }

        public Action getAction() { return action; }

        public enum Action { START, STOP, ABORT, CLIENT_HOLD }
    }
}
