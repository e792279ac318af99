// Stand-in for Minecraft's CommandBuildContext: registry access for building commands (the mod only passes it on).
package net.minecraft.commands;

public interface CommandBuildContext {
}
