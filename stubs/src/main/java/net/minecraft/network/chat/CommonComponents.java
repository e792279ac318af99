// Stand-in for Minecraft's CommonComponents: shared stock components.
package net.minecraft.network.chat;

public class CommonComponents {
    public static final Component EMPTY = Component.empty();
    public static final Component ELLIPSIS = Component.literal("...");
    public static final Component GUI_DONE = Component.translatable("gui.done");
    public static final Component SPACE = Component.literal(" ");

    public static MutableComponent joinForNarration(Component... parts) {
        MutableComponent out = Component.empty();
        for (int i = 0; i < parts.length; i++) {
            if (i > 0) out.append(SPACE);
            out.append(parts[i]);
        }
        return out;
    }
}
