// Stand-in for Minecraft's NbtIo: the binary NBT format (plain and gzip-compressed).
package net.minecraft.nbt;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class NbtIo {
    public static CompoundTag readCompressed(Path file, NbtAccounter accounter) throws IOException {
        try (InputStream in = Files.newInputStream(file)) {
            return readCompressed(in, accounter);
        }
    }

    public static CompoundTag readCompressed(InputStream in, NbtAccounter accounter) throws IOException {
        return read(new DataInputStream(new BufferedInputStream(new GZIPInputStream(in))), accounter);
    }

    public static void writeCompressed(CompoundTag tag, Path file) throws IOException {
        try (OutputStream out = Files.newOutputStream(file)) {
            writeCompressed(tag, out);
        }
    }

    public static void writeCompressed(CompoundTag tag, OutputStream out) throws IOException {
        DataOutputStream data = new DataOutputStream(new BufferedOutputStream(new GZIPOutputStream(out)));
        write(tag, data);
        data.close();
    }

    public static void write(CompoundTag tag, DataOutput out) throws IOException { writeUnnamedTag(tag, out); }

    public static CompoundTag read(DataInput in, NbtAccounter accounter) throws IOException {
        if (readUnnamedTag(in, accounter) instanceof CompoundTag c) return c;
        throw new IOException("Root tag must be a named compound tag");
    }

    public static void writeUnnamedTag(Tag tag, DataOutput out) throws IOException {
        out.writeByte(tag.getId());
        if (tag.getId() != Tag.TAG_END) {
            out.writeUTF("");
            tag.write(out);
        }
    }

    public static Tag readUnnamedTag(DataInput in, NbtAccounter accounter) throws IOException {
        byte type = in.readByte();
        if (type == Tag.TAG_END) return EndTag.INSTANCE;
        in.readUTF();
        // A read failure reaches the caller here as the IOException itself; the game wraps an
        // IOException from the payload in a ReportedException that carries a crash report.
        return readPayload(type, in, accounter, 0);
    }

    static Tag readPayload(byte type, DataInput in, NbtAccounter acc, int depth) throws IOException {
        acc.checkDepth(depth);
        switch (type) {
            case Tag.TAG_END: return EndTag.INSTANCE;
            case Tag.TAG_BYTE: acc.accountBytes(9); return ByteTag.valueOf(in.readByte());
            case Tag.TAG_SHORT: acc.accountBytes(10); return ShortTag.valueOf(in.readShort());
            case Tag.TAG_INT: acc.accountBytes(12); return IntTag.valueOf(in.readInt());
            case Tag.TAG_LONG: acc.accountBytes(16); return LongTag.valueOf(in.readLong());
            case Tag.TAG_FLOAT: acc.accountBytes(12); return FloatTag.valueOf(in.readFloat());
            case Tag.TAG_DOUBLE: acc.accountBytes(16); return DoubleTag.valueOf(in.readDouble());
            case Tag.TAG_STRING: {
                String s = in.readUTF();
                acc.accountBytes(36 + 2L * s.length());
                return StringTag.valueOf(s);
            }
            case Tag.TAG_BYTE_ARRAY: {
                int n = in.readInt();
                acc.accountBytes(24 + n);
                byte[] a = new byte[n];
                in.readFully(a);
                return new ByteArrayTag(a);
            }
            case Tag.TAG_INT_ARRAY: {
                int n = in.readInt();
                acc.accountBytes(24 + 4L * n);
                int[] a = new int[n];
                for (int i = 0; i < n; i++) a[i] = in.readInt();
                return new IntArrayTag(a);
            }
            case Tag.TAG_LONG_ARRAY: {
                int n = in.readInt();
                acc.accountBytes(24 + 8L * n);
                long[] a = new long[n];
                for (int i = 0; i < n; i++) a[i] = in.readLong();
                return new LongArrayTag(a);
            }
            case Tag.TAG_LIST: {
                byte elem = in.readByte();
                int n = in.readInt();
                if (elem == Tag.TAG_END && n > 0) throw new IOException("Missing type on ListTag");
                acc.accountBytes(37 + 4L * n);
                List<Tag> items = new ArrayList<>(n);
                for (int i = 0; i < n; i++) items.add(readPayload(elem, in, acc, depth + 1));
                return new ListTag(items, elem);
            }
            case Tag.TAG_COMPOUND: {
                acc.accountBytes(48);
                Map<String, Tag> map = new HashMap<>();
                byte t;
                while ((t = in.readByte()) != Tag.TAG_END) {
                    String key = in.readUTF();
                    acc.accountBytes(28 + 2L * key.length() + 36);
                    map.put(key, readPayload(t, in, acc, depth + 1));
                }
                return new CompoundTag(map);
            }
            default: throw new IOException("Invalid tag id: " + type);
        }
    }
}
