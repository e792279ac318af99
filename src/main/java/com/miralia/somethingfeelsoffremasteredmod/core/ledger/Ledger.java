package com.miralia.somethingfeelsoffremasteredmod.core.ledger;

import com.mojang.serialization.Codec;
import com.miralia.somethingfeelsoffremasteredmod.core.director.EventFamily;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

/**
 * Bounded memory about the player.
 *
 * <p>Every collection has a fixed cap and a deterministic eviction rule, so the
 * save size stays bounded. Eviction drops the oldest entry or the one with the
 * lowest count.</p>
 */
public final class Ledger {

    /** Serialized format version. */
    public static final int VERSION = 1;
    public static final Codec<Ledger> CODEC = LedgerCodecs.LEDGER;

    // ---- caps ----
    public static final int MAX_BEDS = 8;
    /**
     * Caps such as MAX_BEDS and MAX_HAUNTS are used twice: by the runtime trimming in the record
     * and count methods, and by the codec constructors, which pass them to
     * LedgerCodecs.mutableTail.
     */
    public static final int MAX_RECENT_SLEEPS = 10;
    public static final int MAX_HEARTH_DOORS = 8;
    public static final int MAX_HAUNTS = 64;
    public static final int MAX_NIGHT_CELLS = 32;
    public static final int MAX_MARKS = 128;
    public static final int MAX_TRACKS = 6;
    /**
     * Used by GhostTrack, which keeps only the first 360 points of a longer list, so the end of an
     * overlong recording is lost.
     */
    public static final int MAX_TRACK_POINTS = 360;
    public static final int MAX_TURN_CELLS = 256;
    public static final int MAX_PALETTE = 32;
    public static final int MAX_PLACED_TYPES = 512;
    public static final int MAX_SIGNS = 32;
    public static final int MAX_BOOKS = 16;
    public static final int MAX_ANVIL_NAMES = 32;
    public static final int MAX_CHAT_LINES = 200; // ceiling for the chat cap
    public static final int DEFAULT_CHAT_LINES = 64;
    public static final int MAX_HEARD = 32;
    public static final int MAX_VOCABULARY = 64;
    public static final int MAX_BELOVED = 16;
    public static final int MAX_ENDINGS = 16;
    /**
     * Used by Ending, which keeps the final 30 points of the list it is given, unlike GhostTrack,
     * which keeps the head.
     */
    public static final int MAX_DEATH_TRACK_POINTS = 30;
    /**
     * Capacity of each per-dimension LongRing in Works.dugLog; once full, each new dug position
     * overwrites the oldest, so wasDug only remembers the latest 1024 positions per dimension.
     */
    public static final int MAX_DUG_LOG = 1024;
    /**
     * A dug ring is kept for at most four dimensions; a new fifth one drops the ring of whichever
     * dimension was put into dugLog first.
     */
    public static final int MAX_DUG_DIMENSIONS = 4;
    public static final int MAX_ORE_LOG = 64;
    public static final int MAX_PREDICTIONS = 16;
    /**
     * setFlag drops the first-inserted flag when a new key arrives while 64 are stored.
     */
    public static final int MAX_FLAGS = 64;
    /**
     * Length limit for chat and heard lines in Words.
     */
    public static final int MAX_TEXT = 256;
    public static final int MAX_SIGN_LINES = 8;

    // ---- well-known flags ----
    public static final String FLAG_CONFIRMATION_DONE = "CONFIRMATION_DONE";
    /**
     * These names are ordinary keys in the flags map, so they count against MAX_FLAGS and can be
     * evicted like any other flag once newer keys push them to the front of the insertion order.
     */
    public static final String FLAG_PLAYBILL_1 = "PLAYBILL_1";
    public static final String FLAG_PLAYBILL_2 = "PLAYBILL_2";
    public static final String FLAG_PLAYBILL_CLOSING_DELIVERED = "PLAYBILL_CLOSING_DELIVERED";
    public static final String FLAG_STRIKE_WARNING_READ = "STRIKE_WARNING_READ";
    public static final String FLAG_SKIN_PROFILE = "SKIN_PROFILE";

    // ---- tally keys ----
    public static final String TALLY_NIGHTS_SLEPT_HERE = "nights_slept_here";
    /**
     * Keys for tally and bumpTally; tallies are separate from the Habits counters, so TALLY_DIED
     * and Habits.deaths are raised independently.
     */
    public static final String TALLY_LOOKED_BEHIND = "looked_behind";
    public static final String TALLY_DOOR_LEFT_OPEN = "door_left_open";
    public static final String TALLY_DIED = "died";
    public static final String TALLY_AS_WRITTEN = "as_written";
    public static final String TALLY_RAN = "ran";
    public static final String TALLY_LOOKED_FOR_IT = "looked_for_it";
    public static final String TALLY_BOARD_TAKEN_DOWN = "board_taken_down";

    /**
     * Floored at zero by setActiveTicks and addActiveTicks; the codec constructor stores the
     * decoded value as given.
     */
    private long activeTicks;

    private final Firsts firsts;
    private final Home home;
    private final Routine routine;
    private final Works works;
    private final Words words;
    /**
     * Named pets, oldest first; recordPet keeps this at MAX_BELOVED and prefers to drop a dead
     * pet.
     */
    private final List<Pet> beloved;
    private final List<Ending> endings;
    private final Habits habits;
    private final Reactions reactions;
    /**
     * Positional list: fulfilPrediction addresses entries by index, and addPrediction drops index
     * 0 when full, shifting every later index down by one.
     */
    private final List<Prediction> predictions;
    /**
     * Counters by tally key in first-bump order; bumpTally adds without any eviction.
     */
    private final Map<String, Integer> tallies;
    /**
     * Flags by key in insertion order; that order decides which flag setFlag evicts.
     */
    private final Map<String, Flag> flags;

    /**
     * Builds empty groups and runs the codec constructor, so a new ledger goes through the same
     * copying as a loaded one.
     */
    public Ledger() {
        this(0L, new Firsts(), new Home(), new Routine(), new Works(), new Words(),
                new ArrayList<>(), new ArrayList<>(), new Habits(), new Reactions(),
                new ArrayList<>(), new LinkedHashMap<>(), new LinkedHashMap<>());
    }

    /** Codec constructor — copies the collections into capped, mutable ones. */
    Ledger(long activeTicks, Firsts firsts, Home home, Routine routine, Works works, Words words,
           List<Pet> beloved, List<Ending> endings, Habits habits, Reactions reactions,
           List<Prediction> predictions, Map<String, Integer> tallies, Map<String, Flag> flags) {
        this.activeTicks = activeTicks;
        this.firsts = firsts; // child constructors normalise each collection themselves
        this.home = home;
        this.routine = routine;
        this.works = works;
        this.words = words;
        // Lists held at this level pass through LedgerCodecs.mutableTail with their caps; each
        // group does the same for its own lists in its constructor.
        this.beloved = LedgerCodecs.mutableTail(beloved, MAX_BELOVED);
        this.endings = LedgerCodecs.mutableTail(endings, MAX_ENDINGS);
        this.habits = habits;
        this.reactions = reactions;
        this.predictions = LedgerCodecs.mutableTail(predictions, MAX_PREDICTIONS);
        // Both maps are copied, so the caller's map is not shared; a LinkedHashMap copy keeps the
        // source's iteration order, which setFlag relies on to pick its eviction victim.
        this.tallies = new LinkedHashMap<>(tallies);
        this.flags = new LinkedHashMap<>(flags);
    }

    // ---- spatial keys ----

    /** 128-block column regions. */
    public static long regionKey(BlockPos pos) {
        // The arithmetic shift floors toward negative infinity: x = -1 gives region -1, x = 127
        // gives 0 and x = 128 gives 1; x = 300, z = -5 packs as region (2, -1). The packing is the
        // same as cell16Key's, so the two kinds of key must not be compared with each other.
        return ChunkPos.asLong(pos.getX() >> 7, pos.getZ() >> 7);
    }

    /** 16-block column cells. */
    public static long cell16Key(BlockPos pos) {
        // Same packing as chunk positions: x = 37, z = -17 gives cell (2, -2); Y is ignored, so
        // every height in the column shares one cell.
        return ChunkPos.asLong(pos.getX() >> 4, pos.getZ() >> 4);
    }

    /** 4-block cubic cells. */
    public static long cell4Key(BlockPos pos) {
        // Divides all three axes by four with flooring, then packs them with BlockPos.asLong;
        // block (5, -1, 9) lands in cell (1, -1, 2).
        return BlockPos.asLong(pos.getX() >> 2, pos.getY() >> 2, pos.getZ() >> 2);
    }

    /**
     * Inverse of cell16Key: scales the cell back to block units and adds 8 to reach the middle of
     * the 16-wide column; y comes from the caller because the key carries none. Cell (2, -2) gives
     * x = 40, z = -24.
     */
    public static BlockPos cell16Centre(long key, int y) {
        return new BlockPos((ChunkPos.getX(key) << 4) + 8, y, (ChunkPos.getZ(key) << 4) + 8);
    }

    /**
     * Inverse of cell4Key, adding 2 on each axis to reach the middle of the 4-block cube: cell (1,
     * -1, 2) gives block (6, -2, 10).
     */
    public static BlockPos cell4Centre(long key) {
        return new BlockPos((BlockPos.getX(key) << 2) + 2, (BlockPos.getY(key) << 2) + 2,
                (BlockPos.getZ(key) << 2) + 2);
    }

