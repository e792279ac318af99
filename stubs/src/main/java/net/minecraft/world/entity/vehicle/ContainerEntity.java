// Stand-in (skeleton, to be filled): net.minecraft.world.entity.vehicle.ContainerEntity.
package net.minecraft.world.entity.vehicle;

public class ContainerEntity {
}
