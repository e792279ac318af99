package com.miralia.somethingfeelsoffremasteredmod.client.text;

import com.miralia.somethingfeelsoffremasteredmod.MiraLia;
import com.miralia.somethingfeelsoffremasteredmod.client.ClientState;
import com.miralia.somethingfeelsoffremasteredmod.config.ClientConfig;
import com.miralia.somethingfeelsoffremasteredmod.core.descent.DescentPhase;
import com.miralia.somethingfeelsoffremasteredmod.core.director.DirectorHooks;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.DeathScreen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.util.ObfuscationReflectionHelper;
import net.neoforged.neoforge.client.event.ClientChatReceivedEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;

/**
 * Client-side, cosmetic drift of the player's own death messages.
 *
 * <p>Two hook points: the death screen, whose {@code causeOfDeath} field is
 * rewritten when the screen opens, and the system chat line. Both go through
 * {@link #decide}, which caches its decision so the same death shows the same
 * line on both surfaces.</p>
 */
@EventBusSubscriber(modid = "miralia", value = Dist.CLIENT)
public final class DeathDrift {
    private DeathDrift() {
    }

    static final String KEY_AGAIN = "miralia.atmosphere.death_drift.again";
    static final String KEY_WHERE_BEFORE = "miralia.atmosphere.death_drift.where_before";
    static final String KEY_HOME = "miralia.atmosphere.death_drift.home";
    static final String KEY_COUNT = "miralia.atmosphere.death_drift.count";

    /** Same-place radius for the plain "died here before" landing. */
    static final double SAME_PLACE_BLOCKS = 10.0;

    /** Bound on the remembered death places. */
    static final int MAX_PLACES = 32;

    private static final RandomSource RANDOM = RandomSource.create();

    /**
     * Own death places this client saw in the session, oldest first. The
     * player's {@code getLastDeathLocation()} is checked in addition.
     */
    private static final Deque<GlobalPos> PLACES = new ArrayDeque<>();

    /** Death causes counted since the last echo. */
    private static final Map<String, Integer> CAUSES_SINCE_ECHO = new HashMap<>();

    /** Own deaths perceived since the last echo. */
    private static int deathsSinceEcho;

    /** Ticks within which the death screen and its chat line count as one death. */
    private static final long SAME_DEATH_TICKS = 20L;

    /** Resets the since-echo counters. */
    static void onEcho() {
        CAUSES_SINCE_ECHO.clear();
        deathsSinceEcho = 0;
    }

    /**
     * Below WRONG_HOUSE nothing drifts. From WRONG_HOUSE the chance is 0.65, and from UNDERSTUDY
     * it is 0.85.
     */
    static float driftChance(DescentPhase phase) {
        if (!phase.atLeast(DescentPhase.WRONG_HOUSE)) {
            return 0.0F;
        }
        return phase.atLeast(DescentPhase.UNDERSTUDY) ? 0.85F : 0.65F;
    }

    /**
     * Looked up once when the class loads. If it is null, the screen hook does nothing for the
     * session.
     */
    @Nullable
    private static final Field CAUSE_OF_DEATH = findCause();

    /** The last decision, reused when the same death reaches the other hook. */
    @Nullable
    private static Decision last;

    /** One cached decision for a death message. */
    private record Decision(WeakReference<LocalPlayer> player, String original,
                            long gameTime, @Nullable Component drifted) {
    }

    @Nullable
    private static Field findCause() {
        try {
            return ObfuscationReflectionHelper.findField(DeathScreen.class, "causeOfDeath");
        } catch (RuntimeException e) {
            // Without the field only the chat-line hook drifts.
            return null;
        }
    }

