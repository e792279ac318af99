// Stand-in (skeleton, to be filled): net.minecraft.world.entity.ai.goal.OpenDoorGoal.
package net.minecraft.world.entity.ai.goal;

public class OpenDoorGoal {
}
