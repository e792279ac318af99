// Stand-in (skeleton, to be filled): net.minecraft.client.player.LocalPlayer.
package net.minecraft.client.player;

public class LocalPlayer {
}
