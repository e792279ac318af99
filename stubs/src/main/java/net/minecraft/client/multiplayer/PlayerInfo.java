// Stand-in (skeleton, to be filled): net.minecraft.client.multiplayer.PlayerInfo.
package net.minecraft.client.multiplayer;

public class PlayerInfo {
}
