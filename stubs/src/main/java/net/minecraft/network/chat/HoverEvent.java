// Stand-in (skeleton, to be filled): net.minecraft.network.chat.HoverEvent.
package net.minecraft.network.chat;

public class HoverEvent {
    public static class Action {}
    public static class EntityTooltipInfo {}
}
