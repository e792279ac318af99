// Stand-in (skeleton, to be filled): net.minecraft.commands.arguments.EntityArgument.
package net.minecraft.commands.arguments;

public class EntityArgument {
}
