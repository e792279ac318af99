// Stand-in (skeleton, to be filled): com.mojang.brigadier.context.CommandContext.
package com.mojang.brigadier.context;

public class CommandContext<T> {
}
