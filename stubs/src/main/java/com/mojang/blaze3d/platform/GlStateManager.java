// Stand-in for Blaze3D's GlStateManager: there is no GL context, so no texture is ever bound or sized.
package com.mojang.blaze3d.platform;

public final class GlStateManager {
    private GlStateManager() {}

    public static void _bindTexture(int id) {}

    public static int _getTexLevelParameter(int target, int level, int name) { return 0; }
}