    /**
     * Null becomes the empty string and longer text is cut to its first max chars, e.g.
     * clip("lantern", 4) is "lant"; names and lines recorded by Pet, Words, Habits and Reactions
     * pass through here.
     */
    static String clip(@Nullable String text, int max) {
        if (text == null) {
            return "";
        }
        return text.length() > max ? text.substring(0, max) : text;
    }

    /** Append and drop the oldest entries past the cap. */
    static <T> void addCapped(List<T> list, T value, int cap) {
        // Appends first, then removes from the front until the size fits, so the new value
        // survives unless the cap is zero or negative, in which case the list is emptied, new
        // value included. With cap 3, [a, b, c] plus d becomes [b, c, d]; a list already far over
        // the cap is trimmed in one call.
        list.add(value);
        while (list.size() > Math.max(0, cap)) {
            list.remove(0);
        }
    }

    /** Increment a counter map, evicting the single lowest-count OTHER key when a
     *  new key would exceed the cap (deterministic: first lowest in insertion
     *  order). The just-incremented key is never the evicted one. */
    static <K> int incrementCapped(Map<K, Integer> map, K key, int amount, int cap) {
        // merge inserts an absent key at the end of the map's order with amount as its value, or
        // adds amount to the present value; the returned value is that new total.
        int value = map.merge(key, amount, Integer::sum);
        // The check is on size alone, so it also fires when an existing key is bumped in a map
        // that is already over the cap; each call removes at most one key.
        if (map.size() > cap) {
            K lowest = null;
            int lowestValue = Integer.MAX_VALUE;
            for (Map.Entry<K, Integer> entry : map.entrySet()) {
                // Strict less-than keeps the first lowest in iteration order. With cap 2, {a=3,
                // b=1} and key c bumped by 1 gives {a=3, b=1, c=1}; b is the lowest other key and
                // goes, leaving {a=3, c=1}.
                if (!entry.getKey().equals(key) && entry.getValue() < lowestValue) {
                    lowest = entry.getKey();
                    lowestValue = entry.getValue();
                }
            }
            // lowest stays null when there is no other key to remove, e.g. cap 0 with a single
            // key, and then nothing is removed.
            if (lowest != null) {
                map.remove(lowest);
            }
        }
        return value;
    }

    /**
     * Key with the largest value; an empty map gives an empty Optional.
     */
    static <K> Optional<K> topKey(Map<K, Integer> map) {
        return map.entrySet().stream().max(Map.Entry.comparingByValue()).map(Map.Entry::getKey);
    }

    // ============================================================ scalars

    public long activeTicks() {
        return activeTicks;
    }

    public void setActiveTicks(long activeTicks) {
        // Negative input is clamped to zero.
        this.activeTicks = Math.max(0L, activeTicks);
    }

    public void addActiveTicks(long ticks) {
        // Negative amounts subtract but never go below zero, e.g. 100 plus -250 gives 0.
        this.activeTicks = Math.max(0L, this.activeTicks + ticks);
    }

    // ============================================================ groups

    public Firsts firsts() {
        return firsts;
    }

    public Home home() {
        return home;
    }

    public Routine routine() {
        return routine;
    }

    public Works works() {
        return works;
    }

    public Words words() {
        return words;
    }

    public Habits habits() {
        return habits;
    }

    public Reactions reactions() {
        return reactions;
    }

    // ============================================================ shortcuts into the groups

    public List<BedRecord> beds() { return home.beds; }
    /**
     * These return the live collections held by the groups, not copies, so a caller that adds
     * through them bypasses the capping done by the count and record methods.
     */
    public List<SleepRecord> recentSleeps() { return home.recentSleeps; }
    public Optional<GlobalPos> hearthOverride() { return home.hearthOverride(); }
    public List<DoorRecord> hearthDoor() { return home.hearthDoors; }
    public List<Haunt> haunts() { return routine.haunts; }
    public List<NightCell> nightCells() { return routine.nightCells; }
    public List<Mark> marks() { return routine.marks; }
    public List<GhostTrack> tracks() { return routine.tracks; }
    public List<TurnCell> turns() { return routine.turns; }
    public Map<ResourceLocation, Integer> palette() { return works.palette; }
    public Set<ResourceLocation> placedTypes() { return works.placedTypes; }
    public List<SignRecord> signs() { return works.signs; }
    public List<BookRecord> books() { return works.books; }
    public List<AnvilName> anvilNames() { return works.anvilNames; }
    public List<ChatLine> chat() { return words.chat; }
    public List<HeardLine> heard() { return words.heard; }
    public Map<String, Integer> vocabulary() { return words.vocabulary; }
    public List<Pet> beloved() { return beloved; }
    public List<Ending> endings() { return endings; }
    public List<OreRecord> oreLog() { return works.oreLog; }
    public List<Prediction> predictions() { return predictions; }
    public Map<String, Integer> tallies() { return tallies; }
    public Map<String, Flag> flags() { return flags; }

    // ============================================================ the beloved

    public Optional<Pet> pet(UUID uuid) {
        // Linear scan by UUID; the first match is returned.
        for (Pet pet : beloved) {
            if (pet.uuid().equals(uuid)) {
                return Optional.of(pet);
            }
        }
        return Optional.empty();
    }

    /** Record a newly named pet, or rename a known one. Past {@link #MAX_BELOVED}
     *  the first dead pet other than the new one is dropped, otherwise the oldest
     *  entry. The just-recorded pet is never evicted. */
    public Pet recordPet(UUID uuid, ResourceLocation type, String name, GlobalPos namedAt,
                         long day) {
        // A known UUID is only renamed; its type, naming place and day, and its alive or dead
        // state, stay as they were.
        Optional<Pet> existing = pet(uuid);
        if (existing.isPresent()) {
            Pet pet = existing.get();
            pet.setName(name);
            return pet;
        }
        // New pets start alive with no death position and death day -1; the name is clipped to 64
        // chars, as setName does.
        Pet pet = new Pet(uuid, type, clip(name, 64), true, Optional.empty(), -1L,
                Optional.of(namedAt), day);
        beloved.add(pet);
        // Eviction runs after the add, so the new pet sits at the end. With 16 pets, the third of
        // them dead, adding a seventeenth drops that dead one; with all alive, index 0 goes.
        if (beloved.size() > MAX_BELOVED) {
            Iterator<Pet> it = beloved.iterator();
            boolean removed = false;
            while (it.hasNext()) {
                Pet p = it.next();
                if (!p.alive() && p != pet) {
                    it.remove();
                    removed = true;
                    break;
                }
            }
            // No dead pet was found, so the oldest entry goes; it cannot be the new pet because
            // the list holds at least seventeen entries here.
            if (!removed) {
                beloved.remove(0);
            }
        }
        return pet;
    }

    public List<Pet> livingPets() {
        // Snapshot from Stream.toList, unmodifiable and unaffected by later changes to beloved.
        return beloved.stream().filter(Pet::alive).toList();
    }

    // ============================================================ endings

    public void addEnding(Ending ending) {
        // The oldest ending drops when a seventeenth is added.
        addCapped(endings, ending, MAX_ENDINGS);
    }

    /** Total deaths counted in the habits. */
    public int deathCount() {
        // Reads Habits.deaths, which countDeath raises; the TALLY_DIED tally is a separate counter
        // and is not consulted.
        return habits.deaths;
    }

    // ============================================================ predictions

    public void addPrediction(Prediction prediction) {
        // Dropping the oldest shifts every index a caller holds for fulfilPrediction down by one.
        addCapped(predictions, prediction, MAX_PREDICTIONS);
    }

    public void fulfilPrediction(int index) {
        if (index >= 0 && index < predictions.size()) {
            Prediction p = predictions.get(index);
            // Prediction is a record, so the entry is replaced at the same index by a copy with
            // fulfilled set to true; position and size do not change, and an index outside the
            // list does nothing.
            predictions.set(index, new Prediction(p.day(), p.hour(), p.place(), p.text(), true));
        }
    }

    // ============================================================ tallies / flags

    public int tally(String key) {
        // A missing key reads as 0 without being inserted.
        return tallies.getOrDefault(key, 0);
    }

    public int bumpTally(String key) {
        return bumpTally(key, 1);
    }

    public int bumpTally(String key, int amount) {
        // Creates the tally at amount if absent, otherwise adds to it, and returns the new total;
        // a negative amount lowers it, and no entry is removed or capped here.
        return tallies.merge(key, amount, Integer::sum);
    }

    public boolean hasFlag(String key) {
        // Presence only: a flag set with value 0 still counts as set.
        return flags.containsKey(key);
    }

    public Optional<Flag> flag(String key) {
        return Optional.ofNullable(flags.get(key));
    }

    public void setFlag(String key) {
        // Stores a zero-valued Flag with empty texts, for flags used as plain markers.
        setFlag(key, new Flag(0L, 0L, "", ""));
    }

    public void setFlag(String key, long value) {
        setFlag(key, new Flag(value, 0L, "", ""));
    }

