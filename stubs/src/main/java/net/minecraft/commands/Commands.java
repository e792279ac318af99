// Stand-in (skeleton, to be filled): net.minecraft.commands.Commands.
package net.minecraft.commands;

public class Commands {
}
