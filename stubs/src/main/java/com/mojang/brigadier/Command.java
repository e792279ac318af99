// Stand-in (skeleton, to be filled): com.mojang.brigadier.Command.
package com.mojang.brigadier;

public class Command<T> {
}