    @SubscribeEvent
    public static void onScreenOpening(ScreenEvent.Opening event) {
        if (!(event.getNewScreen() instanceof DeathScreen screen) || CAUSE_OF_DEATH == null) {
            return;
        }
        try {
            // The field is replaced before the screen is shown, so the drifted cause is what
            // renders.
            if (CAUSE_OF_DEATH.get(screen) instanceof Component cause) {
                Component drifted = decide(cause);
                if (drifted != null) {
                    CAUSE_OF_DEATH.set(screen, drifted);
                }
            }
        } catch (IllegalAccessException | RuntimeException e) {
            MiraLia.LOGGER.debug("[SFO] death screen drift skipped", e);
        }
    }

    @SubscribeEvent
    public static void onChat(ClientChatReceivedEvent.System event) {
        // Action-bar overlays are never treated as death lines.
        if (event.isCanceled() || event.isOverlay()) {
            return;
        }
        Component drifted = decide(event.getMessage());
        if (drifted != null) {
            event.setMessage(drifted);
        }
    }

    /**
     * The single decision point (called by both hooks). The cached verdict
     * comes back for the same player + text within the same-death tick window,
     * so each death is recorded once and both surfaces show the same line.
     */
    @Nullable
    static Component decide(Component message) {
        // Only "death.*" keys with at least one arg qualify. Arg 0 is taken to be the victim.
        if (!(message.getContents() instanceof TranslatableContents death)
                || !death.getKey().startsWith("death.")
                || death.getArgs().length == 0) {
            return null;
        }
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        if (player == null || mc.level == null || !isSelf(death.getArgs()[0], player)) {
            return null; // own deaths only
        }
        String original = message.getString();
        long now = mc.level.getGameTime();
        Decision previous = last;
        // A match needs the same player instance, the same text, and |Δt| ≤ 20 ticks. The cached
        // result may be null: a death that did not drift stays plain on the second surface instead
        // of rolling again.
        if (previous != null && previous.player().get() == player
                && previous.original().equals(original)
                && Math.abs(now - previous.gameTime()) <= SAME_DEATH_TICKS) {
            return previous.drifted();
        }
        // Earlier deaths by this cause: the synced total plus those seen since the last echo.
        GlobalPos here = GlobalPos.of(mc.level.dimension(), player.blockPosition());
        String cause = cause(player, death.getArgs());
        // The ternary covers the whole sum. A null cause counts as 0, and the first death by a
        // cause sees 0 because it is recorded only after this read.
        int causeBefore = cause == null ? 0 : ClientState.deathCauses().getOrDefault(cause, 0)
                + CAUSES_SINCE_ECHO.getOrDefault(cause, 0);
        // Evaluated before remember(here), so this death never matches its own place.
        boolean placeBefore = diedNear(here) || nearPreviousDeath(player, here);
        // Counters and places update for every own death, even when drift is off or the roll
        // fails.
        deathsSinceEcho++;
        if (cause != null) {
            CAUSES_SINCE_ECHO.merge(cause, 1, Integer::sum);
        }
        remember(here);
        Component drifted = null;
        DescentPhase phase = ClientState.phase();
        // The roll happens only when config, sync and the false-dawn flag allow. Otherwise drifted
        // stays null and the plain line shows.
        if (ClientConfig.metaTextCorruption()
                && ClientState.synced() && !ClientState.falseDawn()
                && RANDOM.nextFloat() < driftChance(phase)) {
            drifted = drift(message, death.getArgs()[0], here, placeBefore, causeBefore, phase);
        }
        // Cached even when null, which is what keeps both surfaces in agreement.
        last = new Decision(new WeakReference<>(player), original, now, drifted);
        return drifted;
    }

