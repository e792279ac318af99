// Stand-in (skeleton, to be filled): net.minecraft.world.level.block.state.properties.ChestType.
package net.minecraft.world.level.block.state.properties;

public class ChestType {
}
