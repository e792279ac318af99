// Stand-in (skeleton, to be filled): net.minecraft.commands.CommandSourceStack.
package net.minecraft.commands;

public class CommandSourceStack {
}
