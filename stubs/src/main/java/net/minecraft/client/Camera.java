// Stand-in for Minecraft's Camera: where the view is, set up from the camera entity's eyes each frame.
package net.minecraft.client;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.material.FogType;
import net.minecraft.world.phys.Vec3;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Detached is only stored, so the camera always sits at the entity's eyes, where the game moves a
 * third-person camera back.
 */
public class Camera {
    private Entity entity;
    private Vec3 position = Vec3.ZERO;
    private float xRot;
    private float yRot;
    private boolean detached;
    private final Vector3f forwards = new Vector3f(0.0F, 0.0F, 1.0F);
    private final Vector3f up = new Vector3f(0.0F, 1.0F, 0.0F);
    private final Vector3f left = new Vector3f(1.0F, 0.0F, 0.0F);

    public void setup(Entity entity, boolean detached, float partialTick) {
        this.entity = entity;
        this.detached = detached;
        setRotation(entity.getViewYRot(partialTick), entity.getViewXRot(partialTick));
        setPosition(entity.getEyePosition(partialTick));
    }

    protected void setRotation(float yRot, float xRot) {
        this.xRot = xRot;
        this.yRot = yRot;
        Quaternionf q = new Quaternionf().rotationYXZ((float) Math.PI - yRot * Mth.DEG_TO_RAD, -xRot * Mth.DEG_TO_RAD, 0.0F);
        forwards.set(0.0F, 0.0F, -1.0F).rotate(q);
        up.set(0.0F, 1.0F, 0.0F).rotate(q);
        left.set(-1.0F, 0.0F, 0.0F).rotate(q);
    }

    public void setPosition(Vec3 position) { this.position = position; }

    public Vec3 getPosition() { return position; }

    /** The fluid around the camera: looked up in the level at the camera's block. */
    public FogType getFluidInCamera() {
        if (entity == null) return FogType.NONE;
        // Only the camera's own block is read; the game also tests near-plane points and powder
        // snow.
        var fluid = entity.level().getFluidState(BlockPos.containing(position));
        if (fluid.is(FluidTags.WATER)) return FogType.WATER;
        if (fluid.is(FluidTags.LAVA)) return FogType.LAVA;
        return FogType.NONE;
    }
    public Entity getEntity() { return entity; }
    public boolean isDetached() { return detached; }
    public float getXRot() { return xRot; }
    public float getYRot() { return yRot; }
    public Vector3f getLookVector() { return forwards; }
    public Vector3f getUpVector() { return up; }
    public Vector3f getLeftVector() { return left; }
}
