// Stand-in (skeleton, to be filled): net.minecraft.server.level.ServerLevel.
package net.minecraft.server.level;

public class ServerLevel {
}
