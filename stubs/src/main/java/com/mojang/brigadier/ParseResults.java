// Stand-in (skeleton, to be filled): com.mojang.brigadier.ParseResults.
package com.mojang.brigadier;

public class ParseResults<T> {
}
