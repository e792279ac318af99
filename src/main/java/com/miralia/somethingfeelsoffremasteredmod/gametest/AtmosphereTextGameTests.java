/*
 * Game tests that check three things: every atmosphere and chat translation key resolves in the
 * loaded language, the listed sound and effect holders are bound, and a chat illusion payload
 * survives an encode and decode through its stream codec. The first two gather every miss before
 * failing once, so a single run reports the whole list.
 */
package com.miralia.somethingfeelsoffremasteredmod.gametest;

import com.miralia.somethingfeelsoffremasteredmod.net.ChatIllusionPayload;
import com.miralia.somethingfeelsoffremasteredmod.registry.ModEffects;
import com.miralia.somethingfeelsoffremasteredmod.registry.ModSounds;

import io.netty.buffer.Unpooled;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.locale.Language;
import net.minecraft.network.FriendlyByteBuf;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("miralia")
@PrefixGameTestTemplate(false)
public class AtmosphereTextGameTests {

    /**
     * Joins a translation key to its arguments inside one text string, as the illusion test builds
     * it.
     */
    private static final String ARG_SEPARATOR = "\u001F";
    /**
     * Mixes the mod's own keys with the vanilla chat and join/leave keys the illusions reuse.
     */
    private static final List<String> KEYS = List.of(
            "miralia.atmosphere.death_drift.again",
            "miralia.atmosphere.death_drift.where_before",
            "miralia.atmosphere.death_drift.home",
            "miralia.atmosphere.death_drift.count",
            "miralia.director.left_at_part",
            "chat.type.text",
            "multiplayer.player.joined",
            "multiplayer.player.left",
            "commands.message.display.incoming");

    /** Every listed key has a translation in the loaded language. */
    @GameTest(template = "empty")
    public static void atmosphereLangKeys(GameTestHelper h) {
        Language l = Language.getInstance();
        List<String> missing = new ArrayList<>();
        for (String k : KEYS) if (!l.has(k)) missing.add(k);
        if (!missing.isEmpty()) h.fail("missing lang keys: " + missing);
        else h.succeed();
    }

    /** Acoustic beds + haunting effects are registered. */
    @GameTest(template = "empty")
    public static void atmosphereBedsRegistered(GameTestHelper h) {
        List<String> missing = new ArrayList<>();
        // A holder is bound only once its registry entry exists, so an unregistered sound or
        // effect shows up here by id.
        for (var s : List.of(ModSounds.HEARTH_HUM, ModSounds.FLAT_WIND, ModSounds.DESCENT_DRONE,
                ModSounds.WHISPER_BED, ModSounds.WINGS_ROOM_TONE, ModSounds.HEARTBEAT_SLOW,
                ModSounds.DREAM_UNDERWATER, ModSounds.TUNNEL_PRESSURE))
            if (!s.isBound()) missing.add(s.getId().toString());
        for (var e : List.of(ModEffects.UNEASY, ModEffects.SLEEPLESS, ModEffects.MISREMEMBERING))
            if (!e.isBound()) missing.add(e.getId().toString());
        if (!missing.isEmpty()) h.fail("not registered: " + missing);
        else h.succeed();
    }

    /**
     * The actionbar illusion's text, including its ARG_SEPARATOR-delimited arguments, must
     * come through the wire codec unchanged, along with its kind and an empty sender.
     */
    @GameTest(template = "empty")
    public static void chatIllusionKeepsLangArguments(GameTestHelper h) {
        String text = "miralia.director.left_at_part"
                + ARG_SEPARATOR + "the part with the door";
        ChatIllusionPayload sent = new ChatIllusionPayload(
                ChatIllusionPayload.Kind.ACTIONBAR_LINE, "", text, 7);
        // The buffer is released in the finally block, so it is freed even when an assertion
        // throws.
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        try {
            ChatIllusionPayload.STREAM_CODEC.encode(buf, sent);
            // Decoding reads back from the same buffer the encoder just wrote into.
            ChatIllusionPayload got = ChatIllusionPayload.STREAM_CODEC.decode(buf);
            h.assertTrue(got.text().equals(text), "chat illusion text changed on the wire: " + got.text());
            h.assertTrue(got.kind() == ChatIllusionPayload.Kind.ACTIONBAR_LINE, "kind changed on the wire");
            // The payload was built with an empty sender, and that must still count as valid.
            h.assertTrue(got.senderValid(), "an empty sender must be valid (it means: you)");
        } finally {
            buf.release();
        }
        // Reached only when every assertion holds, since a failing assertTrue throws before this
        // line.
        h.succeed();
    }
}
