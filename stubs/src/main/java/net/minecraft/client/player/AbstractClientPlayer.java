// Stand-in (skeleton, to be filled): net.minecraft.client.player.AbstractClientPlayer.
package net.minecraft.client.player;

public class AbstractClientPlayer {
}
