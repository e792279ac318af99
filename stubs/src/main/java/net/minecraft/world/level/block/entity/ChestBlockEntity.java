// Stand-in for Minecraft's ChestBlockEntity: a chest's 27 slots and how many players have it open.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;

public class ChestBlockEntity extends BaseContainerBlockEntity {
    private int openCount;

    public ChestBlockEntity(BlockPos pos, BlockState state) { this(BlockEntityType.CHEST, pos, state); }

    protected ChestBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) { super(type, pos, state, 27); }

    /**
     * Unlike Minecraft's, this counts even after removal and plays no lid animation or sound.
     */
    public void startOpen(Player player) { if (!player.isSpectator()) openCount++; }

    public void stopOpen(Player player) { if (!player.isSpectator() && openCount > 0) openCount--; }

    public static int getOpenCount(BlockGetter level, BlockPos pos) {
        return level.getBlockEntity(pos) instanceof ChestBlockEntity chest ? chest.openCount : 0;
    }
}
