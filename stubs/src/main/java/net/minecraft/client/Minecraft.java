// Stand-in (skeleton, to be filled): net.minecraft.client.Minecraft.
package net.minecraft.client;

public class Minecraft {
}
