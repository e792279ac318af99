// Stand-in (skeleton, to be filled): net.neoforged.neoforge.common.util.FakePlayer.
package net.neoforged.neoforge.common.util;

public class FakePlayer {
}
