// Stand-in (skeleton, to be filled): net.minecraft.client.multiplayer.ClientLevel.
package net.minecraft.client.multiplayer;

public class ClientLevel {
}
