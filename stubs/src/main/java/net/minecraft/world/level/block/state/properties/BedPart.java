// Stand-in (skeleton, to be filled): net.minecraft.world.level.block.state.properties.BedPart.
package net.minecraft.world.level.block.state.properties;

public class BedPart {
}
