// Stand-in (skeleton, to be filled): net.minecraft.world.level.LightLayer.
package net.minecraft.world.level;

public class LightLayer {
}
