// Stand-in for Minecraft's EntityAttachments: named attachment points on an entity's body.
package net.minecraft.world.entity;

import javax.annotation.Nullable;
import net.minecraft.world.phys.Vec3;

public class EntityAttachments {
    private final float height;

    public EntityAttachments(float height) { this.height = height; }

    /**
     * Ignores yRot and returns the offset unturned, unlike Minecraft, which rotates the point by
     * yaw.
     */
    @Nullable
    public Vec3 getNullable(EntityAttachment attachment, int index, float yRot) {
        if (index != 0) return null;
        return switch (attachment) {
            case PASSENGER, NAME_TAG -> new Vec3(0, height, 0);
            case VEHICLE -> Vec3.ZERO;
        };
    }
}
