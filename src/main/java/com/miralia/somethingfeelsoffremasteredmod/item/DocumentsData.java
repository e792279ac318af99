/*
 * Keeps a map from player UUID to a PlayerDocs record in a SavedData stored under NAME in the
 * overworld's data storage, reached through get, which builds it with factory when no file exists.
 * Callers fetch or create a record with of, look one up without creating it through find, and drop
 * it with forget. In this class only forget calls setDirty, so code that changes a PlayerDocs must
 * mark the data dirty itself for the change to be written. save writes each record as a compound
 * keyed by the UUID string, encoding pages and the home position through codecs with
 * registry-aware ops, and load reads it back, restoring -1 for day fields that are absent.
 */
package com.miralia.somethingfeelsoffremasteredmod.item;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.miralia.somethingfeelsoffremasteredmod.MiraLia;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.GlobalPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.resources.RegistryOps;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Per-player document state, kept in the overworld's data storage: each
 * player's written {@linkplain Page pages}, one-shot note keys, where the
 * record is kept ({@linkplain HomeKind home} and position), and the pending
 * page, confirmation, playbill and reminder bookkeeping.
 */
public final class DocumentsData extends SavedData {
    /**
     * get looks the data up by this key, so renaming it would make every world start from an empty
     * store.
     */
    public static final String NAME = "miralia_documents";

    /**
     * save writes this as "version", but load never reads it back.
     */
    public static final int VERSION = 1;

    /** Note keys kept per player; the oldest are dropped beyond this. */
    public static final int MAX_NOTES = 512;

    /** The kind of a written page. */
    public enum PageKind {
        COVER, DIARY, NORMAL, WARNING;

        private static final PageKind[] VALUES = values();

        static PageKind byOrdinal(int i) {
            // Clamps the index into range so bad saved data never throws: -1 reads as COVER and 9
            // reads as WARNING.
            return VALUES[Math.max(0, Math.min(VALUES.length - 1, i))];
        }
    }

    /**
     * Where the record is kept. {@code NONE} means it has not been handed out yet.
     */
    public enum HomeKind {
        NONE, INVENTORY, LECTERN, CONTAINER, PILLOW;

        private static final HomeKind[] VALUES = values();

        static HomeKind byOrdinal(int i) {
            // Clamps like PageKind.byOrdinal: 7 reads as PILLOW, and a missing key, which getInt
            // reads as 0, gives NONE.
            return VALUES[Math.max(0, Math.min(VALUES.length - 1, i))];
        }
    }

    /**
     * One written page of the record: its lines, the day it was written and its kind.
     */
    public static final class Page {
        private final List<Component> entries;
        private final long day;
        private final PageKind kind;

        public Page(List<Component> entries, long day, PageKind kind) {
            // Copies the caller's list so later changes to it do not reach the page; entries()
            // returns this internal list directly.
            this.entries = new ArrayList<>(entries);
            this.day = day;
            this.kind = kind;
        }

        public List<Component> entries() {
            return entries;
        }

        /** The in-game day this page was written on. */
        public long day() {
            return day;
        }

        public PageKind kind() {
            return kind;
        }

        /** The page's NBT shape; the kind is stored as its ordinal. */
        static final Codec<Page> CODEC = RecordCodecBuilder.create(i -> i.group(
                ComponentSerialization.CODEC.listOf().fieldOf("entries").forGetter(Page::entries),
                Codec.LONG.optionalFieldOf("day", 0L).forGetter(Page::day),
                Codec.INT.optionalFieldOf("kind", PageKind.NORMAL.ordinal())
                        .forGetter(p -> p.kind().ordinal()))
                .apply(i, (entries, day, kind) ->
                        new Page(entries, day, PageKind.byOrdinal(kind))));
    }

