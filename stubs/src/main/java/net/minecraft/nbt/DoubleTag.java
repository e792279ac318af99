// Stand-in for Minecraft's DoubleTag: an NBT double.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public class DoubleTag extends NumericTag {
    private final double data;

    DoubleTag(double data) { this.data = data; }

    /**
     * Vanilla reuses a ZERO tag for 0.0; this never does.
     */
    public static DoubleTag valueOf(double data) { return new DoubleTag(data); }

    @Override public byte getId() { return TAG_DOUBLE; }
    @Override public Double getAsNumber() { return data; }
    @Override public void write(DataOutput out) throws IOException { out.writeDouble(data); }
    @Override public String toString() { return data + "d"; }
}
