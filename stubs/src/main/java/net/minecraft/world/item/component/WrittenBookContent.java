// Stand-in (skeleton, to be filled): net.minecraft.world.item.component.WrittenBookContent.
package net.minecraft.world.item.component;

public class WrittenBookContent {
}
