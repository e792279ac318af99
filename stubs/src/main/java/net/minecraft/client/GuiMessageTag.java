// Stand-in (skeleton, to be filled): net.minecraft.client.GuiMessageTag.
package net.minecraft.client;

public class GuiMessageTag {
}
