// Stand-in for Minecraft's ChatScreen: the open chat input.
package net.minecraft.client.gui.screens;

import net.minecraft.network.chat.Component;

public class ChatScreen extends Screen {
    protected final String initial;

    public ChatScreen(String initial) {
        super(Component.translatable("chat_screen.title"));
        this.initial = initial;
    }

    @Override
    public boolean isPauseScreen() { return false; }
}
