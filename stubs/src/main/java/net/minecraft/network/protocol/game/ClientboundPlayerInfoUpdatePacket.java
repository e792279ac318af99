// Stand-in (skeleton, to be filled): net.minecraft.network.protocol.game.ClientboundPlayerInfoUpdatePacket.
package net.minecraft.network.protocol.game;

public class ClientboundPlayerInfoUpdatePacket {
    public static class Action {}
}
