// Stand-in for Minecraft's ByteTag: an NBT byte.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public class ByteTag extends NumericTag {
    private final byte data;

    public static final ByteTag ZERO = new ByteTag((byte) 0), ONE = new ByteTag((byte) 1);

    public static ByteTag valueOf(boolean v) { return v ? ONE : ZERO; }

    ByteTag(byte data) { this.data = data; }

    /**
     * Only 0 and 1 are shared instances here, while vanilla caches every byte value.
     */
    public static ByteTag valueOf(byte data) { return data == 0 ? ZERO : data == 1 ? ONE : new ByteTag(data); }

    @Override public byte getId() { return TAG_BYTE; }
    @Override public Byte getAsNumber() { return data; }
    @Override public void write(DataOutput out) throws IOException { out.writeByte(data); }
    @Override public String toString() { return data + "b"; }
}
