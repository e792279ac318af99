// Stand-in for Minecraft's ContainerEntity: an entity that holds a container.
package net.minecraft.world.entity.vehicle;

import net.minecraft.world.Container;

public interface ContainerEntity extends Container {}
