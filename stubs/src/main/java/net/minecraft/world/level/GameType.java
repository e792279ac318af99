// Stand-in (skeleton, to be filled): net.minecraft.world.level.GameType.
package net.minecraft.world.level;

public class GameType {
}
