/*
 * Server-wide saved data that keeps at most MAX_PROFILES player snapshots keyed by UUID, always
 * held in the overworld's data storage under NAME. update rebuilds a player's snapshot from their
 * ledger and director attachments and replaces any earlier entry. When the map is over the cap,
 * update evicts the profiles with the oldest lastSeenDay. AbsenceEvent reads the snapshots through
 * all(). save and load run the whole list through Profile.CODEC inside a lenient list: errors are
 * logged and partial results kept rather than failing the load. Every change calls setDirty so the
 * storage writes it out.
 */
package com.miralia.somethingfeelsoffremasteredmod.understudy;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.miralia.somethingfeelsoffremasteredmod.MiraLia;
import com.miralia.somethingfeelsoffremasteredmod.core.descent.DayClock;
import com.miralia.somethingfeelsoffremasteredmod.core.director.PlayerDirectorState;
import com.miralia.somethingfeelsoffremasteredmod.core.ledger.Ledger;
import com.miralia.somethingfeelsoffremasteredmod.core.ledger.LedgerCodecs;
import com.miralia.somethingfeelsoffremasteredmod.registry.ModAttachments;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.GlobalPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.UUIDUtil;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Per-player profiles kept by the server: when and where each player was
 * around, their recent tracks and marks, and their skin, so the absence
 * event can stage them while they are offline.
 */
public final class AbsenceProfiles extends SavedData {

    public static final int VERSION = 1;
    public static final String NAME = "miralia_understudy_absence";
    /**
     * These caps are applied by update: profiles kept, haunts per profile, newest tracks per
     * profile and top marks per profile.
     */
    public static final int MAX_PROFILES = 64;
    public static final int MAX_HAUNTS = 3;
    public static final int MAX_TRACKS = 4;
    public static final int MAX_MARKS = 8;

    /** One "here, at hour N" — compressed from a harvested haunt counter. */
    public record HauntHour(ResourceKey<Level> dimension, long region, int hour, int samples) {
        /**
         * When samples is missing or unreadable, the lenient optional field falls back to 0
         * instead of failing the record.
         */
        static final Codec<HauntHour> CODEC = RecordCodecBuilder.create(i -> i.group(
                LedgerCodecs.DIMENSION.fieldOf("dim").forGetter(HauntHour::dimension),
                Codec.LONG.fieldOf("region").forGetter(HauntHour::region),
                Codec.INT.fieldOf("hour").forGetter(HauntHour::hour),
                Codec.INT.lenientOptionalFieldOf("samples", 0).forGetter(HauntHour::samples)
        ).apply(i, HauntHour::new));
    }

    /** Everything the absence event needs to impersonate them. */
    public record Profile(UUID uuid, String name, String skinValue, String skinSignature,
                          float familiarity, int stage, long lastSeenDay,
                          List<HauntHour> haunts, List<Ledger.GhostTrack> tracks,
                          List<GlobalPos> marks) {

        /**
         * The name is passed through clippedString(16). A missing skin field becomes an empty
         * string, a missing number becomes zero, and a missing list becomes empty.
         */
        static final Codec<Profile> CODEC = RecordCodecBuilder.create(i -> i.group(
                UUIDUtil.CODEC.fieldOf("uuid").forGetter(Profile::uuid),
                LedgerCodecs.clippedString(16).fieldOf("name").forGetter(Profile::name),
                Codec.STRING.lenientOptionalFieldOf("skin_value", "").forGetter(Profile::skinValue),
                Codec.STRING.lenientOptionalFieldOf("skin_signature", "").forGetter(Profile::skinSignature),
                Codec.FLOAT.lenientOptionalFieldOf("familiarity", 0f).forGetter(Profile::familiarity),
                Codec.INT.lenientOptionalFieldOf("stage", 0).forGetter(Profile::stage),
                Codec.LONG.lenientOptionalFieldOf("last_seen_day", 0L).forGetter(Profile::lastSeenDay),
                LedgerCodecs.lenientList(HauntHour.CODEC).lenientOptionalFieldOf("haunts", List.of()).forGetter(Profile::haunts),
                LedgerCodecs.lenientList(LedgerCodecs.GHOST_TRACK).lenientOptionalFieldOf("tracks", List.of()).forGetter(Profile::tracks),
                LedgerCodecs.lenientList(GlobalPos.CODEC).lenientOptionalFieldOf("marks", List.of()).forGetter(Profile::marks)
        ).apply(i, Profile::new));

        /**
         * stage holds an ordinal, turned back into a stage by byOrdinal.
         */
        public UnderstudyStage understudyStage() {
            return UnderstudyStage.byOrdinal(stage);
        }
    }

    /**
     * Insertion order matters here, because it is the order in which AbsenceEvent scans
     * candidates.
     */
    private final Map<UUID, Profile> profiles = new LinkedHashMap<>();

    public static SavedData.Factory<AbsenceProfiles> factory() {
        // No data-fixer type is supplied, so stored data is read as-is by load.
        return new SavedData.Factory<>(AbsenceProfiles::new, AbsenceProfiles::load, null);
    }

