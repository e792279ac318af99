// Stand-in (skeleton, to be filled): net.minecraft.server.MinecraftServer.
package net.minecraft.server;

public class MinecraftServer {
}
