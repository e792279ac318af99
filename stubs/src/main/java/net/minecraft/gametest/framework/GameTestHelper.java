// Stand-in (skeleton, to be filled): net.minecraft.gametest.framework.GameTestHelper.
package net.minecraft.gametest.framework;

public class GameTestHelper {
}
