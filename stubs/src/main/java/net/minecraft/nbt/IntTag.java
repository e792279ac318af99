// Stand-in for Minecraft's IntTag: an NBT int.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public class IntTag extends NumericTag {
    private final int data;

    IntTag(int data) { this.data = data; }

    /**
     * Vanilla caches -128 to 1024; this always allocates.
     */
    public static IntTag valueOf(int data) { return new IntTag(data); }

    @Override public byte getId() { return TAG_INT; }
    @Override public Integer getAsNumber() { return data; }
    @Override public void write(DataOutput out) throws IOException { out.writeInt(data); }
    @Override public String toString() { return data + ""; }
}
