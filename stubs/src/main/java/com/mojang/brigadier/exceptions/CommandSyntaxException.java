// Stand-in (skeleton, to be filled): com.mojang.brigadier.exceptions.CommandSyntaxException.
package com.mojang.brigadier.exceptions;

public class CommandSyntaxException {
}
