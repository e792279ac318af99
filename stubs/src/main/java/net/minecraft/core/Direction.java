// Stand-in (skeleton, to be filled): net.minecraft.core.Direction.
package net.minecraft.core;

public class Direction {
    public static class Axis {}
    public static class AxisDirection {}
    public static class Plane {}
}
