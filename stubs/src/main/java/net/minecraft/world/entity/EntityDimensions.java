// Stand-in for Minecraft's EntityDimensions: an entity's width, height and eye height.
package net.minecraft.world.entity;

import net.minecraft.world.phys.AABB;

public record EntityDimensions(float width, float height, float eyeHeight, EntityAttachments attachments, boolean fixed) {
    public static EntityDimensions scalable(float width, float height) {
        return new EntityDimensions(width, height, height * 0.85F, new EntityAttachments(height), false);
    }

    public static EntityDimensions fixed(float width, float height) {
        return new EntityDimensions(width, height, height * 0.85F, new EntityAttachments(height), true);
    }

    public EntityDimensions withEyeHeight(float eyeHeight) {
        return new EntityDimensions(width, height, eyeHeight, attachments, fixed);
    }

    public AABB makeBoundingBox(double x, double y, double z) {
        double w = width / 2.0F;
        return new AABB(x - w, y, z - w, x + w, y + height, z + w);
    }
}
