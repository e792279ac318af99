// Stand-in for Minecraft's Path: a straight path to one target (no pathfinding here).
package net.minecraft.world.level.pathfinder;

import net.minecraft.core.BlockPos;

public class Path {
    private final BlockPos target;
    private boolean done;

    public Path(BlockPos target) { this.target = target; }

    public BlockPos getTarget() { return target; }
    public boolean canReach() { return true; }
    public boolean isDone() { return done; }
    public void setDone() { done = true; }
}
