package com.miralia.somethingfeelsoffremasteredmod.client.text;

import com.miralia.somethingfeelsoffremasteredmod.client.ClientState;
import com.miralia.somethingfeelsoffremasteredmod.config.ClientConfig;
import com.miralia.somethingfeelsoffremasteredmod.net.ChatIllusionPayload;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.client.GuiMessage;
import net.minecraft.client.GuiMessageTag;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.ChatComponent;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.ChatVisiblity;
import net.neoforged.fml.util.ObfuscationReflectionHelper;

/**
 * Makes a {@link ChatIllusionPayload} into the chat line it imitates.
 * The chat lines are built from vanilla translatable components, so they read
 * like the real thing: a {@code chat.type.text} line, a
 * {@code multiplayer.player.joined} / {@code multiplayer.player.left} line, or a
 * {@code commands.message.display.incoming} whisper.
 * <ul>
 *   <li>{@code ECHO} — one of <em>your own</em> real lines, verbatim.</li>
 *   <li>{@code FRIEND_REPLAY} — {@code <Friend> text}, a line sent with the payload.</li>
 *   <li>{@code FAKE_JOIN} / {@code FAKE_LEAVE} / {@code FAKE_WHISPER}
 *       — a player arrives, leaves, or says something to you alone.</li>
 *   <li>{@code VANISHING} goes to {@link VanishingChatLayer}; {@code ACTIONBAR_LINE}
 *       goes to the action bar.</li>
 * </ul>
 */
public final class FakeChat {
    /** Separates a lang key from its arguments inside one line — see {@link #resolve}. */
    public static final char ARG_SEPARATOR = '\u001F';

    /** Mod lang keys all begin with the namespaced modid and a dot. */
    private static final String MOD_KEY_PREFIX = "miralia.";

    private FakeChat() {}

    /** Reflective handle on {@code ChatComponent}'s message history, or {@code null} if it can't be found. */
    private static final @Nullable Field ALL_MESSAGES = findAllMessages();

    /** Shows one illusion line: in the vanishing layer, on the action bar, or in chat. */
    static void onIllusion(ChatIllusionPayload payload) {
        // Every branch below reads the local player or its connection, so nothing is shown before
        // a player exists.
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) return;

