// Stand-in for Minecraft's PathNavigation: remembers a target and walks the mob straight toward it each tick (no pathfinding).
package net.minecraft.world.entity.ai.navigation;

import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.Vec3;

public abstract class PathNavigation {
    protected final Mob mob;
    protected final Level level;
    @Nullable protected Path path;
    @Nullable private Vec3 target;
    protected double speedModifier;

    public PathNavigation(Mob mob, Level level) { this.mob = mob; this.level = level; }

    public boolean moveTo(double x, double y, double z, double speed) {
        target = new Vec3(x, y, z);
        path = new Path(BlockPos.containing(x, y, z));
        speedModifier = speed;
        // Always true here, unlike Minecraft, which returns false when no path to the point can be
        // made.
        return true;
    }
    /**
     * Accuracy is ignored here.
     */
    public boolean moveTo(double x, double y, double z, int accuracy, double speed) { return moveTo(x, y, z, speed); }
    public boolean moveTo(Entity entity, double speed) { return moveTo(entity.getX(), entity.getY(), entity.getZ(), speed); }
    @Nullable public Path getPath() { return path; }
    public boolean isDone() { return path == null || path.isDone(); }
    public void stop() { path = null; target = null; }

    public void tick() {
        if (isDone() || target == null) return;
        if (MoveStep.toward(mob, target, speedModifier)) path.setDone();
    }
}
