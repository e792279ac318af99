package com.miralia.somethingfeelsoffremasteredmod.events.words;

import com.miralia.somethingfeelsoffremasteredmod.core.director.EventContext;
import com.miralia.somethingfeelsoffremasteredmod.core.director.EventFamily;
import com.miralia.somethingfeelsoffremasteredmod.core.director.EventKind;
import com.miralia.somethingfeelsoffremasteredmod.core.director.EventTier;
import com.miralia.somethingfeelsoffremasteredmod.core.director.HorrorEvent;
import com.miralia.somethingfeelsoffremasteredmod.net.ChatIllusionPayload;

import java.util.Optional;

import net.minecraft.server.level.ServerPlayer;

/**
 * <b>Echo</b> — this player's own line, repeated back to her. Up to Phase 2 it comes back under
 * her own name and from further back in her chat; later it comes under a misspelling of her name.
 *
 * <p>Only ever from the chat she actually sent. If she has said nothing, there is nothing to
 * repeat back to her — {@code canRun} refuses.
 */
public final class ChatEchoEvent extends HorrorEvent {

    public static final String ID = "chat_echo";

    @Override public String id() { return ID; }
    @Override public EventFamily family() { return EventFamily.WORDS; }
    @Override public EventKind kind() { return EventKind.PERCEIVED; }
    @Override public EventTier tier() { return EventTier.MINOR; }
    @Override public int minPhase() { return 2; }

    @Override public int cooldownSeconds() { return 2700; }
    @Override public float tensionDelta() { return 4; }

    /** She alone sees her own line coming back to her. */
    @Override public boolean personal(EventContext ctx) { return true; }

    @Override
    public boolean canRun(EventContext ctx) {
        // These mirror what run needs: a name fitting the payload's sender pattern, and at least
        // one usable line for ownLine.
        return ChatLines.validName(ctx.player().getGameProfile().getName())
                && ChatLines.hasOwnLine(ctx.ledger());
    }

    @Override
    public boolean run(EventContext ctx) {
        ServerPlayer player = ctx.player();

        // Up to Phase 2: an older line under her own name. Later: any line but the latest,
        // under a misspelling of her name.
        boolean verbatim = ctx.phaseId() <= 2;
        Optional<String> maybeText = ChatLines.ownLine(ctx.ledger(), ctx.random(), verbatim);
        // Empty only when the ledger holds no usable line; nothing is sent.
        if (maybeText.isEmpty()) return false;
        String text = maybeText.get();
        // typo may find no free misspelling and return her name unchanged, so a later echo can
        // still come under her own name.
        String sender = verbatim
                ? player.getGameProfile().getName()
                : ChatLines.typo(player, ctx.random());

        ChatLines.send(player, ChatIllusionPayload.Kind.ECHO, sender, text, ctx.random());
        return true;
    }
}
