// Stand-in (skeleton, to be filled): net.minecraft.client.gui.components.ComponentRenderUtils.
package net.minecraft.client.gui.components;

public class ComponentRenderUtils {
}
