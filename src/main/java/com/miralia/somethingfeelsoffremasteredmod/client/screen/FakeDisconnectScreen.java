/*
 * Shows a page built like the game's "connection lost" screen, with a duplicate-login reason and a
 * single button, while a looping tone plays. The page closes when the button is pressed or after
 * maxTicks ticks. ESC does nothing. When the screen is removed, removed stops the tone and reports
 * once to ShieldReports how long the page was open, keyed by shieldId.
 */
package com.miralia.somethingfeelsoffremasteredmod.client.screen;

import com.miralia.somethingfeelsoffremasteredmod.client.meta.ShieldReports;
import com.miralia.somethingfeelsoffremasteredmod.registry.ModSounds;

import net.minecraft.Util;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.MultiLineTextWidget;
import net.minecraft.client.gui.components.StringWidget;
import net.minecraft.client.gui.layouts.FrameLayout;
import net.minecraft.client.gui.layouts.LinearLayout;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

public class FakeDisconnectScreen extends Screen {

    private static final Component TITLE = Component.translatable("disconnect.lost");
    private static final Component REASON = Component.translatable("multiplayer.disconnect.duplicate_login");
    private static final Component TO_TITLE = Component.translatable("gui.toTitle");
    private static final Component TO_SERVER_LIST = Component.translatable("gui.toMenu");

    private final int shieldId;
    private final int maxTicks;
    /**
     * The clock starts when the screen is built, not in init, so the reported duration includes
     * the time before the first layout.
     */
    private final long openedMillis = Util.getMillis();
    private final LinearLayout layout = LinearLayout.vertical();
    private SoundInstance tone;
    private int ticks;
    private boolean reported;

    public FakeDisconnectScreen(int shieldId, int maxTicks) {
        super(TITLE);
        this.shieldId = shieldId;
        this.maxTicks = maxTicks;
    }

    @Override
    protected void init() {
        // Padding 10 applies to the title and the reason. It is then lowered to 2 before the
        // button is added.
        this.layout.defaultCellSetting().alignHorizontallyCenter().padding(10);
        this.layout.addChild(new StringWidget(this.title, this.font));
        this.layout.addChild(new MultiLineTextWidget(REASON, this.font).setMaxWidth(this.width - 50).setCentered(true));
        this.layout.defaultCellSetting().padding(2);
        // The button label follows the vanilla wording for singleplayer or multiplayer, but either
        // one only calls onClose, which returns to the game.
        Component button = this.minecraft.hasSingleplayerServer() ? TO_TITLE : TO_SERVER_LIST;
        this.layout.addChild(Button.builder(button, b -> this.onClose()).width(200).build());
        this.layout.arrangeElements();
        this.layout.visitWidgets(this::addRenderableWidget);
        this.repositionElements();
        // init runs again on resize, so the tone is only created and played the first time.
        if (this.tone == null) {
            // The tone loops with no delay and no attenuation, and its position is relative to the
            // listener at 0,0,0. It therefore plays at a steady 0.35 volume on the master channel
            // wherever the player stands.
            this.tone = new SimpleSoundInstance(
                    ModSounds.HOLLOW_TONE.get().getLocation(),
                    SoundSource.MASTER,
                    0.35F,
                    1.0F,
                    RandomSource.create(),
                    true,
                    0,
                    SoundInstance.Attenuation.NONE,
                    0.0,
                    0.0,
                    0.0,
                    true);
            this.minecraft.getSoundManager().play(this.tone);
        }
    }

    @Override
    protected void repositionElements() {
        FrameLayout.centerInRectangle(this.layout, this.getRectangle());
    }

    @Override
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Unlike the black finale screens, this one draws the normal menu panorama, blur and
        // background texture so that it looks like the real page.
        this.renderPanorama(graphics, partialTick);
        this.renderBlurredBackground(partialTick);
        this.renderMenuBackgroundTexture(graphics, MENU_BACKGROUND, 0, 0, 0.0F, 0.0F, this.width, this.height);
    }

    @Override
    public void tick() {
        super.tick();
        // Counting continues while the game is paused, which happens in singleplayer because
        // isPauseScreen is true there.
        if (++this.ticks >= this.maxTicks) {
            this.onClose();
        }
    }

    @Override
    public Component getNarrationMessage() {
        return CommonComponents.joinForNarration(this.title, REASON);
    }

    @Override
    public boolean shouldCloseOnEsc() {
        return false;
    }

    @Override
    public boolean isPauseScreen() {
        // The page pauses the game only when an integrated server is running, that is, in
        // singleplayer.
        return this.minecraft != null && this.minecraft.hasSingleplayerServer();
    }

    @Override
    public void onClose() {
        // Closing always clears the screen and never opens a menu, whatever the button says.
        this.minecraft.setScreen(null);
    }

    @Override
    public void removed() {
        super.removed();
        // removed runs on any close, whether by the button, the timeout or another screen
        // replacing this one, so the tone is stopped here in every case.
        if (this.tone != null) {
            this.minecraft.getSoundManager().stop(this.tone);
            this.tone = null;
        }
        // The flag makes sure closed and end are reported exactly once, with closed first and the
        // measured open time.
        if (!this.reported) {
            this.reported = true;
            ShieldReports.closed(this.shieldId, Util.getMillis() - this.openedMillis);
            ShieldReports.end(this.shieldId);
        }
    }
}
