// Stand-in for Minecraft's GroundPathNavigation: navigation for walking mobs (door flags kept only).
package net.minecraft.world.entity.ai.navigation;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

public class GroundPathNavigation extends PathNavigation {
    private boolean canOpenDoors, canPassDoors = true;

    public GroundPathNavigation(Mob mob, Level level) { super(mob, level); }

    public void setCanOpenDoors(boolean b) { canOpenDoors = b; }
    public void setCanPassDoors(boolean b) { canPassDoors = b; }
}
