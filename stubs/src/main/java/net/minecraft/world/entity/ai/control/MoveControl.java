// Stand-in for Minecraft's MoveControl: walks the mob straight to a wanted position.
package net.minecraft.world.entity.ai.control;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.navigation.MoveStep;
import net.minecraft.world.phys.Vec3;

public class MoveControl {
    protected final Mob mob;
    private Vec3 wanted;
    private double speedModifier;

    public MoveControl(Mob mob) { this.mob = mob; }

    public void setWantedPosition(double x, double y, double z, double speed) { wanted = new Vec3(x, y, z); speedModifier = speed; }

    public void tick() {
        // Unlike Minecraft, which sets a walking speed for the mob's physics, this stub moves it
        // by setPos in a straight line, through blocks.
        if (wanted != null && MoveStep.toward(mob, wanted, speedModifier)) wanted = null;
    }
}