    /** Everything stored about one player's documents. */
    public static final class PlayerDocs {
        final List<Page> pages = new ArrayList<>();
        /**
         * Insertion order matters here, because note evicts from the front of the iteration, which
         * is the oldest key.
         */
        final LinkedHashSet<String> notes = new LinkedHashSet<>();
        HomeKind homeKind = HomeKind.NONE;
        /**
         * Null until a position is set; homePos() wraps it in an Optional.
         */
        @Nullable GlobalPos homePos;
        boolean lost;
        boolean pageDue;
        /**
         * -1 means no confirmation is pending; load restores -1 when the key is missing.
         */
        long confirmationWaitingSince = -1L;
        /**
         * Edition number of the pending playbill, with 0 meaning none; setPlaybillDue keeps this
         * and playbillDueDay consistent.
         */
        int playbillDue;
        long playbillDueDay = -1L;
        long lastReminderDay = -1L;
        int scriptPages;

        public List<Page> pages() {
            return pages;
        }

        public boolean noted(String key) {
            return notes.contains(key);
        }

        /** @return whether the key was new; the oldest keys are evicted past {@link #MAX_NOTES}. */
        public boolean note(String key) {
            // A repeated key returns false and keeps its old place, so noting it again does not
            // protect it from eviction.
            if (notes.contains(key)) return false;
            // This is a loop, not a single removal, so a set loaded with more than MAX_NOTES keys
            // is trimmed in one call: with 520 loaded keys, 9 are dropped and the new key makes
            // 512.
            while (notes.size() >= MAX_NOTES) {
                Iterator<String> it = notes.iterator();
                it.next();
                it.remove();
            }
            return notes.add(key);
        }

        public HomeKind homeKind() {
            return homeKind;
        }

        public Optional<GlobalPos> homePos() {
            return Optional.ofNullable(homePos);
        }

        public boolean lost() {
            return lost;
        }

        public int scriptPages() {
            return scriptPages;
        }

        public boolean pageDue() {
            return pageDue;
        }

        public void setPageDue(boolean due) {
            this.pageDue = due;
        }

        public int playbillDue() {
            return playbillDue;
        }

        public long playbillDueDay() {
            return playbillDueDay;
        }

        public void setPlaybillDue(int edition, long day) {
            this.playbillDue = edition;
            // Clearing the edition also clears the day: setPlaybillDue(0, 40) stores day -1, while
            // setPlaybillDue(2, 40) stores 40.
            this.playbillDueDay = edition == 0 ? -1L : day;
        }

        public long lastReminderDay() {
            return lastReminderDay;
        }

        public void setLastReminderDay(long day) {
            this.lastReminderDay = day;
        }
    }

    private final Map<UUID, PlayerDocs> players = new HashMap<>();

    public static Factory<DocumentsData> factory() {
        // New data comes from the constructor and saved data from load; no data-fixer type is
        // given.
        return new Factory<>(DocumentsData::new, DocumentsData::load, null);
    }

    public static DocumentsData get(MinecraftServer server) {
        // Always stores in the overworld, so there is one store per server whatever dimension the
        // player is in.
        return server.overworld().getDataStorage().computeIfAbsent(factory(), NAME);
    }

    public PlayerDocs of(UUID player) {
        // Creates an empty record on first access without calling setDirty.
        return players.computeIfAbsent(player, p -> new PlayerDocs());
    }

    public Optional<PlayerDocs> find(UUID player) {
        return Optional.ofNullable(players.get(player));
    }

