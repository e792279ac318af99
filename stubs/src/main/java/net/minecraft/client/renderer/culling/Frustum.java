// Stand-in for Minecraft's Frustum: the view volume; without a view everything counts as visible.
package net.minecraft.client.renderer.culling;

import net.minecraft.world.phys.AABB;

public class Frustum {
    public boolean isVisible(AABB box) { return true; }
}
