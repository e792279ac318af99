// Stand-in (skeleton, to be filled): com.mojang.serialization.codecs.RecordCodecBuilder.
package com.mojang.serialization.codecs;

public class RecordCodecBuilder<T0, T1> {
}
