// Stand-in for Blaze3D's RenderSystem: no rendering here, the one thread counts as the render thread.
package com.mojang.blaze3d.systems;

public final class RenderSystem {
    private RenderSystem() {}

    public static void assertOnRenderThread() {}
}
