// Stand-in (skeleton, to be filled): net.minecraft.client.renderer.FogRenderer.
package net.minecraft.client.renderer;

public class FogRenderer {
    public static class FogMode {}
}
