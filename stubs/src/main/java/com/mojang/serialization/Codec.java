// Stand-in (skeleton, to be filled): com.mojang.serialization.Codec.
package com.mojang.serialization;

public class Codec<T> {
}
