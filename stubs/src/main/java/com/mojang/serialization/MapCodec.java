// Stand-in (skeleton, to be filled): com.mojang.serialization.MapCodec.
package com.mojang.serialization;

public class MapCodec<T> {
}
