// Stand-in (skeleton, to be filled): com.mojang.brigadier.builder.ArgumentBuilder.
package com.mojang.brigadier.builder;

public class ArgumentBuilder<T0, T1> {
}
