// Stand-in (skeleton, to be filled): net.minecraft.client.multiplayer.ServerData.
package net.minecraft.client.multiplayer;

public class ServerData {
}
