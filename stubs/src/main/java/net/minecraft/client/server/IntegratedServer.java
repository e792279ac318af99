// Stand-in (skeleton, to be filled): net.minecraft.client.server.IntegratedServer.
package net.minecraft.client.server;

public class IntegratedServer {
}
