// Stand-in for Minecraft's GuiGraphics: draws nothing, records the text drawn (and fills over the whole screen) so the host can print it.
package net.minecraft.client.gui;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;

/**
 * Draws nothing, unlike Minecraft's GuiGraphics: each non-blank string is recorded with its §
 * codes removed, and drawString returns that text's width at 6 px a character instead of the x
 * where the text ends.
 */
public class GuiGraphics {
    private final Minecraft minecraft;
    private final PoseStack pose = new PoseStack();
    private final List<String> drawn = new ArrayList<>();

    public GuiGraphics(Minecraft minecraft) { this.minecraft = minecraft; }

    /** The text drawn so far, in order. */
    public List<String> drawnText() { return drawn; }

    private int text(String s) {
        s = s.replaceAll("\u00a7.", "");
        if (!s.isBlank()) drawn.add(s);
        return s.length() * 6;
    }

    public PoseStack pose() { return pose; }
    public int guiWidth() { return minecraft.getWindow().getGuiScaledWidth(); }
    public int guiHeight() { return minecraft.getWindow().getGuiScaledHeight(); }

    public int drawString(Font font, String s, int x, int y, int color) { return text(s); }
    public int drawString(Font font, String s, int x, int y, int color, boolean shadow) { return text(s); }
    public int drawString(Font font, Component c, int x, int y, int color) { return text(c.getString()); }
    public int drawString(Font font, Component c, int x, int y, int color, boolean shadow) { return text(c.getString()); }
    public int drawString(Font font, FormattedCharSequence s, int x, int y, int color) { return text(Font.plain(s)); }
    public int drawString(Font font, FormattedCharSequence s, int x, int y, int color, boolean shadow) { return text(Font.plain(s)); }
    public void drawCenteredString(Font font, String s, int x, int y, int color) { text(s); }
    public void drawCenteredString(Font font, Component c, int x, int y, int color) { text(c.getString()); }
    public void drawCenteredString(Font font, FormattedCharSequence s, int x, int y, int color) { text(Font.plain(s)); }
    public void drawWordWrap(Font font, FormattedText t, int x, int y, int width, int color) { text(t.getString()); }

    /** A fill over the whole screen is recorded with its colour (alpha first), as what the player sees of it. */
    public void fill(int x1, int y1, int x2, int y2, int color) {
        // Only fills covering the whole screen leave a record; blits, scissors and item rendering
        // below do nothing at all.
        if (x1 <= 0 && y1 <= 0 && x2 >= guiWidth() && y2 >= guiHeight()) drawn.add(String.format("(the whole screen filled #%08X)", color));
    }
    public void blit(ResourceLocation tex, int x, int y, int u, int v, int w, int h) {}
    public void blit(ResourceLocation tex, int x, int y, int w, int h, float u, float v, int uw, int vh, int tw, int th) {}
    public void blitSprite(ResourceLocation sprite, int x, int y, int w, int h) {}
    public void enableScissor(int x1, int y1, int x2, int y2) {}
    public void disableScissor() {}
    public void renderFakeItem(ItemStack stack, int x, int y) {}
}
