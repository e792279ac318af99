// Stand-in (skeleton, to be filled): net.minecraft.client.renderer.culling.Frustum.
package net.minecraft.client.renderer.culling;

public class Frustum {
}