    public void setFlag(String key, Flag flag) {
        // Only a key not yet present can trigger eviction, and only when 64 keys are already
        // stored; the first key in insertion order goes.
        if (!flags.containsKey(key) && flags.size() >= MAX_FLAGS) {
            Iterator<String> it = flags.keySet().iterator();
            if (it.hasNext()) {
                it.next();
                it.remove();
            }
        }
        // Re-setting an existing key replaces its Flag but, as LinkedHashMap does, keeps its old
        // position, so refreshing a flag does not protect it from eviction.
        flags.put(key, flag);
    }

    public void clearFlag(String key) {
        // Removing an absent key does nothing.
        flags.remove(key);
    }

    // ============================================================ records

    public record FirstBlock(ResourceLocation block, GlobalPos pos, long day) {
    }

    public record FirstName(String name, ResourceLocation entityType, GlobalPos pos, long day) {
    }

    public record FirstSign(List<String> lines, GlobalPos pos, long day) {
        /**
         * Makes an unmodifiable copy of the lines, so later changes to the caller's list do not
         * reach the record; List.copyOf throws on a null line.
         */
        public FirstSign {
            lines = List.copyOf(lines);
        }
    }

    public record FirstPlace(GlobalPos pos, long day) {
    }

    public record FirstDeath(GlobalPos pos, String messageKey, long day) {
    }

    public record SleepRecord(GlobalPos pos, long day, int hour) {
    }

    /**
     * hash is the identity Works uses to skip repeats; title and excerpt are not compared.
     */
    public record BookRecord(String title, String excerpt, int hash, long day) {
    }

    public record AnvilName(String name, ResourceLocation item, long day) {
    }

    public record ChatLine(long day, String text) {
    }

    public record HeardLine(UUID speaker, String speakerName, long day, String text) {
    }

    public record SignRecord(GlobalPos pos, List<String> lines, long day) {
        /**
         * Keeps at most the first MAX_SIGN_LINES lines and copies them into an unmodifiable list.
         */
        public SignRecord {
            lines = List.copyOf(lines.size() > MAX_SIGN_LINES
                    ? lines.subList(0, MAX_SIGN_LINES) : lines);
        }

        /** The sign's first non-blank line. */
        public String firstLine() {
            // Empty and whitespace-only lines are skipped; an all-blank sign gives the empty
            // string.
            for (String line : lines) {
                if (!line.isBlank()) {
                    return line;
                }
            }
            return "";
        }
    }

    public record OreRecord(GlobalPos pos, ResourceLocation ore, long day) {
    }

    /**
     * Immutable; fulfilPrediction replaces it rather than editing it.
     */
    public record Prediction(long day, int hour, String place, String text, boolean fulfilled) {
    }

    /**
     * Generic payload; setFlag(String) and setFlag(String, long) fill the unused parts with 0 and
     * empty strings.
     */
    public record Flag(long value, long extra, String text, String text2) {
    }

    // ============================================================ ghost tracks

    /** One sampled movement point; positions are offsets from the track origin. */
    public record TrackPoint(float dx, float dy, float dz, float yaw, float pitch, byte flags) {
        /**
         * One bit per flag; several can be OR-ed into the flags byte.
         */
        public static final byte SWING = 1, SNEAK = 2, SPRINT = 4, ON_GROUND = 8;

        public boolean has(byte flag) {
            // True if any bit of the argument is set: flags = SNEAK | ON_GROUND (10) answers true
            // for SNEAK and false for SPRINT, and a combined argument asks whether any of its bits
            // is set.
            return (flags & flag) != 0;
        }
    }

    public record GhostTrack(long startDay, int startHour, ResourceKey<Level> dimension,
                             ResourceLocation heldItem, double originX, double originY,
                             double originZ, List<TrackPoint> points) {
        public GhostTrack {
            // Keeps the first MAX_TRACK_POINTS points, dropping the end of a longer recording, and
            // stores an unmodifiable copy.
            points = List.copyOf(points.size() > MAX_TRACK_POINTS
                    ? points.subList(0, MAX_TRACK_POINTS) : points);
        }
    }

    public record Ending(GlobalPos pos, String messageKey, String cause, long day,
                         ResourceLocation heldItem, String lastChat, double originX,
                         double originY, double originZ, List<TrackPoint> track) {
        public Ending {
            // Unlike GhostTrack, keeps the last MAX_DEATH_TRACK_POINTS points: a 50-point track
            // keeps indexes 20 to 49.
            track = List.copyOf(track.size() > MAX_DEATH_TRACK_POINTS
                    ? track.subList(track.size() - MAX_DEATH_TRACK_POINTS, track.size()) : track);
        }
    }

    // ============================================================ live structures

    /** Mutable bed record — count and last-day update in place. */
    public static final class BedRecord {
        private final GlobalPos pos;
        private int sleeps;
        private final long firstDay;
        private long lastDay;

        public BedRecord(GlobalPos pos, int sleeps, long firstDay, long lastDay) {
            this.pos = pos;
            this.sleeps = sleeps;
            this.firstDay = firstDay;
            this.lastDay = lastDay;
        }

        public GlobalPos pos() { return pos; }
        public int sleeps() { return sleeps; }
        public long firstDay() { return firstDay; }
        public long lastDay() { return lastDay; }

        /**
         * Called by Home.countSleep, including for a bed it just created with 0 sleeps, so a new
         * bed ends with sleeps 1 and lastDay equal to firstDay.
         */
        public void countSleep(long day) {
            sleeps++;
            lastDay = day;
        }
    }

    /**
     * Hearth door keyed by position; Home.countDoorOpen creates it with opens already at 1.
     */
    public static final class DoorRecord {
        private final GlobalPos pos;
        private int opens;

        public DoorRecord(GlobalPos pos, int opens) {
            this.pos = pos;
            this.opens = opens;
        }

        public GlobalPos pos() { return pos; }
        public int opens() { return opens; }
        public void countOpen() { opens++; }
    }

    /**
     * Hour-of-day histogram for one 128-block region in one dimension, kept by
     * Routine.sampleHaunt.
     */
    public static final class Haunt {
        private final ResourceKey<Level> dimension;
        private final long region;
        private final int[] hours; // 24
        private long lastDay;

        public Haunt(ResourceKey<Level> dimension, long region, int[] hours, long lastDay) {
            this.dimension = dimension;
            this.region = region;
            // Arrays.copyOf pads a shorter array with zeros and cuts a longer one, so hours always
            // has 24 slots and is not shared with the caller.
            this.hours = Arrays.copyOf(hours, 24);
            this.lastDay = lastDay;
        }

        public ResourceKey<Level> dimension() { return dimension; }
        public long region() { return region; }
        /**
         * Returns the live array; writes through it change the haunt and its total.
         */
        public int[] hours() { return hours; }
        public long lastDay() { return lastDay; }

        /**
         * Sum of the 24 hour slots; Routine uses it both to evict the smallest haunt and to pick
         * topHaunt.
         */
        public int total() {
            int sum = 0;
            for (int h : hours) {
                sum += h;
            }
            return sum;
        }

        public void sample(int hour, long day) {
            // floorMod folds any hour into 0..23: -1 counts at 23 and 25 at 1.
            hours[Math.floorMod(hour, 24)]++;
            lastDay = day;
        }
    }

    /**
     * Sample count for one 16-block column cell in one dimension; Routine.sampleNight creates it
     * at 1.
     */
    public static final class NightCell {
        private final ResourceKey<Level> dimension;
        private final long cell;
        private int samples;

        public NightCell(ResourceKey<Level> dimension, long cell, int samples) {
            this.dimension = dimension;
            this.cell = cell;
            this.samples = samples;
        }

        public ResourceKey<Level> dimension() { return dimension; }
        public long cell() { return cell; }
        public int samples() { return samples; }
        public void sample() { samples++; }
    }

    /** A spot the player stood still at: total seconds there, and a time-weighted
     *  circular average of the facing yaw (so north-wrap averages correctly). */
    public static final class Mark {
        private final GlobalPos pos;
        private int seconds;
        private float yaw;
        private long lastDay;

        public Mark(GlobalPos pos, int seconds, float yaw, long lastDay) {
            this.pos = pos;
            this.seconds = seconds;
            this.yaw = yaw;
            this.lastDay = lastDay;
        }

        public GlobalPos pos() { return pos; }
        public int seconds() { return seconds; }
        public float yaw() { return yaw; }
        public long lastDay() { return lastDay; }

        public void addStillness(int addSeconds, float facingYaw, long day) {
            // Zero or negative durations are ignored, which also keeps the weight below from
            // computing 0 / 0 on a new mark.
            if (addSeconds <= 0) {
                return;
            }
            // Share of the new stay in the total time: a first stay on a new mark (0 seconds) gets
            // weight 1 and takes the facing yaw outright.
            float weight = (float) addSeconds / (seconds + addSeconds);
            // Signed shortest turn from the stored yaw to the facing yaw, in [-180, 180); adding
            // 540 makes Java's possibly negative remainder positive before the shift.
            float delta = ((facingYaw - yaw) % 360f + 540f) % 360f - 180f;
            // Moves the average part way along that turn and wraps into [0, 360). Yaw 350 with 10
            // seconds, then 10 more seconds facing 10: weight 0.5, delta 20, new yaw 0 rather than
            // the 180 a plain average gives.
            yaw = ((yaw + delta * weight) % 360f + 360f) % 360f;
            seconds += addSeconds;
            lastDay = day;
        }
    }

