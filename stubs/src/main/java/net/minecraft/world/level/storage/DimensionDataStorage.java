// Stand-in for Minecraft's DimensionDataStorage: a level's SavedData by name, kept in memory and
// read from / written to <folder>/<name>.dat.
package net.minecraft.world.level.storage;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import javax.annotation.Nullable;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.world.level.saveddata.SavedData;

public class DimensionDataStorage {
    private final Map<String, SavedData> cache = new LinkedHashMap<>();
    private final Path dataFolder;
    private final HolderLookup.Provider registries;

    public DimensionDataStorage(Path dataFolder, HolderLookup.Provider registries) {
        this.dataFolder = dataFolder;
        this.registries = registries;
    }

    public <T extends SavedData> T computeIfAbsent(SavedData.Factory<T> factory, String name) {
        T data = get(factory, name);
        if (data != null) return data;
        T made = factory.constructor().get();
        set(name, made);
        return made;
    }

    @Nullable
    @SuppressWarnings("unchecked")
    public <T extends SavedData> T get(SavedData.Factory<T> factory, String name) {
        SavedData data = cache.get(name);
        if (data == null && !cache.containsKey(name)) {
            data = readSavedData(factory, name);
            cache.put(name, data);
        }
        return (T) data;
    }

    @Nullable
    private <T extends SavedData> T readSavedData(SavedData.Factory<T> factory, String name) {
        Path file = getDataFile(name);
        if (!Files.exists(file)) return null;
        // An unreadable file throws UncheckedIOException in this stub, unlike Minecraft, which
        // logs the error and returns null; the tag also goes to the deserializer without any data
        // fixing.
        try {
            CompoundTag root = NbtIo.readCompressed(file, NbtAccounter.unlimitedHeap());
            return factory.deserializer().apply(root.getCompound("data"), registries);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void set(String name, SavedData data) { cache.put(name, data); }

    public Path getDataFile(String name) { return dataFolder.resolve(name + ".dat"); }

    /** Writes every dirty entry. */
    public void save() {
        for (Map.Entry<String, SavedData> e : cache.entrySet())
            if (e.getValue() != null) e.getValue().save(getDataFile(e.getKey()), registries);
    }
}
