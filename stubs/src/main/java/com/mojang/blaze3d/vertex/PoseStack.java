// Stand-in (skeleton, to be filled): com.mojang.blaze3d.vertex.PoseStack.
package com.mojang.blaze3d.vertex;

public class PoseStack {
}
