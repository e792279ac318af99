// Stand-in (skeleton, to be filled): com.mojang.brigadier.arguments.DoubleArgumentType.
package com.mojang.brigadier.arguments;

public class DoubleArgumentType {
}
