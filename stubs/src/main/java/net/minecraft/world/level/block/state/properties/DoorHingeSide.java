// Stand-in (skeleton, to be filled): net.minecraft.world.level.block.state.properties.DoorHingeSide.
package net.minecraft.world.level.block.state.properties;

public class DoorHingeSide {
}
