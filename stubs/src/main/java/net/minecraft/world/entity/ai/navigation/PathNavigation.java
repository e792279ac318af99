// Stand-in (skeleton, to be filled): net.minecraft.world.entity.ai.navigation.PathNavigation.
package net.minecraft.world.entity.ai.navigation;

public class PathNavigation {
}
