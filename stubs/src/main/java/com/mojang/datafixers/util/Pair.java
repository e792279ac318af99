// Stand-in (skeleton, to be filled): com.mojang.datafixers.util.Pair.
package com.mojang.datafixers.util;

public class Pair<T0, T1> {
}
