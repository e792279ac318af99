// Stand-in for Blaze3D's PoseStack: a stack of transforms (kept, never used to draw).
package com.mojang.blaze3d.vertex;

import java.util.ArrayDeque;
import java.util.Deque;
import org.joml.Matrix4f;
import org.joml.Quaternionf;

public class PoseStack {
    /**
     * Holds only position matrices; Blaze3D keeps a normal matrix alongside each pose.
     */
    private final Deque<Matrix4f> stack = new ArrayDeque<>();

    public PoseStack() { stack.push(new Matrix4f()); }

    public void pushPose() { stack.push(new Matrix4f(stack.peek())); }
    public void popPose() { stack.pop(); }
    public void translate(float x, float y, float z) { stack.peek().translate(x, y, z); }
    public void translate(double x, double y, double z) { translate((float) x, (float) y, (float) z); }
    public void scale(float x, float y, float z) { stack.peek().scale(x, y, z); }
    public void mulPose(Quaternionf q) { stack.peek().rotate(q); }
}
