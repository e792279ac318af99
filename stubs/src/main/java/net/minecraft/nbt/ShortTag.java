// Stand-in for Minecraft's ShortTag: an NBT short.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public class ShortTag extends NumericTag {
    private final short data;

    ShortTag(short data) { this.data = data; }

    /**
     * This always makes a new tag; the game hands out cached tags for small values.
     */
    public static ShortTag valueOf(short data) { return new ShortTag(data); }

    @Override public byte getId() { return TAG_SHORT; }
    @Override public Short getAsNumber() { return data; }
    @Override public void write(DataOutput out) throws IOException { out.writeShort(data); }
    @Override public String toString() { return data + "s"; }
}