    /** Exit counts per direction for a 4-block cell entered from a given direction. */
    public static final class TurnCell {
        /**
         * Direction codes index exits; a TurnCell is kept per dimension, cell and entry direction,
         * so one cell has a separate record for each direction it was entered from.
         */
        public static final int NORTH = 0, EAST = 1, SOUTH = 2, WEST = 3, UP = 4, DOWN = 5;
        private final ResourceKey<Level> dimension;
        private final long cell;
        private final int entry;
        private final int[] exits; // 6

        public TurnCell(ResourceKey<Level> dimension, long cell, int entry, int[] exits) {
            this.dimension = dimension;
            this.cell = cell;
            // Out-of-range entry codes clamp into 0..5, e.g. 9 becomes DOWN.
            this.entry = Math.max(0, Math.min(5, entry));
            // Padded or cut to six slots and not shared with the caller.
            this.exits = Arrays.copyOf(exits, 6);
        }

        public ResourceKey<Level> dimension() { return dimension; }
        public long cell() { return cell; }
        public int entry() { return entry; }
        public int[] exits() { return exits; }

        /**
         * Sum of exit counts, i.e. passes through this cell from this entry; Routine evicts the
         * record with the lowest.
         */
        public int visits() {
            int sum = 0;
            for (int e : exits) {
                sum += e;
            }
            return sum;
        }

        public void countExit(int direction) {
            // Clamps like entry, so -1 counts as NORTH and 7 as DOWN.
            exits[Math.max(0, Math.min(5, direction))]++;
        }
    }

    /**
     * Named animal kept in beloved; identity is the UUID, while the name can change and the death
     * fields are filled by markDead.
     */
    public static final class Pet {
        private final UUID uuid;
        private final ResourceLocation type;
        private String name;
        private boolean alive;
        private Optional<GlobalPos> deathPos;
        private long deathDay;
        private final Optional<GlobalPos> namedPos;
        private final long namedDay;

        public Pet(UUID uuid, ResourceLocation type, String name, boolean alive,
                   Optional<GlobalPos> deathPos, long deathDay, Optional<GlobalPos> namedPos,
                   long namedDay) {
            this.uuid = uuid;
            this.type = type;
            // The constructor stores the name as given; setName and recordPet clip it to 64 chars.
            this.name = name;
            this.alive = alive;
            this.deathPos = deathPos;
            this.deathDay = deathDay;
            this.namedPos = namedPos;
            this.namedDay = namedDay;
        }

        public UUID uuid() { return uuid; }
        public ResourceLocation type() { return type; }
        public String name() { return name; }
        public void setName(String name) { this.name = clip(name, 64); }
        public boolean alive() { return alive; }
        public Optional<GlobalPos> deathPos() { return deathPos; }
        public long deathDay() { return deathDay; }
        public Optional<GlobalPos> namedPos() { return namedPos; }
        public long namedDay() { return namedDay; }

        /**
         * The pet stays in beloved after death; being dead makes it the first eviction choice in
         * recordPet and hides it from livingPets.
         */
        public void markDead(GlobalPos pos, long day) {
            alive = false;
            deathPos = Optional.of(pos);
            deathDay = day;
        }
    }

    /**
     * Opened-container counter keyed by position; the block id is the one seen on the first open
     * and is not updated.
     */
    public static final class ContainerRecord {
        private final GlobalPos pos;
        private final ResourceLocation block;
        private int opens;

        public ContainerRecord(GlobalPos pos, ResourceLocation block, int opens) {
            this.pos = pos;
            this.block = block;
            this.opens = opens;
        }

        public GlobalPos pos() { return pos; }
        public ResourceLocation block() { return block; }
        public int opens() { return opens; }
        public void countOpen() { opens++; }
    }

    /**
     * Counter per packed cell and dimension; the cell is a 16-block column key or a 4-block cube
     * key depending on which Habits list holds it.
     */
    public static final class CellCount {
        private final ResourceKey<Level> dimension;
        private final long cell;
        private int count;

        public CellCount(ResourceKey<Level> dimension, long cell, int count) {
            this.dimension = dimension;
            this.cell = cell;
            this.count = count;
        }

        public ResourceKey<Level> dimension() { return dimension; }
        public long cell() { return cell; }
        public int count() { return count; }
        public void increment() { count++; }
    }

    /** Fixed-capacity ring of packed longs; contains is a linear scan. */
    public static final class LongRing {
        /**
         * values is written in a circle; head is the slot the next add writes to, and size stops
         * growing at the capacity.
         */
        private final long[] values;
        private int head;
        private int size;

        public LongRing(int capacity) {
            // Capacity below 1 is raised to 1 so the modulo in add never divides by zero.
            this.values = new long[Math.max(1, capacity)];
        }

        /**
         * Rebuilds a ring from an oldest-first array by replaying add, so an array longer than the
         * capacity keeps only its last capacity values.
         */
        LongRing(int capacity, long[] ordered) {
            this(capacity);
            for (long v : ordered) {
                add(v);
            }
        }

        public void add(long value) {
            values[head] = value;
            head = (head + 1) % values.length;
            // Capacity 3 after adds 1, 2, 3, 4: values [4, 2, 3], head 1, size 3.
            size = Math.min(size + 1, values.length);
        }

        public int size() { return size; }

        public boolean contains(long value) {
            // Scanning the first size slots is enough: before the first wrap those are exactly the
            // filled slots, and after it size equals the capacity; unwritten zero slots are never
            // matched.
            for (int i = 0; i < size; i++) {
                if (values[i] == value) {
                    return true;
                }
            }
            return false;
        }

        /** Chronological (oldest first) copy. */
        public long[] toArray() {
            long[] out = new long[size];
            // Until the ring is full the oldest value sits at slot 0; after that it sits at head,
            // the next slot to be overwritten. The example above gives [2, 3, 4].
            int start = size < values.length ? 0 : head;
            for (int i = 0; i < size; i++) {
                out[i] = values[(start + i) % values.length];
            }
            return out;
        }
    }

    // ============================================================ firsts

    /** Write-once firsts. Every {@code record*} is first-wins and reports whether
     *  it stored the value. */
    public static final class Firsts {
        /**
         * Each stays empty until its record method first runs; the codec constructor may start
         * them filled.
         */
        private Optional<ResourceLocation> spawnBiome;
        private Optional<FirstBlock> firstBroken;
        private Optional<FirstBlock> firstPlaced;
        private Optional<FirstName> firstName;
        private Optional<FirstSign> firstSign;
        private Optional<FirstPlace> firstBed;
        private Optional<FirstDeath> firstDeath;
        private Optional<Long> firstNightSurvived;

        public Firsts() {
            this(Optional.empty(), Optional.empty(), Optional.empty(), Optional.empty(),
                    Optional.empty(), Optional.empty(), Optional.empty(), Optional.empty());
        }

        Firsts(Optional<ResourceLocation> spawnBiome, Optional<FirstBlock> firstBroken,
               Optional<FirstBlock> firstPlaced, Optional<FirstName> firstName,
               Optional<FirstSign> firstSign, Optional<FirstPlace> firstBed,
               Optional<FirstDeath> firstDeath, Optional<Long> firstNightSurvived) {
            this.spawnBiome = spawnBiome;
            this.firstBroken = firstBroken;
            this.firstPlaced = firstPlaced;
            this.firstName = firstName;
            this.firstSign = firstSign;
            this.firstBed = firstBed;
            this.firstDeath = firstDeath;
            this.firstNightSurvived = firstNightSurvived;
        }

        public Optional<ResourceLocation> spawnBiome() { return spawnBiome; }
        public Optional<FirstBlock> firstBroken() { return firstBroken; }
        public Optional<FirstBlock> firstPlaced() { return firstPlaced; }
        public Optional<FirstName> firstName() { return firstName; }
        public Optional<FirstSign> firstSign() { return firstSign; }
        public Optional<FirstPlace> firstBed() { return firstBed; }
        public Optional<FirstDeath> firstDeath() { return firstDeath; }
        public Optional<Long> firstNightSurvived() { return firstNightSurvived; }

        /**
         * Each record method returns true only on the call that stores the value, so a caller can
         * react to the first occurrence exactly once; Optional.of throws if given null.
         */
        public boolean recordSpawnBiome(ResourceLocation biome) {
            if (spawnBiome.isPresent()) {
                return false;
            }
            spawnBiome = Optional.of(biome);
            return true;
        }

        public boolean recordFirstBroken(FirstBlock value) {
            if (firstBroken.isPresent()) {
                return false;
            }
            firstBroken = Optional.of(value);
            return true;
        }

        public boolean recordFirstPlaced(FirstBlock value) {
            if (firstPlaced.isPresent()) {
                return false;
            }
            firstPlaced = Optional.of(value);
            return true;
        }

        public boolean recordFirstName(FirstName value) {
            if (firstName.isPresent()) {
                return false;
            }
            firstName = Optional.of(value);
            return true;
        }

        public boolean recordFirstSign(FirstSign value) {
            if (firstSign.isPresent()) {
                return false;
            }
            firstSign = Optional.of(value);
            return true;
        }

        public boolean recordFirstBed(FirstPlace value) {
            if (firstBed.isPresent()) {
                return false;
            }
            firstBed = Optional.of(value);
            return true;
        }

