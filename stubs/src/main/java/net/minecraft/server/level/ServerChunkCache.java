// Stand-in (skeleton, to be filled): net.minecraft.server.level.ServerChunkCache.
package net.minecraft.server.level;

public class ServerChunkCache {
}
