// Stand-in for Minecraft's LookControl: turns a mob's head toward a point, limited per tick.
package net.minecraft.world.entity.ai.control;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;

public class LookControl {
    protected final Mob mob;
    protected float yMaxRotSpeed, xMaxRotAngle;
    protected int lookAtCooldown;
    protected double wantedX, wantedY, wantedZ;

    public LookControl(Mob mob) { this.mob = mob; }

    public void setLookAt(Entity entity, float yMax, float xMax) { setLookAt(entity.getX(), entity.getEyeY(), entity.getZ(), yMax, xMax); }
    public void setLookAt(double x, double y, double z) { setLookAt(x, y, z, mob.getHeadRotSpeed(), mob.getMaxHeadXRot()); }
    public void setLookAt(double x, double y, double z, float yMax, float xMax) {
        wantedX = x; wantedY = y; wantedZ = z;
        yMaxRotSpeed = yMax; xMaxRotAngle = xMax;
        lookAtCooldown = 2;
    }
    protected boolean resetXRotOnTick() { return true; }

    public void tick() {
        if (resetXRotOnTick()) mob.setXRot(0.0F);
        // With no look target the head stays put here; Minecraft turns it back toward the body
        // yaw.
        if (lookAtCooldown <= 0) return;
        lookAtCooldown--;
        double dx = wantedX - mob.getX(), dy = wantedY - mob.getEyeY(), dz = wantedZ - mob.getZ();
        double h = Math.sqrt(dx * dx + dz * dz);
        if (h > 1.0E-5 || Math.abs(dy) > 1.0E-5) {
            float yaw = (float) (Math.toDegrees(Math.atan2(dz, dx)) - 90.0);
            float pitch = (float) -Math.toDegrees(Math.atan2(dy, h));
            mob.setYHeadRot(rotateTowards(mob.getYHeadRot(), yaw, yMaxRotSpeed));
            mob.setXRot(rotateTowards(mob.getXRot(), pitch, xMaxRotAngle));
        }
    }

    protected static float rotateTowards(float from, float to, float max) {
        float d = ((to - from) % 360 + 540) % 360 - 180;
        return from + Math.max(-max, Math.min(max, d));
    }
}