        public boolean recordFirstDeath(FirstDeath value) {
            if (firstDeath.isPresent()) {
                return false;
            }
            firstDeath = Optional.of(value);
            return true;
        }

        /**
         * Stores the day; later nights leave it unchanged.
         */
        public boolean recordFirstNightSurvived(long day) {
            if (firstNightSurvived.isPresent()) {
                return false;
            }
            firstNightSurvived = Optional.of(day);
            return true;
        }
    }

    // ============================================================ home — beds, hearth, doors

    /** Beds, recent sleeps, the hearth and its doors. */
    public static final class Home {
        /**
         * Package-private so Ledger's shortcut getters can return these lists directly.
         */
        final List<BedRecord> beds;
        final List<SleepRecord> recentSleeps;
        private Optional<GlobalPos> hearthOverride;
        final List<DoorRecord> hearthDoors;
        private Optional<GlobalPos> frontDoor;

        public Home() {
            this(new ArrayList<>(), new ArrayList<>(), Optional.empty(), new ArrayList<>(),
                    Optional.empty());
        }

        Home(List<BedRecord> beds, List<SleepRecord> recentSleeps,
             Optional<GlobalPos> hearthOverride, List<DoorRecord> hearthDoors,
             Optional<GlobalPos> frontDoor) {
            // Each list goes through LedgerCodecs.mutableTail with its own cap, as in Ledger's
            // constructor.
            this.beds = LedgerCodecs.mutableTail(beds, MAX_BEDS);
            this.recentSleeps = LedgerCodecs.mutableTail(recentSleeps, MAX_RECENT_SLEEPS);
            this.hearthOverride = hearthOverride;
            this.hearthDoors = LedgerCodecs.mutableTail(hearthDoors, MAX_HEARTH_DOORS);
            this.frontDoor = frontDoor;
        }

        public List<BedRecord> beds() { return beds; }
        public List<SleepRecord> recentSleeps() { return recentSleeps; }
        public Optional<GlobalPos> hearthOverride() { return hearthOverride; }

        /**
         * Null clears the override; setFrontDoor below treats null the same way.
         */
        public void setHearthOverride(@Nullable GlobalPos pos) { hearthOverride = Optional.ofNullable(pos); }

        public List<DoorRecord> hearthDoors() { return hearthDoors; }
        public Optional<GlobalPos> frontDoor() { return frontDoor; }

        public void setFrontDoor(@Nullable GlobalPos pos) { frontDoor = Optional.ofNullable(pos); }

        /**
         * Exact GlobalPos match, so dimension and block position must both agree.
         */
        public Optional<BedRecord> bed(GlobalPos pos) {
            for (BedRecord bed : beds) {
                if (bed.pos().equals(pos)) {
                    return Optional.of(bed);
                }
            }
            return Optional.empty();
        }

        /** Count a sleep; returns the (new or existing) record. Full table at a new
         *  bed evicts the fewest-sleeps bed (first lowest on ties). */
        public BedRecord countSleep(GlobalPos pos, long day, int hour) {
            // Every call logs a SleepRecord first, even at a new bed, so recentSleeps holds the
            // last ten sleeps wherever they happened.
            addCapped(recentSleeps, new SleepRecord(pos, day, hour), MAX_RECENT_SLEEPS);
            BedRecord bed = bed(pos).orElse(null);
            if (bed == null) {
                // A new bed starts at 0 sleeps with first and last day set to day; countSleep
                // below brings it to 1.
                bed = new BedRecord(pos, 0, day, day);
                beds.add(bed);
                if (beds.size() > MAX_BEDS) {
                    BedRecord added = bed;
                    // The new bed is excluded, so eviction picks among the older beds by fewest
                    // sleeps; remove matches by identity because BedRecord does not override
                    // equals.
                    beds.stream().filter(b -> b != added)
                            .min(Comparator.comparingInt(BedRecord::sleeps))
                            .ifPresent(beds::remove);
                }
            }
            bed.countSleep(day);
            return bed;
        }

        /** Count a hearth-door open; full table evicts the least-opened door. */
        public DoorRecord countDoorOpen(GlobalPos pos) {
            // Known door: count it and return; GlobalPos equality covers both dimension and
            // position.
            for (DoorRecord door : hearthDoors) {
                if (door.pos().equals(pos)) {
                    door.countOpen();
                    return door;
                }
            }
            // A new door starts at 1 and, if the table is then over its cap, the least-opened
            // other door is dropped.
            DoorRecord door = new DoorRecord(pos, 1);
            hearthDoors.add(door);
            if (hearthDoors.size() > MAX_HEARTH_DOORS) {
                hearthDoors.stream().filter(d -> d != door)
                        .min(Comparator.comparingInt(DoorRecord::opens))
                        .ifPresent(hearthDoors::remove);
            }
            return door;
        }

        public Optional<DoorRecord> mostOpenedDoor() {
            // Empty when no door has been counted.
            return hearthDoors.stream().max(Comparator.comparingInt(DoorRecord::opens));
        }
    }

    // ============================================================ routine — haunts, night cells, marks, tracks, turns

    /** Where the player spends which hours, where nights are spent, the spots
     *  they stand still at, recorded walks, and the exits taken at corners. */
    public static final class Routine {
        final List<Haunt> haunts;
        final List<NightCell> nightCells;
        final List<Mark> marks;
        final List<GhostTrack> tracks;
        final List<TurnCell> turns;

        public Routine() {
            this(new ArrayList<>(), new ArrayList<>(), new ArrayList<>(), new ArrayList<>(),
                    new ArrayList<>());
        }

        Routine(List<Haunt> haunts, List<NightCell> nightCells, List<Mark> marks,
                List<GhostTrack> tracks, List<TurnCell> turns) {
            // Each list passes through mutableTail with its cap.
            this.haunts = LedgerCodecs.mutableTail(haunts, MAX_HAUNTS);
            this.nightCells = LedgerCodecs.mutableTail(nightCells, MAX_NIGHT_CELLS);
            this.marks = LedgerCodecs.mutableTail(marks, MAX_MARKS);
            this.tracks = LedgerCodecs.mutableTail(tracks, MAX_TRACKS);
            this.turns = LedgerCodecs.mutableTail(turns, MAX_TURN_CELLS);
        }

        public List<Haunt> haunts() { return haunts; }
        public List<NightCell> nightCells() { return nightCells; }
        public List<Mark> marks() { return marks; }
        public List<GhostTrack> tracks() { return tracks; }
        public List<TurnCell> turns() { return turns; }

        /** One sample into region and hour. Full table at a new region evicts the
         *  haunt with the fewest samples (first lowest on ties). */
        public Haunt sampleHaunt(ResourceKey<Level> dimension, BlockPos pos, int hour, long day) {
            // Haunts are keyed by dimension and 128-block region; the region key alone repeats
            // across dimensions, so both are compared.
            long region = regionKey(pos);
            for (Haunt haunt : haunts) {
                if (haunt.region() == region && haunt.dimension().equals(dimension)) {
                    haunt.sample(hour, day);
                    return haunt;
                }
            }
            // A new haunt takes its first sample before eviction, so its total is 1 when the
            // smallest other haunt is chosen.
            Haunt haunt = new Haunt(dimension, region, new int[24], day);
            haunt.sample(hour, day);
            haunts.add(haunt);
            if (haunts.size() > MAX_HAUNTS) {
                haunts.stream().filter(h -> h != haunt).min(Comparator.comparingInt(Haunt::total))
                        .ifPresent(haunts::remove);
            }
            return haunt;
        }

        public Optional<Haunt> topHaunt() {
            // Haunt with the largest total over all hours; empty when none exist.
            return haunts.stream().max(Comparator.comparingInt(Haunt::total));
        }

        /** One sample into the night cell map (eviction keyed on samples). */
        public NightCell sampleNight(ResourceKey<Level> dimension, BlockPos pos) {
            // Night cells use 16-block columns, so height does not split them.
            long cell = cell16Key(pos);
            for (NightCell nc : nightCells) {
                if (nc.cell() == cell && nc.dimension().equals(dimension)) {
                    nc.sample();
                    return nc;
                }
            }
            // New cells start at 1 sample and are excluded from the eviction that follows.
            NightCell nc = new NightCell(dimension, cell, 1);
            nightCells.add(nc);
            if (nightCells.size() > MAX_NIGHT_CELLS) {
                nightCells.stream().filter(c -> c != nc)
                        .min(Comparator.comparingInt(NightCell::samples))
                        .ifPresent(nightCells::remove);
            }
            return nc;
        }

        /** A stop event: adds stillness to the mark at that position, creating it
         *  if needed (never overwrites an earlier stay). */
        public Mark addMark(GlobalPos pos, int seconds, float yaw, long day) {
            // Matching is on the exact block position and dimension, so a stop one block away
            // starts a separate mark.
            for (Mark mark : marks) {
                if (mark.pos().equals(pos)) {
                    mark.addStillness(seconds, yaw, day);
                    return mark;
                }
            }
            // A new mark starts with 0 seconds so addStillness gives it full weight; if seconds is
            // zero or negative it stays at 0 and becomes the likeliest eviction candidate.
            Mark mark = new Mark(pos, 0, yaw, day);
            mark.addStillness(seconds, yaw, day);
            marks.add(mark);
            if (marks.size() > MAX_MARKS) {
                // Evicts the other mark with the fewest seconds.
                marks.stream().filter(m -> m != mark).min(Comparator.comparingInt(Mark::seconds))
                        .ifPresent(marks::remove);
            }
            return mark;
        }

