// Stand-in for Minecraft's SystemToast: a plain title + message toast.
package net.minecraft.client.gui.components.toasts;

import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public class SystemToast implements Toast {
    private final SystemToastId id;
    private final Component title;
    private final List<FormattedCharSequence> messageLines;
    private final int width;

    public SystemToast(SystemToastId id, Component title, Component message) {
        // This stub wraps the message at 200 and keeps the width at 160, whereas Minecraft keeps
        // the message as one unwrapped line and widens the toast to fit the title and message.
        this(id, title, Minecraft.getInstance().font.split(message, 200), 160);
    }

    private SystemToast(SystemToastId id, Component title, List<FormattedCharSequence> lines, int width) {
        this.id = id;
        this.title = title;
        this.messageLines = lines;
        this.width = width;
    }

    public static SystemToast multiline(Minecraft mc, SystemToastId id, Component title, Component message) {
        return new SystemToast(id, title, mc.font.split(message, 200), 230);
    }

    public static void onWorldDeleteFailure(Minecraft mc, String levelId) {
        mc.getToasts().addToast(new SystemToast(SystemToastId.WORLD_ACCESS_FAILURE,
                Component.translatable("selectWorld.delete_failure"), Component.literal(levelId)));
    }

    @Override
    public int width() { return width; }

    @Override
    public Visibility render(GuiGraphics g, ToastComponent toasts, long time) {
        var font = toasts.getMinecraft().font;
        g.drawString(font, title, 18, 7, -256, false);
        for (int i = 0; i < messageLines.size(); i++) g.drawString(font, messageLines.get(i), 18, 18 + i * 12, -1, false);
        return time < id.displayTime * toasts.getNotificationDisplayTimeMultiplier() ? Visibility.SHOW : Visibility.HIDE;
    }

    public static class SystemToastId {
        public static final SystemToastId WORLD_ACCESS_FAILURE = new SystemToastId();
        final long displayTime;

        public SystemToastId(long displayTime) { this.displayTime = displayTime; }

        public SystemToastId() { this(5000L); }
    }
}
