// Stand-in (skeleton, to be filled): net.minecraft.client.player.Input.
package net.minecraft.client.player;

public class Input {
}
