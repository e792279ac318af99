/*
 * Shows the player a chat line in their own name as a perceived event with a 30-minute cooldown.
 * The line comes from the ledger through ChatLines, and the event needs a valid player name and at
 * least one line of the player's own. The line is sent to the player as a VANISHING chat-illusion
 * payload.
 */
package com.miralia.somethingfeelsoffremasteredmod.events.words;

import com.miralia.somethingfeelsoffremasteredmod.core.director.EventContext;
import com.miralia.somethingfeelsoffremasteredmod.core.director.EventFamily;
import com.miralia.somethingfeelsoffremasteredmod.core.director.EventKind;
import com.miralia.somethingfeelsoffremasteredmod.core.director.EventTier;
import com.miralia.somethingfeelsoffremasteredmod.core.director.HorrorEvent;
import com.miralia.somethingfeelsoffremasteredmod.net.ChatIllusionPayload;

import java.util.Optional;

import net.minecraft.server.level.ServerPlayer;

public final class VanishingChatEvent extends HorrorEvent {

    public static final String ID = "vanishing_chat";

    @Override public String id()            { return ID; }
    @Override public EventFamily family()   { return EventFamily.WORDS; }
    @Override public EventKind kind()       { return EventKind.PERCEIVED; }
    @Override public EventTier tier()       { return EventTier.MINOR; }
    @Override public int minPhase()         { return 3; }
    @Override public int cooldownSeconds()  { return 1800; }
    @Override public boolean personal(EventContext ctx) { return true; }
    @Override public float tensionDelta()   { return +4.0f; }

    @Override
    public boolean canRun(EventContext ctx) {
        // There is no forced bypass here, so even a forced run needs a valid name and a stored
        // line.
        return ChatLines.validName(ctx.player().getGameProfile().getName())
                && ChatLines.hasOwnLine(ctx.ledger());
    }

    @Override
    public boolean run(EventContext ctx) {
        ServerPlayer p = ctx.player();
        Optional<String> line = ChatLines.ownLine(ctx.ledger(), ctx.random(), false);
        // The line can still be missing even though canRun found one, so the event reports failure
        // instead of sending an empty line.
        if (line.isEmpty()) return false;
        // The event's random source is passed along to ChatLines.send.
        ChatLines.send(p, ChatIllusionPayload.Kind.VANISHING, p.getGameProfile().getName(), line.get(),
                ctx.random());
        return true;
    }
}