    public static AbsenceProfiles get(MinecraftServer server) {
        return server.overworld().getDataStorage().computeIfAbsent(factory(), NAME);
    }

    public Optional<Profile> profile(UUID uuid) { return Optional.ofNullable(profiles.get(uuid)); }

    /**
     * Returns the map's live values view, not a copy.
     */
    public Collection<Profile> all() { return profiles.values(); }

    /** Rebuilds the player's profile from their ledger and director state. */
    public void update(ServerPlayer player) {
        Ledger ledger = player.getData(ModAttachments.LEDGER);
        PlayerDirectorState director = player.getData(ModAttachments.DIRECTOR);

        String skinValue = "", skinSignature = "";
        // Uses the first "textures" property of the game profile, and stores a null signature as
        // an empty string. Without that property, the ledger's SKIN_PROFILE flag supplies the
        // value (text) and signature (text2). If neither exists, both stay empty.
        var textures = player.getGameProfile().getProperties().get("textures").stream().findFirst().orElse(null);
        if (textures != null) {
            skinValue = textures.value();
            skinSignature = textures.signature() == null ? "" : textures.signature();
        } else {
            var flag = ledger.flag("SKIN_PROFILE");
            if (flag.isPresent()) { skinValue = flag.get().text(); skinSignature = flag.get().text2(); }
        }

        List<HauntHour> haunts = new ArrayList<>();
        // Keeps the haunts with the largest totals. For each, it stores the hour index with the
        // highest count and records total as samples. Only a strictly greater count replaces best,
        // so ties keep the earliest hour: counts {0,5,5,2} give hour 1.
        ledger.haunts().stream()
                .sorted(Comparator.comparingInt(Ledger.Haunt::total).reversed())
                .limit(MAX_HAUNTS)
                .forEach(h -> {
                    int[] hours = h.hours();
                    int best = 0;
                    for (int i = 1; i < hours.length; i++) if (hours[i] > hours[best]) best = i;
                    haunts.add(new HauntHour(h.dimension(), h.region(), best, h.total()));
                });

        // Sorts a copy of the tracks newest startDay first and trims it to MAX_TRACKS.
        List<Ledger.GhostTrack> tracks = new ArrayList<>(ledger.tracks());
        tracks.sort(Comparator.comparingLong(Ledger.GhostTrack::startDay).reversed());
        if (tracks.size() > MAX_TRACKS) tracks = new ArrayList<>(tracks.subList(0, MAX_TRACKS));

        List<GlobalPos> marks = new ArrayList<>();
        ledger.routine().topMarks(MAX_MARKS).forEach(m -> marks.add(m.pos()));

        Profile profile = new Profile(player.getUUID(), player.getGameProfile().getName(),
                skinValue, skinSignature, director.familiarity(),
                director.understudyStage().ordinal(), DayClock.dayIndex(),
                List.copyOf(haunts), List.copyOf(tracks), List.copyOf(marks));

        // The key is removed before put so the updated player moves to the end of insertion order;
        // a plain put on an existing key would keep its old place.
        profiles.remove(player.getUUID());
        profiles.put(player.getUUID(), profile);
        // The fresh profile carries today's day index, so profiles last seen on earlier days are
        // evicted before it.
        while (profiles.size() > MAX_PROFILES) {
            UUID oldest = profiles.values().stream()
                    .min(Comparator.comparingLong(Profile::lastSeenDay))
                    .map(Profile::uuid).orElse(null);
            if (oldest == null) break;
            profiles.remove(oldest);
        }
        setDirty();
    }

    /** Drops a player's profile. */
    public void forget(UUID uuid) {
        // Only marks the data dirty when a profile was actually removed.
        if (profiles.remove(uuid) != null) setDirty();
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        tag.putInt("version", VERSION);
        var ops = registries.createSerializationContext(NbtOps.INSTANCE);
        // On an encoding error, the warning is logged and any partial list is kept. If nothing is
        // produced, an empty list tag is written.
        tag.put("profiles", LedgerCodecs.lenientList(Profile.CODEC)
                .encodeStart(ops, List.copyOf(profiles.values()))
                .resultOrPartial(e -> MiraLia.LOGGER.warn("[SFO] absence profiles: {}", e))
                .orElseGet(ListTag::new));
        return tag;
    }

    public static AbsenceProfiles load(CompoundTag tag, HolderLookup.Provider registries) {
        AbsenceProfiles data = new AbsenceProfiles();
        var ops = registries.createSerializationContext(NbtOps.INSTANCE);
        // A missing "profiles" tag leaves the data empty. If two entries share a UUID, the later
        // one overwrites the earlier.
        Tag list = tag.get("profiles");
        if (list != null) {
            LedgerCodecs.lenientList(Profile.CODEC).parse(ops, list)
                    .resultOrPartial(e -> MiraLia.LOGGER.warn("[SFO] absence profiles: {}", e))
                    .ifPresent(profiles -> profiles.forEach(p -> data.profiles.put(p.uuid(), p)));
        }
        return data;
    }
}
