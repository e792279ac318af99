// Stand-in (skeleton, to be filled): net.minecraft.world.item.component.BundleContents.
package net.minecraft.world.item.component;

public class BundleContents {
}
