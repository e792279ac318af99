// Stand-in (skeleton, to be filled): net.minecraft.core.component.DataComponentType.
package net.minecraft.core.component;

public class DataComponentType<T> {
}
