// Stand-in (skeleton, to be filled): net.minecraft.client.renderer.RenderType.
package net.minecraft.client.renderer;

public class RenderType {
}
