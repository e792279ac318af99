// Stand-in for Minecraft's LongTag: an NBT long.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public class LongTag extends NumericTag {
    private final long data;

    LongTag(long data) { this.data = data; }

    /**
     * This always makes a new tag; the game hands out cached tags for small values.
     */
    public static LongTag valueOf(long data) { return new LongTag(data); }

    @Override public byte getId() { return TAG_LONG; }
    @Override public Long getAsNumber() { return data; }
    @Override public void write(DataOutput out) throws IOException { out.writeLong(data); }
    @Override public String toString() { return data + "L"; }
}
