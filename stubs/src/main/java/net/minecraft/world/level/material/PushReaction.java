// Stand-in (skeleton, to be filled): net.minecraft.world.level.material.PushReaction.
package net.minecraft.world.level.material;

public class PushReaction {
}
