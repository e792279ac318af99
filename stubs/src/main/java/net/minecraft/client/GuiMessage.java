// Stand-in (skeleton, to be filled): net.minecraft.client.GuiMessage.
package net.minecraft.client;

public class GuiMessage {
    public static class Line {}
}
