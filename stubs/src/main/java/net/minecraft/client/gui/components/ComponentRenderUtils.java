// Stand-in for Minecraft's ComponentRenderUtils: wraps a component into display lines.
package net.minecraft.client.gui.components;

import java.util.List;
import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.util.FormattedCharSequence;

public final class ComponentRenderUtils {
    private ComponentRenderUtils() {}

    public static List<FormattedCharSequence> wrapComponents(FormattedText text, int maxWidth, Font font) {
        return font.split(text, maxWidth);
    }
}
