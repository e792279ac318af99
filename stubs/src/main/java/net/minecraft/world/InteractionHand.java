// Stand-in (skeleton, to be filled): net.minecraft.world.InteractionHand.
package net.minecraft.world;

public class InteractionHand {
}
