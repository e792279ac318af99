// Stand-in for Minecraft's WrittenBookItem: a signed book; resolves its pages for the reader.
package net.minecraft.world.item;

import javax.annotation.Nullable;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.component.DataComponents;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.component.WrittenBookContent;

public class WrittenBookItem extends Item {
    public WrittenBookItem(Properties properties) { super(properties); }

    /** Resolves the book's pages once; true if the stack's content changed. */
    public static boolean resolveBookComponents(ItemStack stack, CommandSourceStack source, @Nullable Player player) {
        WrittenBookContent content = stack.get(DataComponents.WRITTEN_BOOK_CONTENT);
        if (content == null || content.resolved()) return false;
        WrittenBookContent resolved = content.resolve(source, player);
        stack.set(DataComponents.WRITTEN_BOOK_CONTENT, resolved != null ? resolved : content.markResolved());
        return resolved != null;
    }
}
