// Stand-in for Minecraft's Screen: a full-window page with widgets; drawing only records the text shown.
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.common.NeoForge;

public class Screen implements Renderable {
    public static final ResourceLocation MENU_BACKGROUND = ResourceLocation.withDefaultNamespace("textures/gui/menu_background.png");
    protected final Component title;
    public int width;
    public int height;
    protected Minecraft minecraft;
    protected Font font;
    private final List<Renderable> renderables = new ArrayList<>();
    private AbstractWidget focused;

    protected Screen(Component title) { this.title = title; }

    public Component getTitle() { return title; }

    public Component getNarrationMessage() { return title; }

    /** Opens the screen at a size: clears and rebuilds its widgets. */
    public final void init(Minecraft minecraft, int width, int height) {
        this.minecraft = minecraft;
        this.font = minecraft.font;
        this.width = width;
        this.height = height;
        renderables.clear();
        NeoForge.EVENT_BUS.post(new ScreenEvent.Init.Pre(this));
        init();
        NeoForge.EVENT_BUS.post(new ScreenEvent.Init.Post(this));
    }

    protected void init() {}

    protected void repositionElements() {}

    public ScreenRectangle getRectangle() { return new ScreenRectangle(0, 0, width, height); }

    protected <T extends Renderable> T addRenderableWidget(T widget) {
        renderables.add(widget);
        return widget;
    }

    /**
     * This is the same as addRenderableWidget here, so the element also shows in widgets(),
     * whereas Minecraft keeps render-only elements out of the children that take input.
     */
    protected <T extends Renderable> T addRenderableOnly(T widget) { return addRenderableWidget(widget); }

    protected void clearWidgets() { renderables.clear(); }

    protected void setInitialFocus(AbstractWidget widget) { focused = widget; }

    public AbstractWidget getFocused() { return focused; }

    /** The widgets, so the host can press a button or type into a field. */
    public List<AbstractWidget> widgets() {
        List<AbstractWidget> out = new ArrayList<>();
        for (Renderable r : renderables) if (r instanceof AbstractWidget w) out.add(w);
        return out;
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        renderBackground(graphics, mouseX, mouseY, partialTick);
        for (Renderable r : new ArrayList<>(renderables)) r.render(graphics, mouseX, mouseY, partialTick);
    }

    /**
     * Every background method is empty in this stub, while Minecraft draws the panorama or blurred
     * level and the menu background texture.
     */
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {}
    protected void renderBlurredBackground(float partialTick) {}
    protected void renderPanorama(GuiGraphics graphics, float partialTick) {}
    protected void renderMenuBackgroundTexture(GuiGraphics graphics, ResourceLocation texture, int x, int y, float u, float v, int w, int h) {}
    public void renderTransparentBackground(GuiGraphics graphics) {}

    public void tick() {}

    /**
     * Only Esc (key code 256) is handled here, while Minecraft also moves focus with Tab and the
     * arrow keys and passes keys to the focused widget.
     */
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (keyCode == 256 && shouldCloseOnEsc()) {
            onClose();
            return true;
        }
        return false;
    }

    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) { return false; }

    public boolean shouldCloseOnEsc() { return true; }

    public boolean isPauseScreen() { return true; }

    protected boolean shouldNarrateNavigation() { return true; }

    public void onClose() { minecraft.setScreen(null); }

    public void removed() {}
}