        public List<Mark> topMarks(int limit) {
            // Longest stays first; Stream.sorted is stable here, so ties keep list order, and
            // limit throws on a negative value.
            return marks.stream().sorted(Comparator.comparingInt(Mark::seconds).reversed())
                    .limit(limit).toList();
        }

        public void addTrack(GhostTrack track) {
            // The oldest recording drops when a seventh is added.
            addCapped(tracks, track, MAX_TRACKS);
        }

        public TurnCell countTurn(ResourceKey<Level> dimension, BlockPos pos, int entry, int exit) {
            // Turn cells use 4-block cubes and are matched on dimension, cell and entry direction
            // together.
            long cell = cell4Key(pos);
            for (TurnCell tc : turns) {
                if (tc.cell() == cell && tc.entry() == entry && tc.dimension().equals(dimension)) {
                    tc.countExit(exit);
                    return tc;
                }
            }
            // A new record starts with one exit counted, so its visits is 1 when eviction picks
            // the least-visited other record.
            TurnCell tc = new TurnCell(dimension, cell, entry, new int[6]);
            tc.countExit(exit);
            turns.add(tc);
            if (turns.size() > MAX_TURN_CELLS) {
                turns.stream().filter(t -> t != tc).min(Comparator.comparingInt(TurnCell::visits))
                        .ifPresent(turns::remove);
            }
            return tc;
        }

        /**
         * Read-only lookup with the same key as countTurn; nothing is created or counted.
         */
        public Optional<TurnCell> turnCell(ResourceKey<Level> dimension, BlockPos pos, int entry) {
            long cell = cell4Key(pos);
            for (TurnCell tc : turns) {
                if (tc.cell() == cell && tc.entry() == entry && tc.dimension().equals(dimension)) {
                    return Optional.of(tc);
                }
            }
            return Optional.empty();
        }
    }

    // ============================================================ works — palette, signs, books, ore log

    /** What the player builds and makes: placed-block palette, signs, books,
     *  anvil names, a per-dimension ring of dug positions, and found ores. */
    public static final class Works {
        /**
         * palette counts placements per block id and is trimmed by incrementCapped; placedTypes
         * records distinct ids and never removes any.
         */
        final Map<ResourceLocation, Integer> palette;
        final Set<ResourceLocation> placedTypes;
        final List<SignRecord> signs;
        final List<BookRecord> books;
        final List<AnvilName> anvilNames;
        final Map<ResourceKey<Level>, LongRing> dugLog;
        final List<OreRecord> oreLog;

        public Works() {
            this(new LinkedHashMap<>(), new LinkedHashSet<>(), new ArrayList<>(), new ArrayList<>(),
                    new ArrayList<>(), new LinkedHashMap<>(), new ArrayList<>());
        }

        Works(Map<ResourceLocation, Integer> palette, Set<ResourceLocation> placedTypes,
              List<SignRecord> signs, List<BookRecord> books, List<AnvilName> anvilNames,
              Map<ResourceKey<Level>, LongRing> dugLog, List<OreRecord> oreLog) {
            // Maps and the set are copied into linked collections, keeping the source order that
            // incrementCapped's tie-break and recordDug's dimension eviction rely on.
            this.palette = new LinkedHashMap<>(palette);
            this.placedTypes = new LinkedHashSet<>(placedTypes);
            this.signs = LedgerCodecs.mutableTail(signs, MAX_SIGNS);
            this.books = LedgerCodecs.mutableTail(books, MAX_BOOKS);
            this.anvilNames = LedgerCodecs.mutableTail(anvilNames, MAX_ANVIL_NAMES);
            this.dugLog = new LinkedHashMap<>(dugLog);
            this.oreLog = LedgerCodecs.mutableTail(oreLog, MAX_ORE_LOG);
        }

        public Map<ResourceLocation, Integer> palette() { return palette; }
        public Set<ResourceLocation> placedTypes() { return placedTypes; }
        public List<SignRecord> signs() { return signs; }
        public List<BookRecord> books() { return books; }
        public List<AnvilName> anvilNames() { return anvilNames; }
        public List<OreRecord> oreLog() { return oreLog; }

        /** Count a placed block under its registry id (caps bound both the counter
         *  map and the never-shrink distinct-types set). */
        public void countPlaced(ResourceLocation block) {
            // A block whose palette entry was evicted restarts at 1 when placed again.
            incrementCapped(palette, block, 1, MAX_PALETTE);
            // Once 512 distinct ids are stored, new ids are no longer added; existing ones stay.
            if (!placedTypes.contains(block) && placedTypes.size() < MAX_PLACED_TYPES) {
                placedTypes.add(block);
            }
        }

        public List<ResourceLocation> topPalette(int limit) {
            // Highest count first; ties keep map order because the sort is stable.
            return palette.entrySet().stream()
                    .sorted(Map.Entry.<ResourceLocation, Integer>comparingByValue().reversed())
                    .limit(limit).map(Map.Entry::getKey).toList();
        }

        /** Top palette blocks excluding plants ({@link Plants#isPlant}). */
        public List<ResourceLocation> topBuilding(int limit) {
            // Same ordering as topPalette after dropping ids that Plants.isPlant accepts.
            return palette.entrySet().stream()
                    .filter(e -> !Plants.isPlant(e.getKey()))
                    .sorted(Map.Entry.<ResourceLocation, Integer>comparingByValue().reversed())
                    .limit(limit).map(Map.Entry::getKey).toList();
        }

        /** Record a sign, replacing any earlier record at the same position. */
        public void recordSign(SignRecord sign) {
            // Removing first and then appending moves a re-recorded sign to the newest end, so
            // addCapped drops it last.
            signs.removeIf(s -> s.pos().equals(sign.pos()));
            addCapped(signs, sign, MAX_SIGNS);
        }

        public boolean knowsBook(int hash) {
            // Books are identified only by hash, so two different books with equal hashes count as
            // the same.
            for (BookRecord book : books) {
                if (book.hash() == hash) {
                    return true;
                }
            }
            return false;
        }

        public void recordBook(BookRecord book) {
            // An already-known book is neither added nor moved.
            if (!knowsBook(book.hash())) {
                addCapped(books, book, MAX_BOOKS);
            }
        }

        public void recordAnvilName(AnvilName name) {
            addCapped(anvilNames, name, MAX_ANVIL_NAMES);
        }

        public void recordDug(ResourceKey<Level> dimension, BlockPos pos) {
            LongRing ring = dugLog.get(dimension);
            if (ring == null) {
                // A new dimension past the fourth drops the ring of the dimension inserted first,
                // even if it was used recently; writing to an existing ring does not change that
                // order.
                if (dugLog.size() >= MAX_DUG_DIMENSIONS) {
                    Iterator<ResourceKey<Level>> it = dugLog.keySet().iterator();
                    // dugLog holds at least MAX_DUG_DIMENSIONS entries here, so the iterator has a
                    // first element.
                    it.next();
                    it.remove();
                }
                ring = new LongRing(MAX_DUG_LOG);
                dugLog.put(dimension, ring);
            }
            // Positions are stored packed by BlockPos.asLong; after 1024 the ring overwrites its
            // oldest entry.
            ring.add(pos.asLong());
        }

        public boolean wasDug(ResourceKey<Level> dimension, BlockPos pos) {
            // No ring for the dimension means nothing dug there is remembered.
            LongRing ring = dugLog.get(dimension);
            return ring != null && ring.contains(pos.asLong());
        }

        public Map<ResourceKey<Level>, LongRing> dugLog() { return dugLog; }

        public void recordOre(OreRecord ore) {
            addCapped(oreLog, ore, MAX_ORE_LOG);
        }
    }

    // ============================================================ words — chat, heard, vocabulary

    /** What the player says and hears, and how often they use each word. */
    public static final class Words {
        /**
         * chat and heard are oldest-first logs; vocabulary counts words and is trimmed by
         * incrementCapped.
         */
        final List<ChatLine> chat;
        final List<HeardLine> heard;
        final Map<String, Integer> vocabulary;

        public Words() {
            this(new ArrayList<>(), new ArrayList<>(), new LinkedHashMap<>());
        }

        Words(List<ChatLine> chat, List<HeardLine> heard, Map<String, Integer> vocabulary) {
            // chat is re-capped at the ceiling here, not at the cap a caller passes to recordChat.
            this.chat = LedgerCodecs.mutableTail(chat, MAX_CHAT_LINES);
            this.heard = LedgerCodecs.mutableTail(heard, MAX_HEARD);
            this.vocabulary = new LinkedHashMap<>(vocabulary);
        }

        public List<ChatLine> chat() { return chat; }
        public List<HeardLine> heard() { return heard; }
        public Map<String, Integer> vocabulary() { return vocabulary; }

        /** The cap is passed in and clamped to {@link #MAX_CHAT_LINES}. */
        public void recordChat(long day, String text, int cap) {
            // The cap applies on each call, so lowering it trims the log at the next line: 100
            // stored lines with cap 64 become 64 after the add. A cap of 0 empties the log, new
            // line included.
            addCapped(chat, new ChatLine(day, clip(text, MAX_TEXT)), Math.min(MAX_CHAT_LINES, Math.max(0, cap)));
        }

