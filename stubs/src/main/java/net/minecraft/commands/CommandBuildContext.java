// Stand-in (skeleton, to be filled): net.minecraft.commands.CommandBuildContext.
package net.minecraft.commands;

public class CommandBuildContext {
}
