// Stand-in (skeleton, to be filled): net.minecraft.server.level.ServerPlayer.
package net.minecraft.server.level;

public class ServerPlayer {
}