        public void recordHeard(UUID speaker, String speakerName, long day, String text) {
            // Speaker names are clipped to 16 chars and text to MAX_TEXT.
            addCapped(heard, new HeardLine(speaker, clip(speakerName, 16), day, clip(text, MAX_TEXT)), MAX_HEARD);
        }

        public void countWord(String word, int amount) {
            // Null or whitespace-only words are not counted.
            if (word == null || word.isBlank()) {
                return;
            }
            // Words are clipped to 32 chars before counting, so two words sharing their first 32
            // chars share one counter.
            incrementCapped(vocabulary, clip(word, 32), amount, MAX_VOCABULARY);
        }

        public List<String> topWords(int limit) {
            // Most used first, ties in insertion order.
            return vocabulary.entrySet().stream()
                    .sorted(Map.Entry.<String, Integer>comparingByValue().reversed())
                    .limit(limit).map(Map.Entry::getKey).toList();
        }

        public Optional<ChatLine> lastChat() {
            // Newest line, since addCapped appends at the end.
            return chat.isEmpty() ? Optional.empty() : Optional.of(chat.get(chat.size() - 1));
        }
    }

    // ============================================================ habits — tools, containers, sleep, escapes, mining/harvest maps, combat

    /** How the player does things: tools, containers, sleep, look-behinds, doors,
     *  escapes, passages, mining pace, harvest and jump spots, homecoming, eating,
     *  kills and deaths. */
    public static final class Habits {
        /**
         * Each cap is enforced by the method that adds to its collection: countToolUse,
         * countContainer, countCell, countDeath and countPassageEscape.
         */
        public static final int MAX_TOOLS = 16;
        public static final int MAX_CONTAINERS = 16;
        public static final int MAX_HARVEST_SPOTS = 16;
        public static final int MAX_JUMP_CELLS = 32;
        public static final int MAX_DEATH_CAUSES = 16;
        public static final int MAX_RECENT_PASSAGE_ESCAPES = 4;

        /** Escape-style codes. */
        public static final int ESCAPE_SPRINT = 0, ESCAPE_PILLAR = 1, ESCAPE_HOME = 2, ESCAPE_LOGOFF = 3;
        /** Passage-escape kinds. */
        public static final int PASSAGE_BREAK = 0, PASSAGE_LOOK = 1, PASSAGE_SURVIVE = 2;

        final Map<ResourceLocation, Integer> favoriteTools;
        final List<ContainerRecord> containers;
        final List<ContainerRecord> firstContainersAfterLogin;
        /**
         * sleepTimes and homecomingHours are hour-of-day histograms that always hold 24 slots
         * after construction.
         */
        final int[] sleepTimes;
        int nightsSlept;
        int nightsSkippedStreak;
        int lookBehindCount;
        int doorsLeftOpen;
        int torchesPlaced;
        final int[] escapeStyles; // 4
        /**
         * -1 means no sample yet; the first sample replaces it outright, as with eatFoodLevelEma.
         */
        float miningIntervalEma;
        final int[] passageEscapes; // 3
        /**
         * Last four passage-escape kinds, oldest first.
         */
        final List<Integer> recentPassageEscapes;
        final List<CellCount> harvestSpots;
        int kills;
        int hostileKills;
        int deaths;
        final int[] homecomingHours;
        float eatFoodLevelEma;
        final List<CellCount> jumpCells;
        final Map<String, Integer> deathCauses;

        public Habits() {
            // The two -1f values mark both averages as unsampled.
            this(new LinkedHashMap<>(), new ArrayList<>(), new ArrayList<>(), new int[24],
                    0, 0, 0, 0, 0, new int[4], -1f,
                    new int[3], new ArrayList<>(), new ArrayList<>(), 0, 0, 0,
                    new int[24], -1f, new ArrayList<>(), new LinkedHashMap<>());
        }

        Habits(Map<ResourceLocation, Integer> favoriteTools, List<ContainerRecord> containers,
               List<ContainerRecord> firstContainersAfterLogin, int[] sleepTimes, int nightsSlept,
               int nightsSkippedStreak, int lookBehindCount, int doorsLeftOpen, int torchesPlaced,
               int[] escapeStyles, float miningIntervalEma, int[] passageEscapes,
               List<Integer> recentPassageEscapes, List<CellCount> harvestSpots, int kills,
               int hostileKills, int deaths, int[] homecomingHours, float eatFoodLevelEma,
               List<CellCount> jumpCells, Map<String, Integer> deathCauses) {
            this.favoriteTools = new LinkedHashMap<>(favoriteTools);
            this.containers = LedgerCodecs.mutableTail(containers, MAX_CONTAINERS);
            this.firstContainersAfterLogin = LedgerCodecs.mutableTail(firstContainersAfterLogin, MAX_CONTAINERS);
            // Array fields are copied at fixed widths, padding short arrays with zeros, so the
            // clamped and floorMod indexes used below always fit.
            this.sleepTimes = Arrays.copyOf(sleepTimes, 24);
            this.nightsSlept = nightsSlept;
            this.nightsSkippedStreak = nightsSkippedStreak;
            this.lookBehindCount = lookBehindCount;
            this.doorsLeftOpen = doorsLeftOpen;
            this.torchesPlaced = torchesPlaced;
            this.escapeStyles = Arrays.copyOf(escapeStyles, 4);
            this.miningIntervalEma = miningIntervalEma;
            this.passageEscapes = Arrays.copyOf(passageEscapes, 3);
            this.recentPassageEscapes = LedgerCodecs.mutableTail(recentPassageEscapes, MAX_RECENT_PASSAGE_ESCAPES);
            this.harvestSpots = LedgerCodecs.mutableTail(harvestSpots, MAX_HARVEST_SPOTS);
            this.kills = kills;
            this.hostileKills = hostileKills;
            this.deaths = deaths;
            this.homecomingHours = Arrays.copyOf(homecomingHours, 24);
            this.eatFoodLevelEma = eatFoodLevelEma;
            this.jumpCells = LedgerCodecs.mutableTail(jumpCells, MAX_JUMP_CELLS);
            this.deathCauses = new LinkedHashMap<>(deathCauses);
        }

        public Map<ResourceLocation, Integer> favoriteTools() { return favoriteTools; }

        public void countToolUse(ResourceLocation tool) {
            // Tool counts are trimmed to MAX_TOOLS by incrementCapped.
            incrementCapped(favoriteTools, tool, 1, MAX_TOOLS);
        }

        public Optional<ResourceLocation> favoriteTool() {
            return topKey(favoriteTools);
        }

        public List<ContainerRecord> containers() { return containers; }

        public ContainerRecord countContainerOpen(GlobalPos pos, ResourceLocation block) {
            // Shares countContainer with the after-login list; each list has its own entries but
            // the same cap and eviction.
            return countContainer(containers, pos, block);
        }

        public Optional<ContainerRecord> mostOpenedContainer() {
            return containers.stream().max(Comparator.comparingInt(ContainerRecord::opens));
        }

        public List<ContainerRecord> firstContainersAfterLogin() { return firstContainersAfterLogin; }

        public ContainerRecord countFirstContainerAfterLogin(GlobalPos pos, ResourceLocation block) {
            return countContainer(firstContainersAfterLogin, pos, block);
        }

        public Optional<ContainerRecord> usualFirstContainer() {
            return firstContainersAfterLogin.stream().max(Comparator.comparingInt(ContainerRecord::opens));
        }

        private static ContainerRecord countContainer(List<ContainerRecord> list, GlobalPos pos,
                                                      ResourceLocation block) {
            // Matches on position only; the block id given on a later open is ignored.
            for (ContainerRecord record : list) {
                if (record.pos().equals(pos)) {
                    record.countOpen();
                    return record;
                }
            }
            // A new record starts at 1 open; when the list passes MAX_CONTAINERS, the other record
            // with the fewest opens is dropped.
            ContainerRecord record = new ContainerRecord(pos, block, 1);
            list.add(record);
            if (list.size() > MAX_CONTAINERS) {
                list.stream().filter(r -> r != record)
                        .min(Comparator.comparingInt(ContainerRecord::opens))
                        .ifPresent(list::remove);
            }
            return record;
        }

        public int[] sleepTimes() { return sleepTimes; }

        /**
         * Hour with the most sleeps, or -1 before any sleep is counted.
         */
        public int usualSleepHour() { return argMax(sleepTimes); }

        public int nightsSlept() { return nightsSlept; }
        public int nightsSkippedStreak() { return nightsSkippedStreak; }

        public void countSleep(int hour) {
            nightsSlept++;
            sleepTimes[Math.floorMod(hour, 24)]++;
            // A counted sleep resets the skipped-night streak; countNightSkipped only increases
            // it.
            nightsSkippedStreak = 0;
        }

        public void countNightSkipped() {
            nightsSkippedStreak++;
        }

        public int lookBehindCount() { return lookBehindCount; }
        public void countLookBehind() { lookBehindCount++; }

        public int doorsLeftOpen() { return doorsLeftOpen; }
        public void countDoorLeftOpen() { doorsLeftOpen++; }

