// Stand-in (skeleton, to be filled): net.minecraft.world.phys.shapes.CollisionContext.
package net.minecraft.world.phys.shapes;

public class CollisionContext {
}
