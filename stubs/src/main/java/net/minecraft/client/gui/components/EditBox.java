// Stand-in for Minecraft's EditBox: a one-line text field (the host types into it with setValue).
package net.minecraft.client.gui.components;

import java.util.function.Consumer;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public class EditBox extends AbstractWidget {
    private String value = "";
    private int maxLength = 32;
    private boolean editable = true;
    private Consumer<String> responder;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
    }

    public String getValue() { return value; }

    public void setValue(String text) {
        value = text.length() > maxLength ? text.substring(0, maxLength) : text;
        if (responder != null) responder.accept(value);
    }

    /** Typing: changes the value only while editable. */
    public void type(String text) { if (editable) setValue(text); }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
        if (value.length() > maxLength) setValue(value.substring(0, maxLength));
    }

    public void setResponder(Consumer<String> responder) { this.responder = responder; }
    public void setEditable(boolean editable) { this.editable = editable; }

    @Override
    protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // This draws the label and the value as bracketed text, whereas Minecraft draws a bordered
        // box holding the value and a cursor, without the label.
        graphics.drawString(net.minecraft.client.Minecraft.getInstance().font, "[" + getMessage().getString() + ": " + value + "]", getX(), getY(), -1);
    }
}
