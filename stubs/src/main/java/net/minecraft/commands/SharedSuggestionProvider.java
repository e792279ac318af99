// Stand-in (skeleton, to be filled): net.minecraft.commands.SharedSuggestionProvider.
package net.minecraft.commands;

public class SharedSuggestionProvider {
}
