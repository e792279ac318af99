// Stand-in (skeleton, to be filled): net.minecraft.gametest.framework.GameTestAssertException.
package net.minecraft.gametest.framework;

public class GameTestAssertException {
}
