// Stand-in for Minecraft's Gui: the HUD (chat, action bar, titles, layers); what it shows is printed.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import net.minecraft.SharedConstants;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.neoforged.neoforge.client.event.CustomizeGuiOverlayEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.GuiMessage;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.ChatComponent;
import net.minecraft.network.chat.Component;
import standin.HostOutput;

/**
 * Keeps the HUD's chat, action bar and title state, counts their display time down once per tick,
 * and renders them as plain text before the registered layers; unlike Minecraft's Gui, each action
 * bar, title and subtitle is also printed through HostOutput as soon as it is set.
 */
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
            // Keeps at most ten lines younger than 200 ticks, and inserting at index 0 reverses
            // their order; unlike Minecraft's chat, every line is drawn at the same y rather than
            // stacked.
            for (GuiMessage m : chat.messages()) if (tickCount - m.addedTime() < 200 && recent.size() < 10) recent.add(0, m);
            for (GuiMessage m : recent) graphics.drawString(mc.font, m.content(), 2, graphics.guiHeight() - 48, -1);
        }
        if (mc.getDebugOverlay().showDebugScreen() && mc.player != null) renderDebugScreen(mc, graphics);
        layers.render(graphics, delta);
    }

    /** The F3 screen: its lines go through CustomizeGuiOverlayEvent.DebugText before they are drawn. */
    private void renderDebugScreen(Minecraft mc, GuiGraphics graphics) {
        List<String> left = new ArrayList<>();
        List<String> right = new ArrayList<>();
        int loaded = 0, near = 0;
        for (Entity e : mc.level.getAllEntities()) {
            loaded++;
            if (e.distanceToSqr(mc.player) < 64 * 64) near++;
        }
        // Only a handful of Minecraft's F3 lines are built, with the difficulty and SD values as
        // fixed text.
        left.add("Minecraft " + SharedConstants.getCurrentVersion().getName() + " (" + SharedConstants.getCurrentVersion().getName() + "/neoforge)");
        left.add("E: " + near + "/" + loaded + ", SD: 12");
        left.add(mc.level.dimension().location().toString());
        left.add(String.format(Locale.ROOT, "XYZ: %.3f / %.5f / %.3f", mc.player.getX(), mc.player.getY(), mc.player.getZ()));
        BlockPos pos = mc.player.blockPosition();
        left.add("Block: " + pos.getX() + " " + pos.getY() + " " + pos.getZ());
        left.add("Facing: " + mc.player.getDirection().getSerializedName() + String.format(Locale.ROOT, " (%.1f / %.1f)",
                Mth.wrapDegrees(mc.player.getYRot()), Mth.wrapDegrees(mc.player.getXRot())));
        left.add("Local Difficulty: ?? // 0.00 (Day " + mc.level.getDayTime() / 24000L + ")");
        right.add("Java: " + System.getProperty("java.version"));
        NeoForge.EVENT_BUS.post(new CustomizeGuiOverlayEvent.DebugText(left, right));
        for (int i = 0; i < left.size(); i++) if (left.get(i) != null) graphics.drawString(mc.font, left.get(i), 2, 2 + 9 * i, 0xE0E0E0, false);
        for (int i = 0; i < right.size(); i++) if (right.get(i) != null) graphics.drawString(mc.font, right.get(i), graphics.guiWidth() - 2 - mc.font.width(right.get(i)), 2 + 9 * i, 0xE0E0E0, false);
    }
}
