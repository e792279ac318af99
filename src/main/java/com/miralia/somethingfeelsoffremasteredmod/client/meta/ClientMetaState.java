/*
 * Keeps the mod's client-side meta-effect bookkeeping in one lazily created singleton and persists
 * part of it as pretty-printed JSON in the config directory. Only the nested Data object is
 * written to disk; the pending queue, session counter and last clipboard and message-box times
 * live only for the current launch. Getters and record methods change memory only.
 * consumePendingSplash, recordStrikePartial and consumeNextLoginFlag save at once; after any other
 * change the caller must call saveNow for it to survive a restart.
 */
package com.miralia.somethingfeelsoffremasteredmod.client.meta;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.miralia.somethingfeelsoffremasteredmod.MiraLia;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.Util;
import net.neoforged.fml.loading.FMLPaths;

public final class ClientMetaState {

    public static final String FILE_NAME = "miralia-client-state.json";
    public static final int VERSION = 1;

    private static final long HOUR_MILLIS = 3_600_000L;
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
    /**
     * Created and loaded on the first call to get(); every later call returns the same object.
     */
    private static ClientMetaState instance;

    /**
     * Gson fills this through its field defaults, so keys missing from the file keep the empty
     * collections and version shown here.
     */
    private static final class Data {
        int version = VERSION;
        int pendingSplash;
        List<String> struckWorlds = new ArrayList<>();
        List<String> strikePartial = new ArrayList<>();
        Set<String> usedCrashKeys = new LinkedHashSet<>();
        Map<String, Integer> clipboardByDescent = new LinkedHashMap<>();
        List<Long> freezeMillis = new ArrayList<>();
        Map<String, Set<String>> nextLoginFlags = new LinkedHashMap<>();
    }

    /**
     * load() replaces this object as a whole, so a reference to one of its collections taken
     * before load can point at the discarded one.
     */
    private Data data = new Data();
    private final ArrayDeque<PendingMetaAction> pending = new ArrayDeque<>();
    private int sessionId;
    /**
     * Long.MIN_VALUE means nothing has happened yet in this launch. Callers must check for it
     * before subtracting, because now minus Long.MIN_VALUE overflows.
     */
    private long lastClipboardMillis = Long.MIN_VALUE;
    private long lastMessageBoxMillis = Long.MIN_VALUE;

    private ClientMetaState() {
    }

    public static ClientMetaState get() {
        if (instance == null) {
            instance = new ClientMetaState();
            instance.load();
        }
        return instance;
    }

    public static Path path() {
        return FMLPaths.CONFIGDIR.get().resolve(FILE_NAME);
    }

    public ArrayDeque<PendingMetaAction> pending() {
        return pending;
    }

    public int sessionId() {
        return sessionId;
    }

    /**
     * Bumping the id lets code that captured the old value notice the change. Clearing the queue
     * drops actions queued for the earlier session.
     */
    public void newSession() {
        sessionId++;
        pending.clear();
    }

    public boolean crashUsed(String worldKey, long descentId) {
        return data.usedCrashKeys.contains(crashKey(worldKey, descentId));
    }

    public void markCrashUsed(String worldKey, long descentId) {
        data.usedCrashKeys.add(crashKey(worldKey, descentId));
    }

    /**
     * Example: world "alpha" with descent 255 gives "alpha#ff". A negative id is printed as its
     * unsigned two's-complement hex, so -1 becomes sixteen f characters.
     */
    private static String crashKey(String worldKey, long descentId) {
        return worldKey + "#" + Long.toHexString(descentId);
    }

    public int freezesInLastHour() {
        long now = Util.getMillis();
        // Keeps only stamps with 0 <= now - t <= one hour. With now = 5,000,000, a stamp at
        // 1,000,000 is 4,000,000 old and is dropped; a stamp at 2,000,000 is 3,000,000 old and
        // stays.
        data.freezeMillis.removeIf(t -> t > now || now - t > HOUR_MILLIS);
        return data.freezeMillis.size();
    }

    public void recordFreeze() {
        data.freezeMillis.add(Util.getMillis());
    }

    public int clipboardCount(long descentId) {
        return data.clipboardByDescent.getOrDefault(Long.toHexString(descentId), 0);
    }

    public long lastClipboardMillis() {
        return lastClipboardMillis;
    }