        public int torchesPlaced() { return torchesPlaced; }
        public void countTorchPlaced() { torchesPlaced++; }

        public int[] escapeStyles() { return escapeStyles; }

        public void countEscape(int style) {
            // Out-of-range styles clamp: -2 counts as SPRINT, 9 as LOGOFF.
            escapeStyles[Math.max(0, Math.min(3, style))]++;
        }

        public float miningIntervalEma() { return miningIntervalEma; }

        public void sampleMiningInterval(float ticks, float alpha) {
            // Exponential moving average: with ema 20, ticks 10 and alpha 0.25 it becomes 17.5.
            // alpha is used as given, so alpha 1 keeps only the latest sample.
            miningIntervalEma = miningIntervalEma < 0f ? ticks
                    : miningIntervalEma + alpha * (ticks - miningIntervalEma);
        }

        public int[] passageEscapes() { return passageEscapes; }
        public List<Integer> recentPassageEscapes() { return recentPassageEscapes; }

        public void countPassageEscape(int kind) {
            int k = Math.max(0, Math.min(2, kind));
            passageEscapes[k]++;
            // The clamped kind is both counted and appended, so the totals and the recent list
            // agree on the code used.
            addCapped(recentPassageEscapes, k, MAX_RECENT_PASSAGE_ESCAPES);
        }

        public List<CellCount> harvestSpots() { return harvestSpots; }

        public CellCount countHarvest(ResourceKey<Level> dimension, BlockPos pos) {
            // Harvest spots use 16-block columns while jump cells use 4-block cubes; each list
            // holds one kind of key.
            return countCell(harvestSpots, dimension, cell16Key(pos), MAX_HARVEST_SPOTS);
        }

        public int kills() { return kills; }
        public int hostileKills() { return hostileKills; }

        public void countKill(boolean hostile) {
            // kills counts every kill; hostileKills counts the subset passed with hostile true.
            kills++;
            if (hostile) {
                hostileKills++;
            }
        }

        public int deaths() { return deaths; }

        public void countDeath(String cause) {
            // The death counts even without a usable cause; a non-blank cause is clipped to 64
            // chars and counted in deathCauses, trimmed at MAX_DEATH_CAUSES.
            deaths++;
            if (cause != null && !cause.isBlank()) {
                incrementCapped(deathCauses, clip(cause, 64), 1, MAX_DEATH_CAUSES);
            }
        }

        public Map<String, Integer> deathCauses() { return deathCauses; }

        public Optional<String> mostCommonDeathCause() {
            return topKey(deathCauses);
        }

        public int[] homecomingHours() { return homecomingHours; }

        public void countHomecoming(int hour) {
            // floorMod folds any hour into 0..23.
            homecomingHours[Math.floorMod(hour, 24)]++;
        }

        public int usualHomecomingHour() { return argMax(homecomingHours); }

        public float eatFoodLevelEma() { return eatFoodLevelEma; }

        public void sampleEat(int foodLevel, float alpha) {
            // Same averaging as sampleMiningInterval, over the given food level; -1 until the
            // first sample.
            eatFoodLevelEma = eatFoodLevelEma < 0f ? foodLevel
                    : eatFoodLevelEma + alpha * (foodLevel - eatFoodLevelEma);
        }

        public List<CellCount> jumpCells() { return jumpCells; }

        public CellCount countJump(ResourceKey<Level> dimension, BlockPos pos) {
            return countCell(jumpCells, dimension, cell4Key(pos), MAX_JUMP_CELLS);
        }

        private static CellCount countCell(List<CellCount> list, ResourceKey<Level> dimension,
                                           long cell, int cap) {
            // Shared counter for harvestSpots and jumpCells; the caller picks the cell size and
            // the cap.
            for (CellCount cc : list) {
                if (cc.cell() == cell && cc.dimension().equals(dimension)) {
                    cc.increment();
                    return cc;
                }
            }
            CellCount cc = new CellCount(dimension, cell, 1);
            list.add(cc);
            // The new cell starts at 1 and is excluded from the fewest-count eviction.
            if (list.size() > cap) {
                list.stream().filter(c -> c != cc).min(Comparator.comparingInt(CellCount::count))
                        .ifPresent(list::remove);
            }
            return cc;
        }

        /** Index of the largest value, first index winning ties ({@code -1} when all
         *  zero). */
        public static int argMax(int[] values) {
            // Starting from 0 with strict greater-than, only positive values can win and the first
            // index wins ties: [0, 3, 3] gives 1, [0, 0] gives -1.
            int best = -1;
            int bestValue = 0;
            for (int i = 0; i < values.length; i++) {
                if (values[i] > bestValue) {
                    best = i;
                    bestValue = values[i];
                }
            }
            return best;
        }
    }

    // ============================================================ reactions — how you answer events

    public enum Reaction {
        /**
         * Ordinals index the counts and lastEvents arrays in Reactions, and the codec constructor
         * reads the arrays it is given by position in this order.
         */
        RAN, LOOKED_FOR_IT, WENT_HOME, LOGGED_OFF
    }

    /** The last scare the player logged off from: which event it was, the day,
     *  and whether its line is still pending. */
    public record LogoffScare(String eventId, long day, boolean linePending) {
    }

    /** Per event family × reaction counters, the last event id for each pair,
     *  and the last logoff scare. */
    public static final class Reactions {
        /**
         * One int slot and one String slot per Reaction for each EventFamily; the constructor
         * fills an entry for every family.
         */
        private final EnumMap<EventFamily, int[]> counts;
        private final EnumMap<EventFamily, String[]> lastEvents;
        /**
         * Empty until setLastScareLogoff receives a non-null scare.
         */
        private Optional<LogoffScare> lastScareLogoff;

        public Reactions() {
            this(new EnumMap<>(EventFamily.class), new EnumMap<>(EventFamily.class), Optional.empty());
        }

        /** Codec constructor: copies counts into fixed-width arrays and fills both
         *  maps for EVERY family (the "" / 0 default) so lookups never miss. */
        Reactions(Map<EventFamily, int[]> counts, Map<EventFamily, String[]> lastEvents,
                  Optional<LogoffScare> lastScareLogoff) {
            int n = Reaction.values().length;
            this.counts = new EnumMap<>(EventFamily.class);
            this.lastEvents = new EnumMap<>(EventFamily.class);
            for (EventFamily family : EventFamily.values()) {
                int[] c = counts.get(family);
                String[] e = lastEvents.get(family);
                // Arrays shorter than the reaction count are padded with zeros and longer ones
                // cut; a missing family gets a zeroed array.
                this.counts.put(family, c == null ? new int[n] : Arrays.copyOf(c, n));
                String[] events = new String[n];
                for (int i = 0; i < n; i++) {
                    // Missing, short or null entries become empty strings, so lastEvent never
                    // returns null.
                    events[i] = (e != null && i < e.length && e[i] != null) ? e[i] : "";
                }
                this.lastEvents.put(family, events);
            }
            this.lastScareLogoff = lastScareLogoff;
        }

        public int count(EventFamily family, Reaction reaction) {
            // counts holds every family after construction, so this lookup finds an array.
            return counts.get(family)[reaction.ordinal()];
        }

        public int total(Reaction reaction) {
            int sum = 0;
            // Sums one reaction across all families.
            for (int[] c : counts.values()) {
                sum += c[reaction.ordinal()];
            }
            return sum;
        }

        /** The most recent event id answered that way for that family ({@code ""} = none). */
        public String lastEvent(EventFamily family, Reaction reaction) {
            return lastEvents.get(family)[reaction.ordinal()];
        }

        public void record(EventFamily family, Reaction reaction, String eventId) {
            // Increments the pair and overwrites its last event id, clipped to 64 chars; a null id
            // is stored as the empty string through clip.
            counts.get(family)[reaction.ordinal()]++;
            lastEvents.get(family)[reaction.ordinal()] = clip(eventId, 64);
        }

        /** The most common reaction overall (first highest on ties; none on a fresh
         *  ledger). */
        public Optional<Reaction> dominantReaction() {
            Reaction best = null;
            int bestValue = 0;
            for (Reaction r : Reaction.values()) {
                int v = total(r);
                // Strict greater-than: ties keep the earlier constant, and an all-zero ledger
                // returns empty.
                if (v > bestValue) {
                    best = r;
                    bestValue = v;
                }
            }
            return Optional.ofNullable(best);
        }

        /** The event family most often answered with this reaction (first highest
         *  on ties; none when never). */
        public Optional<EventFamily> dominantFamily(Reaction reaction) {
            EventFamily best = null;
            int bestValue = 0;
            for (EventFamily f : EventFamily.values()) {
                int v = count(f, reaction);
                // Families are compared in declaration order, with the first highest winning.
                if (v > bestValue) {
                    best = f;
                    bestValue = v;
                }
            }
            return Optional.ofNullable(best);
        }

        public Optional<LogoffScare> lastScareLogoff() { return lastScareLogoff; }

        public void setLastScareLogoff(@Nullable LogoffScare scare) {
            lastScareLogoff = Optional.ofNullable(scare);
        }

        /**
         * Package-private live maps, not copies; changes through them change the reactions.
         */
        Map<EventFamily, int[]> countsView() { return counts; }
        Map<EventFamily, String[]> lastEventsView() { return lastEvents; }
    }
}
