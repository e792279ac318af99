// Stand-in (skeleton, to be filled): net.minecraft.client.gui.components.EditBox.
package net.minecraft.client.gui.components;

public class EditBox {
}
