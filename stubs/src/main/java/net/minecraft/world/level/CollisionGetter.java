// Stand-in for Minecraft's CollisionGetter: block reads plus a "does anything solid meet this box" test.
package net.minecraft.world.level;

import net.minecraft.world.phys.AABB;

public interface CollisionGetter extends BlockGetter {
    boolean noCollision(AABB box);
}
