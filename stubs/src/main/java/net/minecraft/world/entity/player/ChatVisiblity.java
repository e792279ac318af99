// Stand-in (skeleton, to be filled): net.minecraft.world.entity.player.ChatVisiblity.
package net.minecraft.world.entity.player;

public class ChatVisiblity {
}
