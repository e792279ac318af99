// Stand-in (skeleton, to be filled): net.minecraft.world.entity.ai.goal.Goal.
package net.minecraft.world.entity.ai.goal;

public class Goal {
    public static class Flag {}
}
