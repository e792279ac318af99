// Stand-in (skeleton, to be filled): com.mojang.brigadier.arguments.FloatArgumentType.
package com.mojang.brigadier.arguments;

public class FloatArgumentType {
}
