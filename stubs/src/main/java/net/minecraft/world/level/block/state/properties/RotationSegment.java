// Stand-in for Minecraft's RotationSegment: yaw to one of 16 sign rotation segments.
package net.minecraft.world.level.block.state.properties;

public class RotationSegment {
    public static int convertToSegment(float yaw) {
        return Math.floorMod(Math.round(yaw * 16.0F / 360.0F), 16);
    }
}
