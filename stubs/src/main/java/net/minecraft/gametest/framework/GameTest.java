// Stand-in (skeleton, to be filled): net.minecraft.gametest.framework.GameTest.
package net.minecraft.gametest.framework;

public @interface GameTest {
}
