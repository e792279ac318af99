// Stand-in (skeleton, to be filled): net.minecraft.world.Container.
package net.minecraft.world;

public class Container {
}
