// Stand-in (skeleton, to be filled): net.minecraft.network.chat.ClickEvent.
package net.minecraft.network.chat;

public class ClickEvent {
    public static class Action {}
}
