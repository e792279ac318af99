// Stand-in for Minecraft's KeyboardHandler: the clipboard (printed when written).
package net.minecraft.client;

import standin.HostOutput;

public class KeyboardHandler {
    private String clipboard = "";

    public void setClipboard(String text) {
        clipboard = text;
        HostOutput.line("clipboard", text);
    }

    public String getClipboard() { return clipboard; }
}
