// Stand-in (skeleton, to be filled): net.minecraft.world.InteractionResult.
package net.minecraft.world;

public class InteractionResult {
}
