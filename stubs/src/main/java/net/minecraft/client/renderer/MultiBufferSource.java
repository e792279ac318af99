// Stand-in (skeleton, to be filled): net.minecraft.client.renderer.MultiBufferSource.
package net.minecraft.client.renderer;

public class MultiBufferSource {
}
