// Stand-in (skeleton, to be filled): net.minecraft.core.component.DataComponents.
package net.minecraft.core.component;

public class DataComponents {
}
