// Stand-in (skeleton, to be filled): net.minecraft.client.gui.components.Button.
package net.minecraft.client.gui.components;

public class Button {
}
