// Stand-in (skeleton, to be filled): com.mojang.blaze3d.platform.GlStateManager.
package com.mojang.blaze3d.platform;

public class GlStateManager {
}
