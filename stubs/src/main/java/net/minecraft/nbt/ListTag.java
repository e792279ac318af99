// Stand-in for Minecraft's ListTag: an NBT list whose elements share one type.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

public class ListTag extends AbstractList<Tag> implements Tag {
    private final List<Tag> list;
    private byte type;

    public ListTag() { this(new ArrayList<>(), TAG_END); }

    ListTag(List<Tag> list, byte type) { this.list = list; this.type = type; }

    private boolean accepts(Tag t) {
        if (t.getId() == TAG_END) return false;
        if (type == TAG_END) { type = t.getId(); return true; }
        return type == t.getId();
    }

    @Override public Tag get(int i) { return list.get(i); }
    @Override public int size() { return list.size(); }
    @Override public Tag set(int i, Tag t) {
        if (!accepts(t)) throw new UnsupportedOperationException("Trying to add tag of type " + t.getId() + " to list of " + type);
        return list.set(i, t);
    }
    @Override public void add(int i, Tag t) {
        if (!accepts(t)) throw new UnsupportedOperationException("Trying to add tag of type " + t.getId() + " to list of " + type);
        list.add(i, t);
    }
    @Override public Tag remove(int i) {
        Tag t = list.remove(i);
        if (list.isEmpty()) type = TAG_END;
        return t;
    }

    public int getElementType() { return type; }
    public CompoundTag getCompound(int i) { return i >= 0 && i < size() && get(i) instanceof CompoundTag c ? c : new CompoundTag(); }
    public ListTag getList(int i) { return i >= 0 && i < size() && get(i) instanceof ListTag l ? l : new ListTag(); }
    public int getInt(int i) { return i >= 0 && i < size() && get(i) instanceof IntTag t ? t.getAsInt() : 0; }
    public long getLong(int i) { return i >= 0 && i < size() && get(i) instanceof LongTag t ? t.getAsLong() : 0L; }
    public double getDouble(int i) { return i >= 0 && i < size() && get(i) instanceof DoubleTag t ? t.getAsDouble() : 0.0; }
    public float getFloat(int i) { return i >= 0 && i < size() && get(i) instanceof FloatTag t ? t.getAsFloat() : 0.0F; }
    public String getString(int i) {
        if (i < 0 || i >= size()) return "";
        Tag t = get(i);
        return t.getId() == TAG_STRING ? t.getAsString() : t.toString();
    }

    @Override public byte getId() { return TAG_LIST; }
    @Override public ListTag copy() {
        List<Tag> c = new ArrayList<>();
        for (Tag t : list) c.add(t.copy());
        return new ListTag(c, type);
    }
    @Override public void write(DataOutput out) throws IOException {
        out.writeByte(list.isEmpty() ? TAG_END : type);
        out.writeInt(list.size());
        for (Tag t : list) t.write(out);
    }
    @Override public boolean equals(Object o) { return o instanceof ListTag l && l.list.equals(list); }
    @Override public int hashCode() { return list.hashCode(); }
    @Override public String toString() {
        StringBuilder sb = new StringBuilder("[");
        for (Tag t : list) sb.append(sb.length() > 1 ? "," : "").append(t);
        return sb.append(']').toString();
    }
}
