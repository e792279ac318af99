// Stand-in for Minecraft's PistonStructureResolver: the line of blocks a piston would push (no sticky drag here).
package net.minecraft.world.level.block.piston;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.PushReaction;

/**
 * Collects a single straight run of up to 12 blocks; unlike Minecraft, it ignores build limits and
 * has no hardcoded immovable blocks such as obsidian.
 */
public class PistonStructureResolver {
    public static final int MAX_PUSH_DEPTH = 12;
    private final Level level;
    private final BlockPos startPos;
    private final Direction pushDirection;
    private final List<BlockPos> toPush = new ArrayList<>();
    private final List<BlockPos> toDestroy = new ArrayList<>();

    public PistonStructureResolver(Level level, BlockPos pistonPos, Direction pistonDirection, boolean extending) {
        this.level = level;
        this.pushDirection = extending ? pistonDirection : pistonDirection.getOpposite();
        this.startPos = extending ? pistonPos.relative(pistonDirection) : pistonPos.relative(pistonDirection, 2);
    }

    /** Walks forward from the first block: pushable blocks are carried, DESTROY blocks end the line. */
    public boolean resolve() {
        toPush.clear();
        toDestroy.clear();
        BlockPos p = startPos;
        while (true) {
            BlockState s = level.getBlockState(p);
            if (s.isAir()) return true;
            PushReaction r = s.getBlock().properties.pushReaction;
            if (r == PushReaction.DESTROY) {
                toDestroy.add(p);
                return true;
            }
            if (r == PushReaction.BLOCK || s.hasBlockEntity() || s.getBlock().defaultDestroyTime() < 0) return false;
            if (toPush.size() >= MAX_PUSH_DEPTH) return false;
            toPush.add(p);
            p = p.relative(pushDirection);
        }
    }

    public Direction getPushDirection() { return pushDirection; }

    public List<BlockPos> getToPush() { return toPush; }

    public List<BlockPos> getToDestroy() { return toDestroy; }
}
