// Stand-in for Minecraft's Toast: a popup drawn at the top right for a few seconds.
package net.minecraft.client.gui.components.toasts;

import net.minecraft.client.gui.GuiGraphics;

public interface Toast {
    enum Visibility { SHOW, HIDE }

    Visibility render(GuiGraphics graphics, ToastComponent toasts, long timeSinceLastVisible);

    default int width() { return 160; }

    default int height() { return 32; }
}
