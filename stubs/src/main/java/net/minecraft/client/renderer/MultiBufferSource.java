// Stand-in for Minecraft's MultiBufferSource: hands out vertex sinks per render type (nothing is drawn).
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.VertexConsumer;

public interface MultiBufferSource {
    VertexConsumer getBuffer(RenderType type);
}