    /** Forgets everything stored for a player. */
    public void forget(UUID player) {
        // Marks the data dirty only when a record was actually removed.
        if (players.remove(player) != null) setDirty();
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        // Registry-aware ops let the component and position codecs encode references to registry
        // content.
        RegistryOps<Tag> ops = registries.createSerializationContext(NbtOps.INSTANCE);
        tag.putInt("version", VERSION);
        CompoundTag all = new CompoundTag();
        for (Map.Entry<UUID, PlayerDocs> e : players.entrySet()) {
            PlayerDocs docs = e.getValue();
            CompoundTag p = new CompoundTag();
            // Encoding errors are logged; a partial result is still stored, and if there is none
            // the "pages" key is left out, so load yields no pages.
            Page.CODEC.listOf().encodeStart(ops, docs.pages)
                    .resultOrPartial(MiraLia.LOGGER::error)
                    .ifPresent(t -> p.put("pages", t));
            ListTag notes = new ListTag();
            // Writes notes in insertion order, so oldest-first eviction still holds after a
            // reload.
            for (String note : docs.notes) notes.add(StringTag.valueOf(note));
            p.put("notes", notes);
            p.putInt("home_kind", docs.homeKind.ordinal());
            if (docs.homePos != null) {
                // An encoding failure drops home_pos without logging, and load then leaves homePos
                // null.
                GlobalPos.CODEC.encodeStart(ops, docs.homePos).result()
                        .ifPresent(t -> p.put("home_pos", t));
            }
            p.putBoolean("lost", docs.lost);
            p.putBoolean("page_due", docs.pageDue);
            p.putLong("confirmation_waiting", docs.confirmationWaitingSince);
            p.putInt("playbill_due", docs.playbillDue);
            p.putLong("playbill_due_day", docs.playbillDueDay);
            p.putLong("reminder_day", docs.lastReminderDay);
            p.putInt("script_pages", docs.scriptPages);
            all.put(e.getKey().toString(), p);
        }
        tag.put("players", all);
        return tag;
    }

    public static DocumentsData load(CompoundTag tag, HolderLookup.Provider registries) {
        RegistryOps<Tag> ops = registries.createSerializationContext(NbtOps.INSTANCE);
        DocumentsData data = new DocumentsData();
        // A missing "players" tag reads as an empty compound, which gives empty data.
        CompoundTag all = tag.getCompound("players");
        for (String key : all.getAllKeys()) {
            UUID uuid;
            try {
                uuid = UUID.fromString(key);
            } catch (IllegalArgumentException e) {
                // Skips keys that are not valid UUIDs instead of failing the whole load.
                continue;
            }
            CompoundTag p = all.getCompound(key);
            PlayerDocs docs = new PlayerDocs();
            if (p.contains("pages")) {
                // Parse errors are logged, and any pages that could be parsed are still kept.
                Page.CODEC.listOf().parse(ops, p.get("pages"))
                        .resultOrPartial(MiraLia.LOGGER::error)
                        .ifPresent(docs.pages::addAll);
            }
            // Reads only string entries; notes load without the MAX_NOTES cap, which note()
            // enforces on the next new key.
            ListTag notes = p.getList("notes", Tag.TAG_STRING);
            for (int i = 0; i < notes.size(); i++) docs.notes.add(notes.getString(i));
            docs.homeKind = HomeKind.byOrdinal(p.getInt("home_kind"));
            if (p.contains("home_pos")) {
                // A position that fails to parse leaves the record without a home position.
                docs.homePos = GlobalPos.CODEC.parse(ops, p.get("home_pos")).result().orElse(null);
            }
            docs.lost = p.getBoolean("lost");
            docs.pageDue = p.getBoolean("page_due");
            // The contains check is needed because getLong returns 0 for a missing key, which
            // would read as a real day instead of the -1 for unset.
            docs.confirmationWaitingSince = p.contains("confirmation_waiting")
                    ? p.getLong("confirmation_waiting") : -1L;
            // A missing key gives 0, meaning no playbill due; together with the -1 default for its
            // day below, this matches setPlaybillDue(0, ...).
            docs.playbillDue = p.getInt("playbill_due");
            docs.playbillDueDay = p.contains("playbill_due_day")
                    ? p.getLong("playbill_due_day") : -1L;
            docs.lastReminderDay = p.contains("reminder_day") ? p.getLong("reminder_day") : -1L;
            docs.scriptPages = p.getInt("script_pages");
            data.players.put(uuid, docs);
        }
        return data;
    }
}
