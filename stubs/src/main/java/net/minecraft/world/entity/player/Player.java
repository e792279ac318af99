// Stand-in (skeleton, to be filled): net.minecraft.world.entity.player.Player.
package net.minecraft.world.entity.player;

public class Player {
    public static class BedSleepingProblem {}
}