    /**
     * Picks the drifted line, in order: died here before, died at home, same
     * cause again, then the death count; {@code null} if none applies.
     */
    @Nullable
    private static Component drift(Component original, Object victim, GlobalPos here,
                                   boolean placeBefore, int causeBefore, DescentPhase phase) {
        if (placeBefore) {
            // The victim fills two placeholders, and the original style is carried over.
            return Component.translatable(KEY_WHERE_BEFORE, victim, victim).setStyle(original.getStyle());
        }
        Optional<GlobalPos> hearth = ClientState.hearth();
        if (hearth.isPresent() && DirectorHooks.isInHearthArea(hearth.get(),
                hearth.get().dimension() == here.dimension(), here.pos())) {
            return Component.translatable(KEY_HOME, victim).setStyle(original.getStyle());
        }
        if (causeBefore > 0) {
            // Wraps the whole original message. No style is copied here.
            return Component.translatable(KEY_AGAIN, original);
        }
        // deathsSinceEcho already includes this death. With one synced death plus this one, the
        // total of 2 passes.
        if (phase.atLeast(DescentPhase.UNDERSTUDY) && ClientState.deaths() + deathsSinceEcho >= 2) {
            return Component.translatable(KEY_COUNT, original, ClientState.deaths() + deathsSinceEcho);
        }
        return null;
    }

    /** Whether the death message's victim is this player. */
    private static boolean isSelf(Object victim, LocalPlayer player) {
        String shown = victim instanceof Component c ? c.getString() : String.valueOf(victim);
        return shown.equals(player.getGameProfile().getName())
                || shown.equals(player.getDisplayName().getString());
    }

    /**
     * The cause key: the killer's entity type, else the damage type, else an
     * entity shown in the message's hover text.
     */
    @Nullable
    private static String cause(LocalPlayer player, Object[] args) {
        // The live damage source wins over the message args. The hover scan runs only when there
        // is no source.
        DamageSource source = player.getLastDamageSource();
        if (source != null) {
            Entity killer = source.getEntity();
            if (killer != null) {
                return BuiltInRegistries.ENTITY_TYPE.getKey(killer.getType()).toString();
            }
            // Environment deaths (fall, drowning, …) key on the damage type.
            return source.typeHolder().unwrapKey()
                    .map(k -> k.location().toString()).orElse(source.getMsgId());
        }
        // Starts at 1 to skip the victim.
        for (int i = 1; i < args.length; i++) {
            if (args[i] instanceof Component c && c.getStyle().getHoverEvent() != null) {
                HoverEvent.EntityTooltipInfo info = c.getStyle().getHoverEvent()
                        .getValue(HoverEvent.Action.SHOW_ENTITY);
                if (info != null) {
                    return BuiltInRegistries.ENTITY_TYPE.getKey(info.type).toString();
                }
            }
        }
        return null;
    }

    private static boolean diedNear(GlobalPos here) {
        for (GlobalPos place : ClientState.deathPlaces()) {
            if (place.dimension() == here.dimension()
                    && place.pos().distSqr(here.pos()) <= SAME_PLACE_BLOCKS * SAME_PLACE_BLOCKS) {
                return true;
            }
        }
        for (GlobalPos place : PLACES) {
            if (place.dimension() == here.dimension()
                    && place.pos().distSqr(here.pos()) <= SAME_PLACE_BLOCKS * SAME_PLACE_BLOCKS) {
                return true;
            }
        }
        return false;
    }

    /** Vanilla's last death location, as an extra place source. */
    private static boolean nearPreviousDeath(LocalPlayer player, GlobalPos here) {
        return player.getLastDeathLocation()
                .filter(place -> place.dimension() == here.dimension()
                        && place.pos().distSqr(here.pos()) <= SAME_PLACE_BLOCKS * SAME_PLACE_BLOCKS)
                .isPresent();
    }

    private static void remember(GlobalPos here) {
        // At 32 entries the oldest place is evicted before the new one is added.
        if (PLACES.size() >= MAX_PLACES) {
            PLACES.removeFirst();
        }
        PLACES.addLast(here);
    }

    @SubscribeEvent
    public static void onClone(ClientPlayerNetworkEvent.Clone event) {
        // The reference check would already fail after respawn. Clearing it also drops the stale
        // entry.
        last = null; // new player instance — the cached decision no longer applies
    }

    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        // Places and counters are all session state, so nothing carries over into another world.
        PLACES.clear();
        last = null;
        // Session boundary: the since-echo counters end with the world.
        onEcho();
    }
}
