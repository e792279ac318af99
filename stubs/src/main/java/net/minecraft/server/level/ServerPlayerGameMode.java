// Stand-in for Minecraft's ServerPlayerGameMode: a player's game mode, breaking blocks and using items on blocks.
package net.minecraft.server.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.TriState;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;

/**
 * Changing the game mode only sets abilities here; the game also sends ability and player-info
 * packets.
 */
public class ServerPlayerGameMode {
    protected final ServerPlayer player;
    private GameType gameModeForPlayer = GameType.SURVIVAL;

    public ServerPlayerGameMode(ServerPlayer player) { this.player = player; }

    public GameType getGameModeForPlayer() { return gameModeForPlayer; }
    public boolean isSurvival() { return gameModeForPlayer == GameType.SURVIVAL || gameModeForPlayer == GameType.ADVENTURE; }
    public boolean isCreative() { return gameModeForPlayer == GameType.CREATIVE; }

    public boolean changeGameModeForPlayer(GameType type) {
        if (type == gameModeForPlayer) return false;
        gameModeForPlayer = type;
        var a = player.getAbilities();
        a.instabuild = type == GameType.CREATIVE;
        a.mayfly = a.invulnerable = type == GameType.CREATIVE || type == GameType.SPECTATOR;
        a.flying = type == GameType.SPECTATOR || a.flying && a.mayfly;
        a.mayBuild = type == GameType.SURVIVAL || type == GameType.CREATIVE;
        return true;
    }

    /** Breaks the block as this player (posting BlockEvent.BreakEvent); drops, with the held tool, only outside creative and when harvestable. */
    public boolean destroyBlock(BlockPos pos) {
        ServerLevel level = player.serverLevel();
        BlockState state = level.getBlockState(pos);
        // Adventure always fails here, while the game allows it with a held item whose can-break
        // rule matches the block.
        if (state.isAir() || gameModeForPlayer == GameType.SPECTATOR || gameModeForPlayer == GameType.ADVENTURE) return false;
        if (NeoForge.EVENT_BUS.post(new BlockEvent.BreakEvent(level, pos, state, player)).isCanceled()) return false;
        var blockEntity = level.getBlockEntity(pos);
        state = state.getBlock().playerWillDestroy(level, pos, state, player);
        if (!level.removeBlock(pos, false)) return false;
        // Unlike in the game, the tool takes no wear here and the block drops no experience.
        if (!isCreative() && state.canHarvestBlock(level, pos, player))
            net.minecraft.world.level.block.Block.dropResources(state, level, pos, blockEntity, player, player.getMainHandItem().copy());
        return true;
    }

    /** Right-click on a block: PlayerInteractEvent.RightClickBlock, then the block's use (without item), then the item's useOn. */
    public InteractionResult useItemOn(ServerPlayer player, Level level, ItemStack stack, InteractionHand hand, BlockHitResult hit) {
        BlockPos pos = hit.getBlockPos();
        PlayerInteractEvent.RightClickBlock event = NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickBlock(player, hand, pos, hit));
        if (event.isCanceled()) return event.getCancellationResult();
        if (gameModeForPlayer == GameType.SPECTATOR) return InteractionResult.PASS;
        BlockState state = level.getBlockState(pos);
        boolean bypass = player.isSecondaryUseActive() && (!player.getMainHandItem().isEmpty() || !player.getOffhandItem().isEmpty());
        // This stub skips the block's useItemOn step and runs useWithoutItem for either hand. The
        // game runs useItemOn first and uses the block without an item for the main hand only.
        if (event.getUseBlock() == TriState.TRUE || event.getUseBlock() == TriState.DEFAULT && !bypass) {
            InteractionResult r = state.useWithoutItem(level, player, hit);
            if (r.consumesAction()) return r;
        }
        if (!stack.isEmpty() && event.getUseItem() != TriState.FALSE) return stack.useOn(new UseOnContext(player, hand, hit));
        return InteractionResult.PASS;
    }
}
