// Stand-in (skeleton, to be filled): net.minecraft.world.entity.ai.navigation.GroundPathNavigation.
package net.minecraft.world.entity.ai.navigation;

public class GroundPathNavigation {
}