    public void recordClipboard(long descentId) {
        // The first write for a descent stores 1 and later writes add 1. Keys use the same hex
        // form as crashKey.
        data.clipboardByDescent.merge(Long.toHexString(descentId), 1, Integer::sum);
        lastClipboardMillis = Util.getMillis();
    }

    public long lastMessageBoxMillis() {
        return lastMessageBoxMillis;
    }

    public void recordMessageBox() {
        lastMessageBoxMillis = Util.getMillis();
    }

    public int pendingSplash() {
        return data.pendingSplash;
    }

    public void setPendingSplash(int splashId) {
        data.pendingSplash = splashId;
    }

    /**
     * Zero means no splash is pending. The file is rewritten only when a real id is taken, so
     * repeated calls with nothing pending do no I/O.
     */
    public int consumePendingSplash() {
        int id = data.pendingSplash;
        if (id != 0) {
            data.pendingSplash = 0;
            saveNow();
        }
        return id;
    }

    /**
     * Returns the live list; changes made through it are saved with the next saveNow.
     */
    public List<String> struckWorlds() {
        return data.struckWorlds;
    }

    public void recordStruck(String worldName) {
        data.struckWorlds.add(worldName);
    }

    public List<String> strikePartial() {
        return data.strikePartial;
    }

    /**
     * Unlike recordStruck, this writes to disk at once.
     */
    public void recordStrikePartial(String levelId) {
        data.strikePartial.add(levelId);
        saveNow();
    }

    public void addNextLoginFlag(String worldKey, String flag) {
        data.nextLoginFlags.computeIfAbsent(worldKey, k -> new LinkedHashSet<>()).add(flag);
    }

    public boolean consumeNextLoginFlag(String worldKey, String flag) {
        Set<String> flags = data.nextLoginFlags.get(worldKey);
        // Returns false without saving when the world has no flags or this flag was not set, so a
        // flag is consumed at most once per add.
        if (flags == null || !flags.remove(flag)) {
            return false;
        }
        // Removing the emptied set keeps worlds with no remaining flags out of the saved JSON.
        if (flags.isEmpty()) {
            data.nextLoginFlags.remove(worldKey);
        }
        saveNow();
        return true;
    }

    private void load() {
        Path file = path();
        // With no file, the default Data built at construction stays in use.
        if (!Files.isRegularFile(file)) {
            return;
        }
        try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            Data loaded = GSON.fromJson(reader, Data.class);
            if (loaded != null) {
                data = loaded;
                // An explicit JSON null overrides the field default, so each collection is
                // replaced with an empty one to spare callers null checks.
                if (data.struckWorlds == null) data.struckWorlds = new ArrayList<>();
                if (data.strikePartial == null) data.strikePartial = new ArrayList<>();
                if (data.usedCrashKeys == null) data.usedCrashKeys = new LinkedHashSet<>();
                if (data.clipboardByDescent == null) data.clipboardByDescent = new LinkedHashMap<>();
                if (data.nextLoginFlags == null) data.nextLoginFlags = new LinkedHashMap<>();
                // Freeze timestamps from an earlier launch are discarded on load
                data.freezeMillis = new ArrayList<>();
            }
        } catch (IOException | JsonParseException e) {
            // An unreadable or malformed file is logged and replaced in memory by defaults; the
            // file on disk stays until the next saveNow overwrites it.
            MiraLia.LOGGER.warn("[SFO] could not read {}; starting fresh", file, e);
            data = new Data();
        }
    }

    public void saveNow() {
        Path file = path();
        // Writing a sibling temporary file first keeps the old file whole if writing fails
        // partway.
        Path tmp = file.resolveSibling(FILE_NAME + ".tmp");
        try {
            Files.createDirectories(file.getParent());
            try (Writer writer = Files.newBufferedWriter(tmp, StandardCharsets.UTF_8)) {
                GSON.toJson(data, writer);
            }
            try {
                // If the file system refuses an atomic move, a plain replacing move is tried
                // instead.
                Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (IOException atomicFailed) {
                Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException e) {
            // Write failures are logged and not rethrown, so a failed save leaves the in-memory
            // state as it is.
            MiraLia.LOGGER.warn("[SFO] could not write {}", file, e);
        }
    }
}
