// Stand-in for Minecraft's OpenDoorGoal: a shell (there is no pathing through doors here), never runs.
package net.minecraft.world.entity.ai.goal;

import net.minecraft.world.entity.Mob;

public class OpenDoorGoal extends Goal {
    protected final Mob mob;
    public OpenDoorGoal(Mob mob, boolean closeDoor) { this.mob = mob; }

    @Override
    public boolean canUse() { return false; }
}
