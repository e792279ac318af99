// Stand-in (skeleton, to be filled): net.minecraft.client.renderer.DimensionSpecialEffects.
package net.minecraft.client.renderer;

public class DimensionSpecialEffects {
    public static class OverworldEffects {}
}
