// Stand-in (skeleton, to be filled): net.neoforged.neoforge.gametest.GameTestHolder.
package net.neoforged.neoforge.gametest;

public @interface GameTestHolder {
}
