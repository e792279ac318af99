/*
 * Turns a player's ledger into a size-bounded summary that the server sends to the client. The
 * static of method reads chat, top words, pets, most-built block, favourite tool, death counts and
 * causes, and endings from the ledger, trimming each to the MAX_ constants. STREAM_CODEC writes
 * the fields in a fixed order, and the reader takes them back in that same order. Death places
 * have no shared helper: they go out as a varint count followed by positions, and readDeathPlaces
 * rejects any count outside 0 to MAX_DEATH_PLACES.
 */
package com.miralia.somethingfeelsoffremasteredmod.net;

import com.miralia.somethingfeelsoffremasteredmod.core.ledger.Ledger;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.GlobalPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Server → client: a summary of the player's {@link Ledger}. Every collection
 * is clipped to the caps below, both when built and on the wire.
 */
public record LedgerEchoPayload(
        /** The last {@link #MAX_CHAT} chat lines, oldest first. */
        List<String> ownChat,
        /** The top {@link #MAX_VOCABULARY} words. */
        List<String> vocabulary,
        /** Names of beloved pets, empty names skipped. */
        List<String> petNames,
        /** The most-built block, or {@link #NONE}. */
        ResourceLocation mostPlacedBlock,
        /** The favourite tool, or {@link #NONE}. */
        ResourceLocation favoriteTool,
        int deaths,
        /** Death causes by count, highest first, top {@link #MAX_CAUSES}. */
        Map<String, Integer> deathCauses,
        Optional<GlobalPos> hearth,
        /** The most recent death places, newest first. */
        List<GlobalPos> deathPlaces
) implements CustomPacketPayload {

    public static final Type<LedgerEchoPayload> TYPE = NetCodecs.type("ledger_echo");

    /**
     * The MAX_ names ending in a plural cap how many entries a list or map holds, and the others
     * cap the length of each string; both of and STREAM_CODEC read them, so changing one changes
     * what is built and what goes on the wire.
     */
    public static final int MAX_CHAT = 32;
    public static final int MAX_CHAT_LENGTH = 120;
    public static final int MAX_VOCABULARY = 64;
    public static final int MAX_WORD = 32;
    public static final int MAX_PETS = 16;
    public static final int MAX_PET_NAME = 32;
    public static final int MAX_CAUSES = 16;
    public static final int MAX_CAUSE = 64;
    public static final int MAX_DEATH_PLACES = 8;
    /**
     * This is minecraft:air, used when no block or tool is known, because these two fields are
     * plain ResourceLocations rather than Optionals; a receiver sees air, not an empty value.
     */
    public static final ResourceLocation NONE =
            ResourceLocation.withDefaultNamespace("air");

    /**
     * The writer and reader lambdas must list the fields in the same order, so a new field has to
     * go at the same position in both.
     */
    public static final StreamCodec<FriendlyByteBuf, LedgerEchoPayload> STREAM_CODEC = StreamCodec.of(
            (buf, p) -> {
                NetCodecs.writeStrings(buf, p.ownChat, MAX_CHAT, MAX_CHAT_LENGTH);
                NetCodecs.writeStrings(buf, p.vocabulary, MAX_VOCABULARY, MAX_WORD);
                NetCodecs.writeStrings(buf, p.petNames, MAX_PETS, MAX_PET_NAME);
                buf.writeResourceLocation(p.mostPlacedBlock);
                buf.writeResourceLocation(p.favoriteTool);
                // Written as a varint, so small counts take one byte; a negative value still
                // round-trips but takes five.
                buf.writeVarInt(p.deaths);
                NetCodecs.writeStringIntMap(buf, p.deathCauses, MAX_CAUSES, MAX_CAUSE);
                buf.writeOptional(p.hearth,
                        (b, pos) -> b.writeGlobalPos(pos));
                // This keeps the first MAX_DEATH_PLACES entries, which of orders newest first; for
                // example, 10 places write a count of 8 and entries 0 to 7, so the count always
                // passes the check in readDeathPlaces.
                int places = Math.min(p.deathPlaces.size(), MAX_DEATH_PLACES);
                buf.writeVarInt(places);
                for (int i = 0; i < places; i++) {
                    buf.writeGlobalPos(p.deathPlaces.get(i));
                }
            },
            buf -> new LedgerEchoPayload(
                    NetCodecs.readStrings(buf, MAX_CHAT, MAX_CHAT_LENGTH),
                    NetCodecs.readStrings(buf, MAX_VOCABULARY, MAX_WORD),
                    NetCodecs.readStrings(buf, MAX_PETS, MAX_PET_NAME),
                    buf.readResourceLocation(),
                    buf.readResourceLocation(),
                    buf.readVarInt(),
                    NetCodecs.readStringIntMap(buf, MAX_CAUSES, MAX_CAUSE),
                    buf.readOptional(b -> b.readGlobalPos()),
                    readDeathPlaces(buf)
            )
    );

    /**
     * The count is checked before the list is allocated, so a bad count throws
     * IllegalArgumentException instead of sizing the list; the result is an immutable copy.
     */
    private static List<GlobalPos> readDeathPlaces(final FriendlyByteBuf buf) {
        final int count = buf.readVarInt();
        if (count < 0 || count > MAX_DEATH_PLACES) {
            throw new IllegalArgumentException("too many death places: " + count);
        }
        final List<GlobalPos> places = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            places.add(buf.readGlobalPos());
        }
        return List.copyOf(places);
    }

    /** Builds the payload from a ledger, clipping every field to its cap. */
    public static LedgerEchoPayload of(Ledger ledger,
                                       java.util.Optional<GlobalPos> hearth) {
        // Only the newest MAX_CHAT lines, kept in their original order.
        List<String> chat = new ArrayList<>();
        List<Ledger.ChatLine> lines = ledger.chat();
        // The start index skips the older lines: with 50 lines and MAX_CHAT of 32, it starts at 18
        // and copies 18 to 49; with 32 or fewer lines, it starts at 0.
        for (int i = Math.max(0, lines.size() - MAX_CHAT); i < lines.size(); i++) {
            chat.add(NetCodecs.clip(lines.get(i).text(), MAX_CHAT_LENGTH));
        }

        List<String> words = new ArrayList<>();
        // The cap is passed to the ledger, and each returned word is then clipped to MAX_WORD
        // characters.
        for (String w : ledger.words().topWords(MAX_VOCABULARY)) {
            words.add(NetCodecs.clip(w, MAX_WORD));
        }

        List<String> pets = new ArrayList<>();
        for (Ledger.Pet p : ledger.beloved()) {
            // The size check comes before the empty-name skip, so empty names never use up one of
            // the MAX_PETS slots.
            if (pets.size() >= MAX_PETS) break;
            if (p.name().isEmpty()) continue;
            pets.add(NetCodecs.clip(p.name(), MAX_PET_NAME));
        }

        // Only the single top entry is requested, and an empty result becomes NONE.
        List<ResourceLocation> top = ledger.works().topBuilding(1);
        ResourceLocation block = top.isEmpty() ? NONE : top.get(0);
        ResourceLocation tool = ledger.habits().favoriteTool().orElse(NONE);

        Map<String, Integer> causes = new LinkedHashMap<>();
        // Entries are sorted by count, highest first, and put into a LinkedHashMap so that
        // insertion order keeps that ranking; equal counts keep the order the ledger's entry set
        // gives.
        ledger.habits().deathCauses().entrySet().stream()
                .sorted(Map.Entry.<String, Integer>comparingByValue()
                        .reversed())
                .limit(MAX_CAUSES)
                .forEach(e -> causes.put(
                        NetCodecs.clip(e.getKey(), MAX_CAUSE), e.getValue()));

        // Walk endings from the end so the newest come first.
        List<GlobalPos> places = new ArrayList<>();
        List<Ledger.Ending> endings = ledger.endings();
        // The loop stops at whichever comes first, the oldest ending or the cap; for example, 12
        // endings add indices 11 down to 4.
        for (int i = endings.size() - 1;
             i >= 0 && places.size() < MAX_DEATH_PLACES; i--) {
            places.add(endings.get(i).pos());
        }

        // deaths is taken from habits, not counted from endings or places.
        return new LedgerEchoPayload(
                chat, words, pets, block, tool, ledger.habits().deaths(),
                causes, hearth, List.copyOf(places));
    }

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
