// Stand-in for Minecraft's SculkSensorPhase: a sculk sensor's phase.
package net.minecraft.world.level.block.state.properties;

public enum SculkSensorPhase {
    INACTIVE, ACTIVE, COOLDOWN
}
