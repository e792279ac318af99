// Stand-in (skeleton, to be filled): net.minecraft.client.renderer.item.ItemProperties.
package net.minecraft.client.renderer.item;

public class ItemProperties {
}
