// Stand-in for Minecraft's SavedData: a named piece of world data saved as NBT when dirty.
package net.minecraft.world.level.saveddata;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BiFunction;
import java.util.function.Supplier;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;

public abstract class SavedData {
    /** Minecraft 1.21.1's data version. */
    private static final int DATA_VERSION = 3955;
    private boolean dirty;

    public abstract CompoundTag save(CompoundTag tag, HolderLookup.Provider registries);

    public void setDirty() { setDirty(true); }

    public void setDirty(boolean dirty) { this.dirty = dirty; }

    public boolean isDirty() { return dirty; }

    /** Writes {data: ..., DataVersion: ...} compressed to the file, when dirty. */
    public void save(Path file, HolderLookup.Provider registries) {
        if (!dirty) return;
        CompoundTag root = new CompoundTag();
        root.put("data", save(new CompoundTag(), registries));
        root.putInt("DataVersion", DATA_VERSION);
        try {
            Files.createDirectories(file.getParent());
            NbtIo.writeCompressed(root, file);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        setDirty(false);
    }

    /** How to make and load a kind of saved data; the third part (a data-fixer type) is not used here. */
    public record Factory<T extends SavedData>(Supplier<T> constructor, BiFunction<CompoundTag, HolderLookup.Provider, T> deserializer, Object type) {
    }
}
