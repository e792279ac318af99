// Stand-in for Mojang's Axis: rotations about the positive/negative x, y, z axes.
package com.mojang.math;

import org.joml.Quaternionf;

@FunctionalInterface
public interface Axis {
    Axis XN = a -> new Quaternionf().rotationX(-a);
    Axis XP = a -> new Quaternionf().rotationX(a);
    Axis YN = a -> new Quaternionf().rotationY(-a);
    Axis YP = a -> new Quaternionf().rotationY(a);
    Axis ZN = a -> new Quaternionf().rotationZ(-a);
    Axis ZP = a -> new Quaternionf().rotationZ(a);

    Quaternionf rotation(float radians);

    default Quaternionf rotationDegrees(float degrees) { return rotation((float) Math.toRadians(degrees)); }
}
