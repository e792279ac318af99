// Stand-in for NeoForge's ScreenEvent: a screen is opening, being set up, or being drawn.
package net.neoforged.neoforge.client.event;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

public abstract class ScreenEvent extends Event {
    private final Screen screen;

    protected ScreenEvent(Screen screen) { this.screen = screen; }

    public Screen getScreen() { return screen; }

    public abstract static class Init extends ScreenEvent {
        protected Init(Screen screen) { super(screen); }

        public static class Pre extends Init implements ICancellableEvent {
            public Pre(Screen screen) { super(screen); }
        }

        public static class Post extends Init {
            public Post(Screen screen) { super(screen); }
        }
    }

    /** A screen is about to replace the current one (getScreen: the current screen, may be null); cancel to keep it. */
    public static class Opening extends ScreenEvent implements ICancellableEvent {
        private final Screen newScreen;

        public Opening(Screen currentScreen, Screen newScreen) {
            super(currentScreen);
            this.newScreen = newScreen;
        }

        public Screen getNewScreen() { return newScreen; }
    }

    public abstract static class Render extends ScreenEvent {
        private final GuiGraphics guiGraphics;

        /**
         * The mouse position and partial tick are dropped in this stub, unlike NeoForge, whose
         * Render events return them to listeners.
         */
        protected Render(Screen screen, GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
            super(screen);
            this.guiGraphics = guiGraphics;
        }

        public GuiGraphics getGuiGraphics() { return guiGraphics; }

        public static class Pre extends Render implements ICancellableEvent {
            public Pre(Screen screen, GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) { super(screen, guiGraphics, mouseX, mouseY, partialTick); }
        }

        public static class Post extends Render {
            public Post(Screen screen, GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) { super(screen, guiGraphics, mouseX, mouseY, partialTick); }
        }
    }
}