        switch (payload.kind()) {
            case VANISHING -> {
                VanishingChatLayer.show(payload);
                return;
            }
            case ACTIONBAR_LINE -> {
                Component line = resolve(payload.text());
                // A line that resolves to blank text is dropped rather than replacing the current
                // action bar message with nothing.
                if (!line.getString().isBlank()) {
                    mc.gui.setOverlayMessage(
                            line.copy().withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC), false);
                }
                return;
            }
            default -> { /* a chat line — the rest of the method */ }
        }

        // Respect the client option, the player's chat visibility and their block list.
        if (!ClientConfig.metaChatEcho()) return;
        // Player-voiced kinds need FULL chat visibility; joins and leaves also show under SYSTEM.
        boolean player = isPlayerChat(payload.kind());
        if (!visible(mc, player) || blockedSender(mc, payload)) return;

        Component line = build(payload);
        // build returns null for a blank text or when there is no sender to name; nothing is added
        // then.
        if (line == null) return;
        if (player) {
            // Only player-voiced lines get the same ourMessage step that onChat gives incoming
            // chat.
            line = TextCorruption.asDisplayedChat(line);
            // A replayed friend line reuses the tag of that sender's last real line.
            GuiMessageTag tag = payload.kind() == ChatIllusionPayload.Kind.FRIEND_REPLAY
                    ? tagOfLastLineFrom(mc, payload.sender()) : null;
            // Without a matching earlier line the tag stays null, the same as for ECHO and
            // FAKE_WHISPER.
            mc.gui.getChat().addMessage(line, null, tag);
        } else {
            mc.gui.getChat().addMessage(line);
        }
    }

    /** {@code <Friend> text} is their voice and respects the player-chat option; joins/leaves are the server's and don't. */
    static boolean isPlayerChat(ChatIllusionPayload.Kind kind) {
        // Callers use this to choose the FULL visibility rule. FAKE_JOIN and FAKE_LEAVE are left
        // out so they still show under SYSTEM visibility.
        return kind == ChatIllusionPayload.Kind.ECHO
                || kind == ChatIllusionPayload.Kind.FRIEND_REPLAY
                || kind == ChatIllusionPayload.Kind.FAKE_WHISPER
                || kind == ChatIllusionPayload.Kind.VANISHING;
    }

    /** Mirrors {@code ChatComponent}'s own gating on the chat visibility option. */
    static boolean visible(Minecraft mc, boolean playerChat) {
        ChatVisiblity v = mc.options.chatVisibility().get();
        // FULL shows both kinds, SYSTEM only non-player lines, and HIDDEN neither.
        return playerChat ? v == ChatVisiblity.FULL : v != ChatVisiblity.HIDDEN;
    }

    /** A replayed line never comes through from a player the user has blocked. */
    private static boolean blockedSender(Minecraft mc, ChatIllusionPayload payload) {
        // Only FRIEND_REPLAY names another real sender. ECHO and whispers are never checked
        // against the block list.
        if (payload.kind() != ChatIllusionPayload.Kind.FRIEND_REPLAY) return false;
        UUID id = uuidOf(payload.sender());
        // A sender whose uuid doesn't resolve on this connection is never counted as blocked.
        return id != null && mc.isBlocked(id);
    }

    /**
     * The tag of the most recent chat line from {@code sender}, looking at no more
     * than the last 100 lines; {@code null} if none is found.
     */
    private static @Nullable GuiMessageTag tagOfLastLineFrom(Minecraft mc, String sender) {
        if (ALL_MESSAGES == null) return null;
        // This matches the plain-text form of a chat.type.text line, the shape chatLine builds.
        String prefix = "<" + sender + "> ";
        try {
            List<GuiMessage> messages = (List<GuiMessage>) ALL_MESSAGES.get(mc.gui.getChat());
            // The scan stops after 100 lines, so a long history costs no more than that per
            // replay. The first match wins.
            int checked = 0;
            for (GuiMessage msg : messages) {
                if (msg.content().getString().startsWith(prefix)) return msg.tag();
                if (++checked >= 100) break;
            }
        } catch (IllegalAccessException | RuntimeException ignored) {
            // A reflection failure is not worth a crash in chat.
        }
        return null;
    }

    private static @Nullable Field findAllMessages() {
        try {
            // The lookup runs once at class load. If the field can't be found, ALL_MESSAGES is
            // null and tag copying is skipped.
            return ObfuscationReflectionHelper.findField(ChatComponent.class, "allMessages");
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** The line to append, or {@code null} if there is nothing to say. */
    static @Nullable Component build(ChatIllusionPayload payload) {
        String sender = senderOrSelf(payload.sender());
        // An empty sender with no local player gives an empty name, and then no line at all.
        if (sender.isEmpty()) return null;
        return switch (payload.kind()) {
            case ECHO -> {
                // An ECHO without text quotes one of the player's own lines, chosen by seed. If
                // none are recorded, ownLine gives "" and the line is dropped.
                String text = payload.text().isEmpty() ? ownLine(payload.seed()) : clean(payload.text());
                yield text.isBlank() ? null : chatLine(sender, Component.literal(text));
            }
            // This checks the raw sender, not senderOrSelf, so an empty sender is never replaced
            // by the local player here.
            case FRIEND_REPLAY -> payload.sender().isEmpty() || payload.text().isBlank()
                    ? null : chatLine(payload.sender(), Component.literal(clean(payload.text())));
            case FAKE_JOIN -> Component.translatable("multiplayer.player.joined", name(sender))
                    .withStyle(ChatFormatting.YELLOW);
            case FAKE_LEAVE -> Component.translatable("multiplayer.player.left", name(sender))
                    .withStyle(ChatFormatting.YELLOW);
            // Whisper text may be a mod lang key. It is resolved first, then flattened to a
            // literal by whispered.
            case FAKE_WHISPER -> payload.text().isBlank() ? null : Component.translatable(
                    "commands.message.display.incoming", name(sender), whispered(resolve(payload.text())))
                    .withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC);
            default -> null; // VANISHING / ACTIONBAR_LINE never reach the chat path.
        };
    }

    /** {@code <name> message} — the {@code chat.type.text} shape. */
    static MutableComponent chatLine(String sender, Component message) {
        return Component.translatable("chat.type.text", name(sender), message);
    }

    /**
     * A sender name with what a real player name carries: the name as insertion
     * and {@code /tell <name> } suggested on click. The player hover is added
     * only when the sender's uuid resolves.
     */
    static MutableComponent name(String sender) {
        MutableComponent n = Component.literal(sender);
        // The uuid is looked up once, outside the style function.
        UUID id = uuidOf(sender);
        return n.withStyle(s -> {
            s = s.withInsertion(sender)
                    .withClickEvent(new ClickEvent(ClickEvent.Action.SUGGEST_COMMAND, "/tell " + sender + " "));
            if (id != null) {
                s = s.withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_ENTITY,
                        new HoverEvent.EntityTooltipInfo(EntityType.PLAYER, id, Component.literal(sender))));
            }
            return s;
        });
    }

    /** The sender's uuid if they're us or resolve on this connection. */
    private static @Nullable UUID uuidOf(String sender) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer self = mc.player;
        // The local name is checked first, so the player's own lines get a hover even without a
        // connection entry.
        if (self != null && self.getGameProfile().getName().equals(sender)) return self.getUUID();
        ClientPacketListener conn = mc.getConnection();
        if (conn != null) {
            PlayerInfo info = conn.getPlayerInfo(sender);
            if (info != null) return info.getProfile().getId();
        }
        return null;
    }

    /** An empty sender stands for the local player; "" if there is none. */
    static String senderOrSelf(String sender) {
        if (!sender.isEmpty()) return sender;
        LocalPlayer self = Minecraft.getInstance().player;
        return self == null ? "" : self.getGameProfile().getName();
    }

    /** One of the player's own real lines, verbatim. Empty when we have nothing of theirs to quote. */
    static String ownLine(int seed) {
        List<String> lines = ClientState.ownChat();
        if (lines.isEmpty()) return "";
        // floorMod keeps a negative seed in range: a seed of -1 with 3 lines gives index 2.
        return clean(lines.get(Math.floorMod(seed, lines.size())));
    }

    /**
     * A payload line is either a mod lang key ({@code miralia.*})
     * that exists in the current language, optionally followed by arguments after
     * {@link #ARG_SEPARATOR}, or plain text to print verbatim (separators become spaces).
     */
    static Component resolve(String line) {
        // Example: "miralia.k", separator, "a", separator, "b" gives key k
        // with args ["a", "b"].
        String s = clean(line);
        int sep = s.indexOf(ARG_SEPARATOR);
        String key = sep < 0 ? s : s.substring(0, sep);
        // Only keys present in the current language are translated. An unknown mod key prints as
        // plain text.
        if (key.startsWith(MOD_KEY_PREFIX) && I18n.exists(key)) {
            Object[] args = sep < 0 ? new Object[0]
                    : s.substring(sep + 1).split(String.valueOf(ARG_SEPARATOR), -1);
            return Component.translatable(key, args);
        }
        return Component.literal(s.replace(ARG_SEPARATOR, ' '));
    }

    /** The text as a whisper: trimmed, without a trailing period, first letter lower-cased. */
    static Component whispered(Component line) {
        String s = line.getString().trim();
        // Only one trailing period goes: "Wait..." becomes "Wait..".
        if (s.endsWith(".")) s = s.substring(0, s.length() - 1); // a whisper would not be punctuated
        // Locale.ROOT keeps casing the same in every locale: "Behind you." becomes "behind you".
        if (!s.isEmpty()) s = s.substring(0, 1).toLowerCase(Locale.ROOT) + s.substring(1);
        return Component.literal(s);
    }

    /**
     * Strips section signs together with the character after them, and control
     * characters (keeping {@link #ARG_SEPARATOR}).
     */
    static String clean(String s) {
        StringBuilder out = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '§') {
                // A § at the very end pushes i past the end, so it is dropped too.
                i++; // drop the code and its argument together
            } else if (c == ARG_SEPARATOR || !Character.isISOControl(c)) {
                out.append(c);
            }
        }
        return out.toString();
    }
}
