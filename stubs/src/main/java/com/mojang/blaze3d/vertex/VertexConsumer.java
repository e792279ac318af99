// Stand-in for Blaze3D's VertexConsumer: a sink for vertices (nothing is drawn).
package com.mojang.blaze3d.vertex;

public interface VertexConsumer {}
