// Stand-in (skeleton, to be filled): net.minecraft.world.phys.EntityHitResult.
package net.minecraft.world.phys;

public class EntityHitResult {
}
