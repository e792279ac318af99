/*
 * Builds the serialization codecs that save and load a Ledger and every record nested in it. Small
 * generic helpers are combined into one codec per record type, then into section codecs, and
 * finally into LEDGER. The helpers cover lenient lists, fallback values, fields that default when
 * absent or invalid, clipped strings and fixed-length int arrays. Wherever those helpers are used,
 * missing or damaged data degrades to defaults. Movement tracks are squeezed into a flat int
 * array, and the dig log is reshaped from per-dimension entries into a capped map of rings. Habits
 * and Reactions pass through private intermediate records because their stored shape differs from
 * their in-memory shape.
 */
package com.miralia.somethingfeelsoffremasteredmod.core.ledger;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.miralia.somethingfeelsoffremasteredmod.core.director.EventFamily;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.IntStream;
import java.util.stream.LongStream;

import net.minecraft.core.GlobalPos;
import net.minecraft.core.UUIDUtil;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Codecs for persisting a {@link Ledger}: {@link #LEDGER} maps every ledger field to its key, and is
 * composed from the per-member codecs and the small lenient helpers in this class. Decoding is
 * forgiving: absent or malformed values fall back to defaults instead of failing the whole ledger.
 * Event families persist by {@code name()}.
 */
public final class LedgerCodecs {

    /**
     * Holds only static codecs and helpers, so it is never instantiated.
     */
    private LedgerCodecs() {}

    /**
     * Dimension keys use the vanilla level key codec, so they are stored as resource location
     * strings such as minecraft:overworld.
     */
    public static final Codec<ResourceKey<Level>> DIMENSION = Level.RESOURCE_KEY_CODEC;

    /** int[] as an int stream. */
    public static final Codec<int[]> INT_ARRAY =
            Codec.INT_STREAM.xmap(IntStream::toArray, IntStream::of);

    /**
     * The long[] twin of INT_ARRAY, used below for the per-dimension dig positions.
     */
    public static final Codec<long[]> LONG_ARRAY =
            Codec.LONG_STREAM.xmap(LongStream::toArray, LongStream::of);

    /** int[] decoded to EXACTLY n slots: missing tail slots are zero, extras are clipped. */
    public static Codec<int[]> fixedInts(int length) {
        // Arrays.copyOf pads with zeros or truncates in both directions. For length 24, a stored
        // array of 20 gains four trailing zeros and one of 30 loses its last six. Encoding writes
        // a copy of the same fixed length, not the array itself.
        return INT_ARRAY.xmap(
                values -> Arrays.copyOf(values, length),
                values -> Arrays.copyOf(values, length));
    }

    /** Strings are clipped to the given cap both when decoding and when encoding. */
    public static Codec<String> clippedString(int max) {
        // Because clipping also runs on encode, an over-long string held in memory is shortened in
        // the saved data instead of making the write fail.
        return Codec.STRING.xmap(s -> Ledger.clip(s, max), s -> Ledger.clip(s, max));
    }

    /**
     * Lists decode ELEMENT-WISE and DROP malformed entries, so one bad entry doesn't void the whole
     * list. Encoding is the strict list codec.
     */
    public static <T> Codec<List<T>> lenientList(Codec<T> element) {
        // The strict codec is built once here and reused for every encode.
        Codec<List<T>> strict = element.listOf();
        // Decode and encode are deliberately asymmetric: reading tolerates bad elements, while
        // writing does not.
        return new Codec<List<T>>() {
            @Override
            public <O> DataResult<Pair<List<T>, O>> decode(DynamicOps<O> ops, O input) {
                // A non-list input makes getStream return an error, so the whole decode fails.
                // Callers such as listField turn that error into an empty default.
                return ops.getStream(input).map(stream -> {
                    List<T> out = new ArrayList<>();
                    // parse discards each element's remainder, and an element that fails is
                    // skipped without a trace. With an int element codec, [1, "x", 3] loads as [1,
                    // 3].
                    stream.forEach(o -> element.parse(ops, o).result().ifPresent(out::add));
                    // The remainder is ops.empty() because the whole input list has been consumed.
                    return Pair.of(out, ops.empty());
                });
            }

            @Override
            public <O> DataResult<O> encode(List<T> input, DynamicOps<O> ops, O prefix) {
                // element.listOf() is used here, so a single element that fails to encode fails
                // the whole list.
                return strict.encode(input, ops, prefix);
            }
        };
    }

    /**
     * A value that fails to decode loads as the fallback instead of failing. Encoding delegates to
     * the wrapped codec.
     */
    public static <T> Codec<T> withFallback(Codec<T> codec, Supplier<T> fallback) {
        // Wraps any codec so that reading it can never fail, while writing behaves exactly like
        // the wrapped codec.
        return new Codec<T>() {
            @Override
            public <O> DataResult<Pair<T, O>> decode(DynamicOps<O> ops, O input) {
                // result() is empty for any error, even one that carries a partial value, so only
                // a full success is kept.
                Optional<Pair<T, O>> ok = codec.decode(ops, input).result();
                // The supplier is called afresh on each failure, and its value is paired with the
                // untouched input as remainder, so this decode never returns an error.
                return DataResult.success(ok.orElseGet(() -> Pair.of(fallback.get(), input)));
            }

            @Override
            public <O> DataResult<O> encode(T input, DynamicOps<O> ops, O prefix) {
                // No fallback applies on encode: an unencodable value still fails here.
                return codec.encode(input, ops, prefix);
            }
        };
    }

    /** Block states that can't be decoded (e.g. unknown block ids) load as AIR. */
    public static final Codec<BlockState> PALETTE_STATE =
            withFallback(BlockState.CODEC, Blocks.AIR::defaultBlockState);

    // ── field helpers: every member is forgiving by default ──────────────────────────────

    /** Read-forgiving field: an absent or invalid key decodes to the fallback. Writes always emit. */
    public static <T> MapCodec<T> fieldOr(String name, Codec<T> codec, Supplier<T> fallback) {
        // lenientOptionalFieldOf maps both a missing key and an undecodable value to
        // Optional.empty(), which becomes the fallback. Writing wraps every value in Optional.of,
        // so the key is always emitted.
        return codec.lenientOptionalFieldOf(name).xmap(o -> o.orElseGet(fallback), Optional::of);
    }

    /** Absent/garbled list key → fresh list; invalid entries dropped element-wise; always emitted. */
    public static <T> MapCodec<List<T>> listField(String name, Codec<T> element) {
        // The outer fieldOr catches a key whose value is not a list at all, while lenientList
        // drops individual bad entries. The ArrayList copy guarantees callers get a mutable list;
        // encode passes the list through unchanged.
        return fieldOr(name, lenientList(element).xmap(ArrayList::new, Function.identity()), ArrayList::new);
    }

    /** Optional field: absent/invalid → empty; an empty value is not written. */
    public static <T> MapCodec<Optional<T>> optionalField(String name, Codec<T> codec) {
        // Unlike fieldOr, nothing replaces an empty Optional here, so an absent, invalid or empty
        // value stays empty and no key is written for it.
        return codec.lenientOptionalFieldOf(name);
    }

    /** Enums by name(); an unknown name decodes to the fallback. */
    public static <E extends Enum<E>> Codec<E> lenientEnum(Class<E> type, E fallback) {
        // Decoding scans every constant for each string, which is linear in the size of the enum.
        return Codec.STRING.xmap(name -> {
            for (E e : type.getEnumConstants()) {
                // The match is exact and case-sensitive. For an enum {A, B} with fallback A, both
                // "b" and "C" load as A.
                if (e.name().equals(name)) return e;
            }
            return fallback;
        }, Enum::name);
    }

    /**
     * The schema version field: an absent or invalid key reads as the given version, and the given
     * version is always written.
     */
    public static <O> RecordCodecBuilder<O, Integer> version(int version) {
        // The getter ignores the object and returns the constant, and a missing or invalid key
        // also reads as that constant. A value read from data only differs when the stored key
        // holds a valid different int.
        return Codec.INT.lenientOptionalFieldOf("version", version).forGetter(o -> version);
    }

    /** A mutable copy of at most the last {@code cap} elements of the list. */
    public static <T> List<T> mutableTail(List<T> list, int cap) {
        // A negative cap counts as zero, which makes from equal the size and yields an empty list.
        // For example, a list of 10 with cap 4 gives from = 6 and returns elements 6 to 9, while a
        // list of 3 with cap 4 gives from = 0 and returns all three.
        int from = Math.max(0, list.size() - Math.max(0, cap));
        // subList is only a view of the source, so it is copied into a new ArrayList that can be
        // changed without touching the original list.
        return new ArrayList<>(list.subList(from, list.size()));
    }

    /** Map field: absent/invalid → fresh map; always emitted. */
    public static <K, V> MapCodec<Map<K, V>> mapField(String name, Codec<K> key, Codec<V> value) {
        // Keys go through unboundedMap, so they must encode as strings, as ResourceLocation and
        // String do here. The decoded map is copied into a mutable LinkedHashMap, and an absent or
        // invalid map loads as a fresh empty one.
        return fieldOr(name, Codec.unboundedMap(key, value).xmap(LinkedHashMap::new, Function.identity()),
                LinkedHashMap::new);
    }

    // ── tracks ───────────────────────────────────────────────────────────────────────

    /** Packs each point into 4 ints: the float bits of dx, dy, dz, then yaw, pitch (clamped to ±90)
     *  and flags as one byte each. */
    static int[] packTrack(List<Ledger.TrackPoint> points) {
        // Four ints per point, so three points need a 12-int array, and an empty list gives an
        // empty array.
        int[] out = new int[points.size() * 4];
        for (int i = 0; i < points.size(); i++) {
            Ledger.TrackPoint p = points.get(i);
            // Offsets keep their raw float bits, so they round-trip exactly, unlike the angles
            // below.
            out[i * 4] = Float.floatToIntBits(p.dx());
            out[i * 4 + 1] = Float.floatToIntBits(p.dy());
            out[i * 4 + 2] = Float.floatToIntBits(p.dz());
            // Yaw is wrapped into [-180, 180) and scaled to 256 steps per turn, so one step is
            // 1.40625 degrees, and floor rounds toward negative infinity. Yaw 90 gives 64, while
            // yaw -90 gives -64, which the mask stores as 192.
            int yaw = Mth.floor(Mth.wrapDegrees(p.yaw()) * 256.0F / 360.0F) & 0xFF;
            // Pitch is clamped first, so it spans -64 to 64 steps; 45 degrees gives floor(32.0) =
            // 32, and 120 degrees is stored like 90.
            int pitch = Mth.floor(Mth.clamp(p.pitch(), -90f, 90f) * 256.0F / 360.0F) & 0xFF;
            // Layout is yaw in bits 16 to 23, pitch in bits 8 to 15 and flags in bits 0 to 7, with
            // the top byte left at zero. The 0xFF mask on flags stops a negative byte from
            // sign-extending over yaw and pitch.
            out[i * 4 + 3] = (yaw << 16) | (pitch << 8) | (p.flags() & 0xFF);
        }
        return out;
    }

    /**
     * Reverses packTrack group by group, rebuilding one TrackPoint from each run of four ints.
     */
    static List<Ledger.TrackPoint> unpackTrack(int[] data) {
        // data.length / 4 only presizes the list; the loop condition decides how many points are
        // actually read.
        List<Ledger.TrackPoint> out = new ArrayList<>(data.length / 4);
        // The i + 3 < length guard skips a trailing partial group, so a 10-int array yields two
        // points and its last two ints are ignored.
        for (int i = 0; i + 3 < data.length; i += 4) {
            // Only the fourth int of each group carries packed fields; the first three are raw
            // float bits.
            int packed = data[i + 3];
            // The (byte) cast restores the sign removed by masking, so stored 192 becomes -64 and
            // maps back to -90 degrees. Angles return as whole multiples of 1.40625 degrees, so a
            // yaw of 1 degree, floored to step 0, comes back as 0.
            float yaw = (byte) ((packed >> 16) & 0xFF) * 360.0f / 256.0f;
            float pitch = (byte) ((packed >> 8) & 0xFF) * 360.0f / 256.0f;
            out.add(new Ledger.TrackPoint(Float.intBitsToFloat(data[i]), Float.intBitsToFloat(data[i + 1]),
                    Float.intBitsToFloat(data[i + 2]), yaw, pitch, (byte) (packed & 0xFF)));
        }
        // The returned list is a plain mutable ArrayList.
        return out;
    }

    /** Track points as one packed int array; a trailing partial point is ignored on decode. */
    public static final Codec<List<Ledger.TrackPoint>> TRACK_POINTS =
            LedgerCodecs.INT_ARRAY.xmap(LedgerCodecs::unpackTrack, LedgerCodecs::packTrack);

    // ── the per-member codecs ─────────────────────────────────────────────────────────

    // Text is clipped to its cap on the way in and out.
    private static final Codec<String> TEXT = clippedString(Ledger.MAX_TEXT);

    /**
     * Names, titles, message keys and similar short labels are capped at 64 characters.
     */
    private static final Codec<String> SHORT_TEXT = clippedString(64);

    /**
     * All three keys are required, so a record missing one fails to decode, and the optionalField
     * holding it in FIRSTS then reads it as empty.
     */
    public static final Codec<Ledger.FirstBlock> FIRST_BLOCK = RecordCodecBuilder.create(i -> i.group(
            ResourceLocation.CODEC.fieldOf("block").forGetter(Ledger.FirstBlock::block),
            GlobalPos.CODEC.fieldOf("pos").forGetter(Ledger.FirstBlock::pos),
            Codec.LONG.fieldOf("day").forGetter(Ledger.FirstBlock::day)
    ).apply(i, Ledger.FirstBlock::new));

    /**
     * Entity type is stored as a registry id rather than a resolved type, so an unknown id still
     * decodes.
     */
    public static final Codec<Ledger.FirstName> FIRST_NAME = RecordCodecBuilder.create(i -> i.group(
            SHORT_TEXT.fieldOf("name").forGetter(Ledger.FirstName::name),
            ResourceLocation.CODEC.fieldOf("entity_type").forGetter(Ledger.FirstName::entityType),
            GlobalPos.CODEC.fieldOf("pos").forGetter(Ledger.FirstName::pos),
            Codec.LONG.fieldOf("day").forGetter(Ledger.FirstName::day)
    ).apply(i, Ledger.FirstName::new));

    /**
     * lines uses the strict listOf, so one line that fails to decode fails the whole record,
     * unlike lenientList.
     */
    public static final Codec<Ledger.FirstSign> FIRST_SIGN = RecordCodecBuilder.create(i -> i.group(
            TEXT.listOf().fieldOf("lines").forGetter(Ledger.FirstSign::lines),
            GlobalPos.CODEC.fieldOf("pos").forGetter(Ledger.FirstSign::pos),
            Codec.LONG.fieldOf("day").forGetter(Ledger.FirstSign::day)
    ).apply(i, Ledger.FirstSign::new));

    /**
     * Only position and day are kept, both required.
     */
    public static final Codec<Ledger.FirstPlace> FIRST_PLACE = RecordCodecBuilder.create(i -> i.group(
            GlobalPos.CODEC.fieldOf("pos").forGetter(Ledger.FirstPlace::pos),
            Codec.LONG.fieldOf("day").forGetter(Ledger.FirstPlace::day)
    ).apply(i, Ledger.FirstPlace::new));

    /**
     * The death message key goes through SHORT_TEXT and is clipped to 64 characters.
     */
    public static final Codec<Ledger.FirstDeath> FIRST_DEATH = RecordCodecBuilder.create(i -> i.group(
            GlobalPos.CODEC.fieldOf("pos").forGetter(Ledger.FirstDeath::pos),
            SHORT_TEXT.fieldOf("message_key").forGetter(Ledger.FirstDeath::messageKey),
            Codec.LONG.fieldOf("day").forGetter(Ledger.FirstDeath::day)
    ).apply(i, Ledger.FirstDeath::new));

    /**
     * hour is stored as a raw int; no range is enforced here.
     */
    public static final Codec<Ledger.SleepRecord> SLEEP = RecordCodecBuilder.create(i -> i.group(
            GlobalPos.CODEC.fieldOf("pos").forGetter(Ledger.SleepRecord::pos),
            Codec.LONG.fieldOf("day").forGetter(Ledger.SleepRecord::day),
            Codec.INT.fieldOf("hour").forGetter(Ledger.SleepRecord::hour)
    ).apply(i, Ledger.SleepRecord::new));

    /**
     * The title is capped at 64 characters and the excerpt at MAX_TEXT, while hash and day are
     * stored as given.
     */
    public static final Codec<Ledger.BookRecord> BOOK = RecordCodecBuilder.create(i -> i.group(
            SHORT_TEXT.fieldOf("title").forGetter(Ledger.BookRecord::title),
            TEXT.fieldOf("excerpt").forGetter(Ledger.BookRecord::excerpt),
            Codec.INT.fieldOf("hash").forGetter(Ledger.BookRecord::hash),
            Codec.LONG.fieldOf("day").forGetter(Ledger.BookRecord::day)
    ).apply(i, Ledger.BookRecord::new));

    /**
     * The item is kept as a resource location, so an item id that is not registered still loads.
     */
    public static final Codec<Ledger.AnvilName> ANVIL_NAME = RecordCodecBuilder.create(i -> i.group(
            SHORT_TEXT.fieldOf("name").forGetter(Ledger.AnvilName::name),
            ResourceLocation.CODEC.fieldOf("item").forGetter(Ledger.AnvilName::item),
            Codec.LONG.fieldOf("day").forGetter(Ledger.AnvilName::day)
    ).apply(i, Ledger.AnvilName::new));

    /**
     * A chat line lacking day or text fails here and is then dropped from the chat list by
     * lenientList.
     */
    public static final Codec<Ledger.ChatLine> CHAT_LINE = RecordCodecBuilder.create(i -> i.group(
            Codec.LONG.fieldOf("day").forGetter(Ledger.ChatLine::day),
            TEXT.fieldOf("text").forGetter(Ledger.ChatLine::text)
    ).apply(i, Ledger.ChatLine::new));

    /**
     * The speaker UUID uses UUIDUtil.CODEC. The display name has its own cap of 16 characters,
     * shorter than SHORT_TEXT.
     */
    public static final Codec<Ledger.HeardLine> HEARD_LINE = RecordCodecBuilder.create(i -> i.group(
            UUIDUtil.CODEC.fieldOf("speaker").forGetter(Ledger.HeardLine::speaker),
            clippedString(16).fieldOf("speaker_name").forGetter(Ledger.HeardLine::speakerName),
            Codec.LONG.fieldOf("day").forGetter(Ledger.HeardLine::day),
            TEXT.fieldOf("text").forGetter(Ledger.HeardLine::text)
    ).apply(i, Ledger.HeardLine::new));

    /**
     * As in FIRST_SIGN, one undecodable line invalidates the whole sign record.
     */
    public static final Codec<Ledger.SignRecord> SIGN = RecordCodecBuilder.create(i -> i.group(
            GlobalPos.CODEC.fieldOf("pos").forGetter(Ledger.SignRecord::pos),
            TEXT.listOf().fieldOf("lines").forGetter(Ledger.SignRecord::lines),
            Codec.LONG.fieldOf("day").forGetter(Ledger.SignRecord::day)
    ).apply(i, Ledger.SignRecord::new));

    /**
     * The ore is stored by block id; pos, ore and day are all required.
     */
    public static final Codec<Ledger.OreRecord> ORE = RecordCodecBuilder.create(i -> i.group(
            GlobalPos.CODEC.fieldOf("pos").forGetter(Ledger.OreRecord::pos),
            ResourceLocation.CODEC.fieldOf("ore").forGetter(Ledger.OreRecord::ore),
            Codec.LONG.fieldOf("day").forGetter(Ledger.OreRecord::day)
    ).apply(i, Ledger.OreRecord::new));

    /**
     * place and fulfilled default to "" and false when absent or invalid, so entries without them
     * still load. day, hour and text are required.
     */
    public static final Codec<Ledger.Prediction> PREDICTION = RecordCodecBuilder.create(i -> i.group(
            Codec.LONG.fieldOf("day").forGetter(Ledger.Prediction::day),
            Codec.INT.fieldOf("hour").forGetter(Ledger.Prediction::hour),
            SHORT_TEXT.lenientOptionalFieldOf("place", "").forGetter(Ledger.Prediction::place),
            TEXT.fieldOf("text").forGetter(Ledger.Prediction::text),
            Codec.BOOL.lenientOptionalFieldOf("fulfilled", false).forGetter(Ledger.Prediction::fulfilled)
    ).apply(i, Ledger.Prediction::new));

    /**
     * All four keys are optional, so an empty object decodes to value 0, extra 0 and two empty
     * strings. These text fields use plain STRING and are not clipped.
     */
    public static final Codec<Ledger.Flag> FLAG = RecordCodecBuilder.create(i -> i.group(
            Codec.LONG.lenientOptionalFieldOf("value", 0L).forGetter(Ledger.Flag::value),
            Codec.LONG.lenientOptionalFieldOf("extra", 0L).forGetter(Ledger.Flag::extra),
            Codec.STRING.lenientOptionalFieldOf("text", "").forGetter(Ledger.Flag::text),
            Codec.STRING.lenientOptionalFieldOf("text2", "").forGetter(Ledger.Flag::text2)
    ).apply(i, Ledger.Flag::new));

    /**
     * A track is rebuilt from its origin plus packed relative points. The points key is required,
     * and held_item falls back to minecraft:air.
     */
    public static final Codec<Ledger.GhostTrack> GHOST_TRACK = RecordCodecBuilder.create(i -> i.group(
            Codec.LONG.fieldOf("start_day").forGetter(Ledger.GhostTrack::startDay),
            Codec.INT.fieldOf("start_hour").forGetter(Ledger.GhostTrack::startHour),
            DIMENSION.fieldOf("dimension").forGetter(Ledger.GhostTrack::dimension),
            ResourceLocation.CODEC.lenientOptionalFieldOf("held_item",
                    ResourceLocation.withDefaultNamespace("air")).forGetter(Ledger.GhostTrack::heldItem),
            Codec.DOUBLE.fieldOf("ox").forGetter(Ledger.GhostTrack::originX),
            Codec.DOUBLE.fieldOf("oy").forGetter(Ledger.GhostTrack::originY),
            Codec.DOUBLE.fieldOf("oz").forGetter(Ledger.GhostTrack::originZ),
            TRACK_POINTS.fieldOf("points").forGetter(Ledger.GhostTrack::points)
    ).apply(i, Ledger.GhostTrack::new));

    /**
     * Only pos and day are required. The track default is the immutable List.of(), so a decoded
     * ending without a track holds a list that cannot be added to.
     */
    public static final Codec<Ledger.Ending> ENDING = RecordCodecBuilder.create(i -> i.group(
            GlobalPos.CODEC.fieldOf("pos").forGetter(Ledger.Ending::pos),
            SHORT_TEXT.lenientOptionalFieldOf("message_key", "").forGetter(Ledger.Ending::messageKey),
            SHORT_TEXT.lenientOptionalFieldOf("cause", "").forGetter(Ledger.Ending::cause),
            Codec.LONG.fieldOf("day").forGetter(Ledger.Ending::day),
            ResourceLocation.CODEC.lenientOptionalFieldOf("held_item",
                    ResourceLocation.withDefaultNamespace("air")).forGetter(Ledger.Ending::heldItem),
            TEXT.lenientOptionalFieldOf("last_chat", "").forGetter(Ledger.Ending::lastChat),
            Codec.DOUBLE.lenientOptionalFieldOf("ox", 0.0).forGetter(Ledger.Ending::originX),
            Codec.DOUBLE.lenientOptionalFieldOf("oy", 0.0).forGetter(Ledger.Ending::originY),
            Codec.DOUBLE.lenientOptionalFieldOf("oz", 0.0).forGetter(Ledger.Ending::originZ),
            TRACK_POINTS.lenientOptionalFieldOf("track", List.of()).forGetter(Ledger.Ending::track)
    ).apply(i, Ledger.Ending::new));

    /**
     * last_day is optional with 0 as its default, while position, sleep count and first day are
     * required.
     */
    public static final Codec<Ledger.BedRecord> BED = RecordCodecBuilder.create(i -> i.group(
            GlobalPos.CODEC.fieldOf("pos").forGetter(Ledger.BedRecord::pos),
            Codec.INT.fieldOf("sleeps").forGetter(Ledger.BedRecord::sleeps),
            Codec.LONG.fieldOf("first_day").forGetter(Ledger.BedRecord::firstDay),
            Codec.LONG.lenientOptionalFieldOf("last_day", 0L).forGetter(Ledger.BedRecord::lastDay)
    ).apply(i, Ledger.BedRecord::new));

    /**
     * A door is just a position and an open count, both required.
     */
    public static final Codec<Ledger.DoorRecord> DOOR = RecordCodecBuilder.create(i -> i.group(
            GlobalPos.CODEC.fieldOf("pos").forGetter(Ledger.DoorRecord::pos),
            Codec.INT.fieldOf("opens").forGetter(Ledger.DoorRecord::opens)
    ).apply(i, Ledger.DoorRecord::new));

    /**
     * hours always decodes to exactly 24 slots, one per hour, padded or cut as fixedInts does.
     */
    public static final Codec<Ledger.Haunt> HAUNT = RecordCodecBuilder.create(i -> i.group(
            DIMENSION.fieldOf("dimension").forGetter(Ledger.Haunt::dimension),
            Codec.LONG.fieldOf("region").forGetter(Ledger.Haunt::region),
            fixedInts(24).fieldOf("hours").forGetter(Ledger.Haunt::hours),
            Codec.LONG.lenientOptionalFieldOf("last_day", 0L).forGetter(Ledger.Haunt::lastDay)
    ).apply(i, Ledger.Haunt::new));

    /**
     * The cell is a single long key within its dimension; all three fields are required.
     */
    public static final Codec<Ledger.NightCell> NIGHT_CELL = RecordCodecBuilder.create(i -> i.group(
            DIMENSION.fieldOf("dimension").forGetter(Ledger.NightCell::dimension),
            Codec.LONG.fieldOf("cell").forGetter(Ledger.NightCell::cell),
            Codec.INT.fieldOf("samples").forGetter(Ledger.NightCell::samples)
    ).apply(i, Ledger.NightCell::new));

    /**
     * yaw and last_day default to 0 when absent or invalid, while pos and seconds are required.
     */
    public static final Codec<Ledger.Mark> MARK = RecordCodecBuilder.create(i -> i.group(
            GlobalPos.CODEC.fieldOf("pos").forGetter(Ledger.Mark::pos),
            Codec.INT.fieldOf("seconds").forGetter(Ledger.Mark::seconds),
            Codec.FLOAT.lenientOptionalFieldOf("yaw", 0f).forGetter(Ledger.Mark::yaw),
            Codec.LONG.lenientOptionalFieldOf("last_day", 0L).forGetter(Ledger.Mark::lastDay)
    ).apply(i, Ledger.Mark::new));

    /**
     * exits always decodes to exactly six slots.
     */
    public static final Codec<Ledger.TurnCell> TURN_CELL = RecordCodecBuilder.create(i -> i.group(
            DIMENSION.fieldOf("dimension").forGetter(Ledger.TurnCell::dimension),
            Codec.LONG.fieldOf("cell").forGetter(Ledger.TurnCell::cell),
            Codec.INT.fieldOf("entry").forGetter(Ledger.TurnCell::entry),
            fixedInts(6).fieldOf("exits").forGetter(Ledger.TurnCell::exits)
    ).apply(i, Ledger.TurnCell::new));

    /**
     * death_pos and named_pos are Optional fields without defaults. alive defaults to true,
     * death_day to -1 and named_day to 0. uuid, type and name are required.
     */
    public static final Codec<Ledger.Pet> PET = RecordCodecBuilder.create(i -> i.group(
            UUIDUtil.CODEC.fieldOf("uuid").forGetter(Ledger.Pet::uuid),
            ResourceLocation.CODEC.fieldOf("type").forGetter(Ledger.Pet::type),
            SHORT_TEXT.fieldOf("name").forGetter(Ledger.Pet::name),
            Codec.BOOL.lenientOptionalFieldOf("alive", true).forGetter(Ledger.Pet::alive),
            GlobalPos.CODEC.lenientOptionalFieldOf("death_pos").forGetter(Ledger.Pet::deathPos),
            Codec.LONG.lenientOptionalFieldOf("death_day", -1L).forGetter(Ledger.Pet::deathDay),
            GlobalPos.CODEC.lenientOptionalFieldOf("named_pos").forGetter(Ledger.Pet::namedPos),
            Codec.LONG.lenientOptionalFieldOf("named_day", 0L).forGetter(Ledger.Pet::namedDay)
    ).apply(i, Ledger.Pet::new));

    /**
     * A missing or invalid block id reads as minecraft:chest; pos and opens are required.
     */
    public static final Codec<Ledger.ContainerRecord> CONTAINER = RecordCodecBuilder.create(i -> i.group(
            GlobalPos.CODEC.fieldOf("pos").forGetter(Ledger.ContainerRecord::pos),
            ResourceLocation.CODEC.lenientOptionalFieldOf("block",
                    ResourceLocation.withDefaultNamespace("chest")).forGetter(Ledger.ContainerRecord::block),
            Codec.INT.fieldOf("opens").forGetter(Ledger.ContainerRecord::opens)
    ).apply(i, Ledger.ContainerRecord::new));

    /**
     * Shared by harvest_spots and jump_cells in the habits section.
     */
    public static final Codec<Ledger.CellCount> CELL_COUNT = RecordCodecBuilder.create(i -> i.group(
            DIMENSION.fieldOf("dimension").forGetter(Ledger.CellCount::dimension),
            Codec.LONG.fieldOf("cell").forGetter(Ledger.CellCount::cell),
            Codec.INT.fieldOf("count").forGetter(Ledger.CellCount::count)
    ).apply(i, Ledger.CellCount::new));

    /**
     * On-disk form of one dimension's dig log, used only inside DUG_LOG.
     */
    private record DugEntry(ResourceKey<Level> dimension, long[] positions) {}

    /**
     * Both keys are required, so an entry missing either is dropped by the surrounding
     * lenientList.
     */
    private static final Codec<DugEntry> DUG_ENTRY = RecordCodecBuilder.create(i -> i.group(
            DIMENSION.fieldOf("dimension").forGetter(DugEntry::dimension),
            LONG_ARRAY.fieldOf("positions").forGetter(DugEntry::positions)
    ).apply(i, DugEntry::new));

    // At most 4 dimensions are kept on load, each as a ring of up to 1024 positions.
    private static final Codec<Map<ResourceKey<Level>, Ledger.LongRing>> DUG_LOG =
            lenientList(DUG_ENTRY).xmap(
                    entries -> {
                        // LinkedHashMap keeps the order in which entries were read, and the
                        // encoder writes them back in that same order.
                        Map<ResourceKey<Level>, Ledger.LongRing> map = new LinkedHashMap<>();
                        for (DugEntry entry : entries) {
                            // The size check runs before put, so once the limit is reached any
                            // later entry is skipped, even one whose dimension is already present.
                            // Below the limit, a repeated dimension replaces the earlier ring but
                            // keeps its original insertion position.
                            if (map.size() < Ledger.MAX_DUG_DIMENSIONS) {
                                // Each ring is created with capacity MAX_DUG_LOG and seeded with
                                // the stored positions.
                                map.put(entry.dimension(), new Ledger.LongRing(
                                        Ledger.MAX_DUG_LOG, entry.positions()));
                            }
                        }
                        // The map is built fresh on each decode, so it is mutable.
                        return map;
                    },
                    map -> map.entrySet().stream()
                            .map(e -> new DugEntry(e.getKey(), e.getValue().toArray()))
                            .toList());

    // ── composites and sections, then the root table itself ───────────────────────────

    public static final Codec<Ledger.Firsts> FIRSTS = RecordCodecBuilder.create(i -> i.group(
            optionalField("spawn_biome", ResourceLocation.CODEC).forGetter(Ledger.Firsts::spawnBiome),
            optionalField("first_broken", FIRST_BLOCK).forGetter(Ledger.Firsts::firstBroken),
            optionalField("first_placed", FIRST_BLOCK).forGetter(Ledger.Firsts::firstPlaced),
            optionalField("first_name", FIRST_NAME).forGetter(Ledger.Firsts::firstName),
            optionalField("first_sign", FIRST_SIGN).forGetter(Ledger.Firsts::firstSign),
            optionalField("first_bed", FIRST_PLACE).forGetter(Ledger.Firsts::firstBed),
            optionalField("first_death", FIRST_DEATH).forGetter(Ledger.Firsts::firstDeath),
            optionalField("first_night_survived", Codec.LONG).forGetter(Ledger.Firsts::firstNightSurvived)
    ).apply(i, (spawnBiome, firstBroken, firstPlaced, firstName, firstSign,
            firstBed, firstDeath, firstNightSurvived) -> new Ledger.Firsts(spawnBiome, firstBroken,
            firstPlaced, firstName, firstSign, firstBed, firstDeath, firstNightSurvived)));

    /**
     * Lists default to empty and entries that cannot be decoded are dropped. The two optional
     * positions are left out of the data when empty.
     */
    public static final Codec<Ledger.Home> HOME = RecordCodecBuilder.create(i -> i.group(
            listField("beds", BED).forGetter(Ledger.Home::beds),
            listField("recent_sleeps", SLEEP).forGetter(Ledger.Home::recentSleeps),
            optionalField("hearth_override", GlobalPos.CODEC).forGetter(Ledger.Home::hearthOverride),
            listField("hearth_doors", DOOR).forGetter(Ledger.Home::hearthDoors),
            optionalField("front_door", GlobalPos.CODEC).forGetter(Ledger.Home::frontDoor)
    ).apply(i, Ledger.Home::new));

    /**
     * Every routine list is lenient, so one corrupt haunt or track loses only that entry.
     */
    public static final Codec<Ledger.Routine> ROUTINE = RecordCodecBuilder.create(i -> i.group(
            listField("haunts", HAUNT).forGetter(Ledger.Routine::haunts),
            listField("night_cells", NIGHT_CELL).forGetter(Ledger.Routine::nightCells),
            listField("marks", MARK).forGetter(Ledger.Routine::marks),
            listField("tracks", GHOST_TRACK).forGetter(Ledger.Routine::tracks),
            listField("turns", TURN_CELL).forGetter(Ledger.Routine::turns)
    ).apply(i, Ledger.Routine::new));

    // A set stored as a list; invalid ids are dropped on load.
    private static final Codec<Set<ResourceLocation>> PLACED_TYPES =
            lenientList(ResourceLocation.CODEC).xmap(LinkedHashSet::new, ArrayList::new);

    /**
     * The palette maps block ids to int values. placed_types falls back to an empty LinkedHashSet,
     * and a dug_log that is not a list at all loads as an empty map.
     */
    public static final Codec<Ledger.Works> WORKS = RecordCodecBuilder.create(i -> i.group(
            mapField("palette", ResourceLocation.CODEC, Codec.INT).forGetter(Ledger.Works::palette),
            fieldOr("placed_types", PLACED_TYPES, LinkedHashSet::new).forGetter(Ledger.Works::placedTypes),
            listField("signs", SIGN).forGetter(Ledger.Works::signs),
            listField("books", BOOK).forGetter(Ledger.Works::books),
            listField("anvil_names", ANVIL_NAME).forGetter(Ledger.Works::anvilNames),
            fieldOr("dug_log", DUG_LOG, LinkedHashMap::new).forGetter(Ledger.Works::dugLog),
            listField("ore_log", ORE).forGetter(Ledger.Works::oreLog)
    ).apply(i, Ledger.Works::new));

    /**
     * vocabulary maps strings to int values in a mutable LinkedHashMap.
     */
    public static final Codec<Ledger.Words> WORDS = RecordCodecBuilder.create(i -> i.group(
            listField("chat", CHAT_LINE).forGetter(Ledger.Words::chat),
            listField("heard", HEARD_LINE).forGetter(Ledger.Words::heard),
            mapField("vocabulary", Codec.STRING, Codec.INT).forGetter(Ledger.Words::vocabulary)
    ).apply(i, Ledger.Words::new));

    // Habits have too many fields for one group, so they are split into counters and lists
    // that are encoded side by side in the same map.
    private record HabitCounters(int nightsSlept, int nightsSkippedStreak,
                                 int lookBehindCount, int doorsLeftOpen, int torchesPlaced,
                                 int kills, int hostileKills, int deaths,
                                 float miningIntervalEma, float eatFoodLevelEma) {
        /**
         * Reads the ten scalar fields of Habits directly so HABIT_COUNTERS can encode them.
         */
        static HabitCounters of(Ledger.Habits h) {
            return new HabitCounters(h.nightsSlept, h.nightsSkippedStreak, h.lookBehindCount,
                    h.doorsLeftOpen, h.torchesPlaced, h.kills, h.hostileKills, h.deaths,
                    h.miningIntervalEma, h.eatFoodLevelEma);
        }
    }

    /**
     * Each counter falls back when absent or invalid: the integers to 0 and the two EMA values to
     * -1.
     */
    private static final MapCodec<HabitCounters> HABIT_COUNTERS = RecordCodecBuilder.mapCodec(i -> i.group(
            Codec.INT.lenientOptionalFieldOf("nights_slept", 0).forGetter(HabitCounters::nightsSlept),
            Codec.INT.lenientOptionalFieldOf("nights_skipped_streak", 0).forGetter(HabitCounters::nightsSkippedStreak),
            Codec.INT.lenientOptionalFieldOf("look_behind_count", 0).forGetter(HabitCounters::lookBehindCount),
            Codec.INT.lenientOptionalFieldOf("doors_left_open", 0).forGetter(HabitCounters::doorsLeftOpen),
            Codec.INT.lenientOptionalFieldOf("torches_placed", 0).forGetter(HabitCounters::torchesPlaced),
            Codec.INT.lenientOptionalFieldOf("kills", 0).forGetter(HabitCounters::kills),
            Codec.INT.lenientOptionalFieldOf("hostile_kills", 0).forGetter(HabitCounters::hostileKills),
            Codec.INT.lenientOptionalFieldOf("deaths", 0).forGetter(HabitCounters::deaths),
            Codec.FLOAT.lenientOptionalFieldOf("mining_interval_ema", -1f).forGetter(HabitCounters::miningIntervalEma),
            Codec.FLOAT.lenientOptionalFieldOf("eat_food_level_ema", -1f).forGetter(HabitCounters::eatFoodLevelEma)
    ).apply(i, HabitCounters::new));

    /**
     * Carries the collection-valued half of Habits between HABIT_LISTS and the Habits constructor.
     */
    private record HabitLists(Map<ResourceLocation, Integer> favoriteTools,
                              List<Ledger.ContainerRecord> containers,
                              List<Ledger.ContainerRecord> firstContainersAfterLogin,
                              int[] sleepTimes, int[] escapeStyles, int[] passageEscapes,
                              List<Integer> recentPassageEscapes, List<Ledger.CellCount> harvestSpots,
                              int[] homecomingHours, List<Ledger.CellCount> jumpCells,
                              Map<String, Integer> deathCauses) {
        /**
         * Passes the Habits arrays, lists and maps by reference for encoding; nothing is copied
         * here.
         */
        static HabitLists of(Ledger.Habits h) {
            return new HabitLists(h.favoriteTools, h.containers, h.firstContainersAfterLogin,
                    h.sleepTimes, h.escapeStyles, h.passageEscapes, h.recentPassageEscapes,
                    h.harvestSpots, h.homecomingHours, h.jumpCells, h.deathCauses);
        }
    }

    /**
     * Fixed-size arrays use fieldOr with a fresh zero array, so a missing key and a wrong-length
     * array both produce exactly the expected length: 24, 4, 3 and 24 slots.
     */
    private static final MapCodec<HabitLists> HABIT_LISTS = RecordCodecBuilder.mapCodec(i -> i.group(
            mapField("favorite_tools", ResourceLocation.CODEC, Codec.INT).forGetter(HabitLists::favoriteTools),
            listField("containers", CONTAINER).forGetter(HabitLists::containers),
            listField("first_containers_after_login", CONTAINER).forGetter(HabitLists::firstContainersAfterLogin),
            fieldOr("sleep_times", fixedInts(24), () -> new int[24]).forGetter(HabitLists::sleepTimes),
            fieldOr("escape_styles", fixedInts(4), () -> new int[4]).forGetter(HabitLists::escapeStyles),
            fieldOr("passage_escapes", fixedInts(3), () -> new int[3]).forGetter(HabitLists::passageEscapes),
            listField("recent_passage_escapes", Codec.INT).forGetter(HabitLists::recentPassageEscapes),
            listField("harvest_spots", CELL_COUNT).forGetter(HabitLists::harvestSpots),
            fieldOr("homecoming_hours", fixedInts(24), () -> new int[24]).forGetter(HabitLists::homecomingHours),
            listField("jump_cells", CELL_COUNT).forGetter(HabitLists::jumpCells),
            mapField("death_causes", Codec.STRING, Codec.INT).forGetter(HabitLists::deathCauses)
    ).apply(i, HabitLists::new));

    /**
     * Both map codecs read and write keys in one shared map, so a key name used in the counters
     * must never reappear in the lists. The lambda restores the constructor's argument order,
     * which interleaves counters and lists. Swapping two arguments of the same type, such as two
     * int[] or two int counters, would still compile but load values under the wrong names.
     */
    public static final Codec<Ledger.Habits> HABITS = RecordCodecBuilder.create(i -> i.group(
            HABIT_COUNTERS.forGetter(HabitCounters::of),
            HABIT_LISTS.forGetter(HabitLists::of)
    ).apply(i, (c, l) -> new Ledger.Habits(l.favoriteTools(), l.containers(), l.firstContainersAfterLogin(),
            l.sleepTimes(), c.nightsSlept(), c.nightsSkippedStreak(), c.lookBehindCount(),
            c.doorsLeftOpen(), c.torchesPlaced(), l.escapeStyles(), c.miningIntervalEma(),
            l.passageEscapes(), l.recentPassageEscapes(), l.harvestSpots(), c.kills(),
            c.hostileKills(), c.deaths(), l.homecomingHours(), c.eatFoodLevelEma(),
            l.jumpCells(), l.deathCauses())));

    /** One persisted row per event family: its reaction counts and last events. */
    private record FamilyReactions(String family, int[] counts, List<String> events) {}

    /**
     * counts is forced to one slot per Reaction constant, so a row with fewer values gets zero
     * padding and a row with more is cut. A missing family or counts key fails the row, and
     * listField then drops it.
     */
    private static final Codec<FamilyReactions> FAMILY_REACTIONS = RecordCodecBuilder.create(i -> i.group(
            Codec.STRING.fieldOf("family").forGetter(FamilyReactions::family),
            fixedInts(Ledger.Reaction.values().length).fieldOf("counts").forGetter(FamilyReactions::counts),
            fieldOr("events", Codec.STRING.listOf(), List::of).forGetter(FamilyReactions::events)
    ).apply(i, FamilyReactions::new));

    /**
     * The event id is clipped to 64 characters, and line_pending defaults to false.
     */
    public static final Codec<Ledger.LogoffScare> LOGOFF_SCARE = RecordCodecBuilder.create(i -> i.group(
            SHORT_TEXT.fieldOf("event").forGetter(Ledger.LogoffScare::eventId),
            Codec.LONG.fieldOf("day").forGetter(Ledger.LogoffScare::day),
            Codec.BOOL.lenientOptionalFieldOf("line_pending", false).forGetter(Ledger.LogoffScare::linePending)
    ).apply(i, Ledger.LogoffScare::new));

    public static final Codec<Ledger.Reactions> REACTIONS = RecordCodecBuilder.create(i -> i.group(
            // Always writes every family, in enum order; rows with unknown family names are ignored on load.
            listField("families", FAMILY_REACTIONS).forGetter(r -> {
                // Rows are rebuilt from the views on every encode, one per family in enum order.
                // Arrays.asList wraps each stored event array without copying it.
                List<FamilyReactions> out = new ArrayList<>();
                for (EventFamily family : EventFamily.values()) {
                    out.add(new FamilyReactions(family.name(),
                            r.countsView().get(family), Arrays.asList(r.lastEventsView().get(family))));
                }
                return out;
            }),
            optionalField("last_scare_logoff", LOGOFF_SCARE).forGetter(Ledger.Reactions::lastScareLogoff)
    ).apply(i, (families, logoff) -> {
        // Only families that appear in the saved rows are put into these EnumMaps; any family
        // without a row is absent from both when the Reactions constructor runs.
        Map<EventFamily, int[]> counts = new EnumMap<>(EventFamily.class);
        Map<EventFamily, String[]> events = new EnumMap<>(EventFamily.class);
        for (FamilyReactions fr : families) {
            // Names are matched exactly against the enum. An unknown name matches nothing, and a
            // repeated name lets the later row overwrite the earlier one.
            for (EventFamily family : EventFamily.values()) {
                if (family.name().equals(fr.family())) {
                    counts.put(family, fr.counts());
                    // The events list becomes an array only here, so the immutable List.of()
                    // default from FAMILY_REACTIONS is never modified.
                    events.put(family, fr.events().toArray(new String[0]));
                }
            }
        }
        // logoff stays empty when its key is missing or invalid.
        return new Ledger.Reactions(counts, events, logoff);
    }));

    /**
     * Every section uses fieldOr with its no-arg constructor, so a missing or undecodable section
     * loads as a fresh default instead of failing the ledger. Lists and maps likewise default to
     * empty. The group already holds 14 fields out of the 16 that RecordCodecBuilder.group
     * accepts.
     */
    public static final Codec<Ledger> LEDGER = RecordCodecBuilder.create(i -> i.group(
            version(Ledger.VERSION),
            Codec.LONG.lenientOptionalFieldOf("active_ticks", 0L).forGetter(Ledger::activeTicks),
            fieldOr("firsts", FIRSTS, Ledger.Firsts::new).forGetter(Ledger::firsts),
            fieldOr("home", HOME, Ledger.Home::new).forGetter(Ledger::home),
            fieldOr("routine", ROUTINE, Ledger.Routine::new).forGetter(Ledger::routine),
            fieldOr("works", WORKS, Ledger.Works::new).forGetter(Ledger::works),
            fieldOr("words", WORDS, Ledger.Words::new).forGetter(Ledger::words),
            listField("beloved", PET).forGetter(Ledger::beloved),
            listField("endings", ENDING).forGetter(Ledger::endings),
            fieldOr("habits", HABITS, Ledger.Habits::new).forGetter(Ledger::habits),
            fieldOr("reactions", REACTIONS, Ledger.Reactions::new).forGetter(Ledger::reactions),
            listField("predictions", PREDICTION).forGetter(Ledger::predictions),
            mapField("tallies", Codec.STRING, Codec.INT).forGetter(Ledger::tallies),
            mapField("flags", Codec.STRING, FLAG).forGetter(Ledger::flags)
    // the version is only read, not passed on
    ).apply(i, (version, activeTicks, firsts, home, routine, works, words, beloved, endings,
            habits, reactions, predictions, tallies, flags) -> new Ledger(activeTicks, firsts, home,
            routine, works, words, beloved, endings, habits, reactions, predictions, tallies, flags)));
}
