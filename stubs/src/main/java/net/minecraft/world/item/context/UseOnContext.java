// Stand-in (skeleton, to be filled): net.minecraft.world.item.context.UseOnContext.
package net.minecraft.world.item.context;

public class UseOnContext {
}
