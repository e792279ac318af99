// Stand-in for Minecraft's ToastComponent: the toasts showing; a new one prints the text it draws.
package net.minecraft.client.gui.components.toasts;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import standin.HostOutput;

public class ToastComponent {
    private final Minecraft minecraft;
    private final List<Showing> visible = new ArrayList<>();

    private static final class Showing {
        final Toast toast;
        long millis;
        Showing(Toast toast) { this.toast = toast; }
    }

    public ToastComponent(Minecraft minecraft) { this.minecraft = minecraft; }

    public void addToast(Toast toast) {
        // Drawn at a few moments of its life, so text that shows only later is printed as well.
        Set<String> text = new LinkedHashSet<>();
        for (long t = 0; t <= 6000; t += 2000) {
            GuiGraphics g = new GuiGraphics(minecraft);
            toast.render(g, this, t);
            text.addAll(g.drawnText());
        }
        HostOutput.line("toast", String.join(" / ", text));
        visible.add(new Showing(toast));
    }

    public void tick() {
        for (Showing s : new ArrayList<>(visible)) {
            s.millis += 50;
            if (s.toast.render(new GuiGraphics(minecraft), this, s.millis) == Toast.Visibility.HIDE) visible.remove(s);
        }
    }

    public List<Toast> toasts() {
        List<Toast> out = new ArrayList<>();
        for (Showing s : visible) out.add(s.toast);
        return out;
    }

    public Minecraft getMinecraft() { return minecraft; }

    public double getNotificationDisplayTimeMultiplier() { return 1.0; }
}
