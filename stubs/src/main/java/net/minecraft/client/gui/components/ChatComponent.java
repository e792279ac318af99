// Stand-in for Minecraft's ChatComponent: the chat history (newest first); each added line is printed.
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.GuiMessage;
import net.minecraft.client.GuiMessageTag;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import standin.HostOutput;

public class ChatComponent {
    private final Minecraft minecraft;
    private final List<GuiMessage> allMessages = new ArrayList<>();
    private final List<GuiMessage.Line> trimmedMessages = new ArrayList<>();

    public ChatComponent(Minecraft minecraft) { this.minecraft = minecraft; }

    public void addMessage(Component message) { addMessage(message, null, null); }

    public void addMessage(Component message, Object signature, GuiMessageTag tag) {
        int now = minecraft.gui.getGuiTicks();
        allMessages.add(0, new GuiMessage(now, message, signature, tag));
        var lines = minecraft.font.split(message, getWidth());
        for (int i = 0; i < lines.size(); i++)
            trimmedMessages.add(0, new GuiMessage.Line(now, lines.get(i), tag, i == lines.size() - 1));
        while (allMessages.size() > 100) allMessages.remove(allMessages.size() - 1);
        while (trimmedMessages.size() > 100) trimmedMessages.remove(trimmedMessages.size() - 1);
        HostOutput.line("chat", message.getString());
    }

    public List<GuiMessage> messages() { return allMessages; }

    /**
     * These are fixed here, while Minecraft derives width, height, scale and line spacing from the
     * chat options; the values match its defaults (320 wide, 180 high when focused).
     */
    public int getWidth() { return 320; }
    public int getHeight() { return 180; }
    public double getScale() { return 1.0; }
    public int getLinesPerPage() { return getHeight() / 9; }
}
