// Stand-in (skeleton, to be filled): com.mojang.serialization.DataResult.
package com.mojang.serialization;

public class DataResult<T> {
}
