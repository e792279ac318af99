// Stand-in (skeleton, to be filled): com.mojang.serialization.DynamicOps.
package com.mojang.serialization;

public class DynamicOps<T> {
}
