// Stand-in helper: one straight step of a mob toward a point (what navigation and move control do here).
package net.minecraft.world.entity.ai.navigation;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.phys.Vec3;

public final class MoveStep {
    private MoveStep() {}

    /** Moves the mob up to speed * movement-speed blocks toward the point, facing it; true once it is there. */
    public static boolean toward(Mob mob, Vec3 to, double speed) {
        double dx = to.x - mob.getX(), dy = to.y - mob.getY(), dz = to.z - mob.getZ();
        double dist = Math.sqrt(dx * dx + dy * dy + dz * dz);
        double step = speed * mob.getAttributeValue(Attributes.MOVEMENT_SPEED);
        if (dx * dx + dz * dz > 1.0E-6) {
            float yaw = (float) (Math.toDegrees(Math.atan2(dz, dx)) - 90.0);
            mob.setYRot(yaw);
            mob.setYBodyRot(yaw);
        }
        if (dist <= step || dist < 1.0E-3) {
            mob.setPos(to.x, to.y, to.z);
            return true;
        }
        double f = step / dist;
        mob.setPos(mob.getX() + dx * f, mob.getY() + dy * f, mob.getZ() + dz * f);
        return false;
    }
}
