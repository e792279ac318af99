package com.miralia.somethingfeelsoffremasteredmod.events.meta;

import com.miralia.somethingfeelsoffremasteredmod.MiraLia;
import com.miralia.somethingfeelsoffremasteredmod.config.ServerConfig;
import com.miralia.somethingfeelsoffremasteredmod.core.director.EventContext;
import com.miralia.somethingfeelsoffremasteredmod.core.perceive.PayloadSender;
import com.miralia.somethingfeelsoffremasteredmod.core.safety.ShieldManager;
import com.miralia.somethingfeelsoffremasteredmod.core.safety.ShieldReason;
import com.miralia.somethingfeelsoffremasteredmod.net.MetaArg;
import com.miralia.somethingfeelsoffremasteredmod.net.MetaEventPayload;
import com.miralia.somethingfeelsoffremasteredmod.net.MetaKind;

import java.util.List;
import java.util.Optional;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * The shared plumbing behind every meta-horror event: the config gate, the
 * event-RNG helpers, the argument vocabulary, and the one server-to-client send
 * path ({@link PayloadSender}).
 */
public final class MetaSender {

    private MetaSender() {}

    /**
     * A RuntimeException while reading the config counts as disabled, so a failing config read
     * never lets a meta moment fire.
     */
    public static boolean enabled() {
        try {
            return ServerConfig.fourthWallEnabled();
        } catch (RuntimeException e) {
            return false;
        }
    }

    /**
     * Whether a meta moment may fire: the config gate, no active shield, and a
     * player who isn't spectating.
     */
    public static boolean ready(EventContext ctx) {
        return enabled() && !ctx.shielded() && !ctx.player().isSpectator();
    }

    /** Sends a meta moment with an explicit vocabulary; false if {@code args} don't match. */
    public static boolean send(ServerPlayer player, MetaKind kind, int templateId,
            int seed, int durationTicks, List<MetaArg> args) {
        // Shield id 0 means no shield is attached. When the args don't fit the template, create
        // gives an empty Optional and nothing is sent.
        var payload = MetaEventPayload.create(kind, templateId, seed, durationTicks,
                0, args);
        payload.ifPresent(p -> PayloadSender.send(player, p));
        return payload.isPresent();
    }

    /**
     * Registers a shield, then sends the moment it covers. The returned shield id
     * rides in the payload. Returns 0 (shield ended again) only if the payload
     * cannot be built.
     */
    public static int sendShielded(ServerPlayer player, MetaKind kind, ShieldReason reason,
            int seed, int effectTicks, int durationTicks) {
        // The shield starts before the payload is built because its id travels inside the payload.
        int shield = ShieldManager.start(player, reason, effectTicks);
        var payload = MetaEventPayload.create(kind, 0, seed, durationTicks, shield, List.of());
        // Without a payload the shield is ended again, so it never stays active without a moment
        // on screen.
        if (payload.isEmpty()) {
            ShieldManager.end(player, shield);
            return 0;
        }
        PayloadSender.send(player, payload.get());
        MiraLia.LOGGER.debug(
                "[SFO] meta {} sent to {} (shield {})", kind,
                player.getGameProfile().getName(), shield);
        return shield;
    }

    // — environment facts, as cheaply observable from the server ——————————————————————

    /** Whether this player is the hosting owner of an integrated-server world. */
    public static boolean singleplayerOwner(ServerPlayer player) {
        MinecraftServer server = player.server;
        // A dedicated server has no owner, so the owner check only runs on an integrated server.
        return !server.isDedicatedServer() && server.isSingleplayerOwner(player.getGameProfile());
    }

    /** True in a solo, closed singleplayer world — the condition for the LAN lie. */
    public static boolean aloneInSingleplayer(ServerPlayer player) {
        // The count includes the owner, so "<= 1" means nobody else is online.
        return singleplayerOwner(player)
                && !player.server.isPublished()
                && player.server.getPlayerCount() <= 1;
    }

    /** True for a singleplayer owner with other players online. */
    public static boolean hostWithGuests(ServerPlayer player) {
        return singleplayerOwner(player) && player.server.getPlayerCount() > 1;
    }

    /**
     * The world-identity arg: the generic world arg for singleplayer owners, the
     * real level name otherwise. Empty when {@link MetaArg#name} rejects the name.
     */
    public static java.util.Optional<MetaArg> world(ServerPlayer player) {
        if (singleplayerOwner(player)) {
            return java.util.Optional.of(MetaArg.world());
        }
        // Other players see the actual level name. This returns empty when that name is rejected,
        // and callers then drop the template.
        return MetaArg.name(player.server.getWorldData().getLevelName());
    }

    /** A fresh seed drawn from the event's RNG. */
    public static int seed(EventContext ctx) {
        // Any int can come back here, including negative values.
        return ctx.random().nextInt();
    }

    /** A uniform duration in ticks drawn from the event's own RNG. */
    public static int seconds(EventContext ctx, int min, int max) {
        // Result is in ticks, e.g. (20, 90): 20 + nextInt(71) gives 20..90 s, which is 400..1800
        // ticks. When max < min, the bound is clamped to 1 and the result is min * 20.
        return (min + ctx.random().nextInt(Math.max(1, max - min + 1))) * 20;
    }
}
