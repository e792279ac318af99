// Stand-in for Minecraft's Gui: the HUD (chat, action bar, titles, layers); what it shows is printed.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.GuiMessage;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.ChatComponent;
import net.minecraft.network.chat.Component;
import standin.HostOutput;

public class Gui {
    /** The HUD layers in drawing order; the host adds the ones registered through RegisterGuiLayersEvent (with their names). */
    public final LayeredDraw layers = new LayeredDraw();
    private final ChatComponent chat;
    private int tickCount;
    private Component overlayMessage;
    private int overlayTime;
    private Component title;
    private Component subtitle;
    private int titleTime;

    public Gui(Minecraft minecraft) { this.chat = new ChatComponent(minecraft); }

    public ChatComponent getChat() { return chat; }

    public int getGuiTicks() { return tickCount; }

    public void setOverlayMessage(Component message, boolean animate) {
        overlayMessage = message;
        overlayTime = 60;
        HostOutput.line("actionbar", message.getString());
    }

    public void setTitle(Component text) {
        title = text;
        titleTime = 70;
        HostOutput.line("title", text.getString());
    }

    public void setSubtitle(Component text) {
        subtitle = text;
        HostOutput.line("subtitle", text.getString());
    }

    public void clear() {
        title = null;
        subtitle = null;
        titleTime = 0;
    }

    public Component overlayMessage() { return overlayTime > 0 ? overlayMessage : null; }
    public Component title() { return titleTime > 0 ? title : null; }
    public Component subtitle() { return titleTime > 0 ? subtitle : null; }

    public void tick() {
        tickCount++;
        if (overlayTime > 0) overlayTime--;
        if (titleTime > 0) titleTime--;
    }

    /** The vanilla HUD text (title, action bar, recent chat lines), then the registered layers. */
    public void render(GuiGraphics graphics, DeltaTracker delta) {
        Minecraft mc = Minecraft.getInstance();
        if (!mc.options.hideGui) {
            if (title() != null) graphics.drawCenteredString(mc.font, title, graphics.guiWidth() / 2, 40, -1);
            if (subtitle() != null) graphics.drawCenteredString(mc.font, subtitle, graphics.guiWidth() / 2, 60, -1);
            if (overlayMessage() != null) graphics.drawCenteredString(mc.font, overlayMessage, graphics.guiWidth() / 2, graphics.guiHeight() - 68, -1);
            List<GuiMessage> recent = new ArrayList<>();
            for (GuiMessage m : chat.messages()) if (tickCount - m.addedTime() < 200 && recent.size() < 10) recent.add(0, m);
            for (GuiMessage m : recent) graphics.drawString(mc.font, m.content(), 2, graphics.guiHeight() - 48, -1);
        }
        layers.render(graphics, delta);
    }
}
