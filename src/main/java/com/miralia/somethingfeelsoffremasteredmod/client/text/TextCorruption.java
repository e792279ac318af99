package com.miralia.somethingfeelsoffremasteredmod.client.text;

import com.miralia.somethingfeelsoffremasteredmod.client.ClientState;
import com.miralia.somethingfeelsoffremasteredmod.config.ClientConfig;
import com.miralia.somethingfeelsoffremasteredmod.core.descent.DescentPhase;

import java.util.List;
import java.util.Locale;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientChatReceivedEvent;
import net.neoforged.neoforge.event.entity.player.ItemTooltipEvent;

/**
 * Decides whether a piece of vanilla text reads slightly wrong this time. The word
 * mechanics live in {@link WordDrift}; this class owns the gating and two surfaces:
 * <ul>
 *   <li>{@link #onChat} — rewrites incoming chat lines in place.</li>
 *   <li>{@link #onTooltip} — rewrites the local player's item tooltips.</li>
 * </ul>
 * Death, system, command, join/leave and the mod's own messages are never touched
 * (see {@link #protectedMessage}).
 */
@EventBusSubscriber(modid = "miralia", value = Dist.CLIENT)
public final class TextCorruption {
    private TextCorruption() {} // pure util; the bus reads the @EventBusSubscriber hooks

    // ==================================================================
    // TUNABLES
    // ==================================================================

    /**
     * Share of drifts that draw from the wider vocabulary instead of swapping two of
     * the line's own words. From {@code OBSERVED} on only (in chat).
     */
    static final float VOCABULARY_SHARE = 0.33F;

    /** Chance that a tooltip's name line drifts within one window. */
    static final float TOOLTIP_CHANCE = 0.1F;

    /** Tooltip drift rolls are stable for this long, so a hovered name doesn't flicker. */
    static final long TOOLTIP_WINDOW_MILLIS = 180000L;

    /**
     * Chat rolls share this unseeded source. Tooltips build their own seeded one, so chat draws
     * never shift tooltip results.
     */
    private static final RandomSource RANDOM = RandomSource.create();

    /** Per-phase chance that one word in an incoming chat line drifts. */
    static float chatRate(DescentPhase phase) {
        // These read as one line in N: 1/15, 1/10, 1/9, then 1/8 for every later phase.
        // HOUSE_LIGHTS never drifts.
        return switch (phase) {
            case HOUSE_LIGHTS -> 0.0F;
            case SOMETHING_FEELS_OFF -> 0.06666667F;
            case OBSERVED, REHEARSAL -> 0.1F;
            case WRONG_HOUSE, INTERMISSION -> 0.11111111F;
            default -> 0.125F;
        };
    }

    /** Whether any text hook may run right now. */
    static boolean enabled() {
        // Phase, vocabulary and descent id from ClientState are only used once it has synced.
        return ClientConfig.metaTextCorruption()
                && ClientState.synced()
                && Minecraft.getInstance().player != null;
    }

    // ==================================================================
    // Chat — rewrite incoming lines in place.

    /** Messages we never rewrite: deaths, admin and command output, our own lines, joins, sleep and game-mode lines. */
    static boolean protectedMessage(Component message) {
        // Only the outermost contents are checked. A literal line with a translatable child is not
        // protected.
        if (!(message.getContents() instanceof TranslatableContents t)) return false;
        String key = t.getKey();
        // && binds tighter than ||, so the whisper exception applies only to the commands. prefix.
        return key.startsWith("death.")
                || key.equals("chat.type.admin")
                // Command output, except whispers, which are player words.
                || key.startsWith("commands.") && !key.startsWith("commands.message.display.")
                || key.startsWith("miralia.")
                || key.startsWith("multiplayer.")
                || key.startsWith("sleep.")
                || key.startsWith("gameMode.");
    }

    /**
     * LOW priority lets other listeners cancel or replace the line first; a cancelled line is then
     * skipped.
     */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onChat(ClientChatReceivedEvent event) {
        if (event.isCanceled() || !enabled()) return;
        // Action-bar lines are left alone.
        if (event instanceof ClientChatReceivedEvent.System system && system.isOverlay()) return;

        Component message = event.getMessage();
        if (protectedMessage(message)) return;

        DescentPhase phase = ClientState.phase();
        boolean falseDawn = ClientState.falseDawn();
        Component result = message;
        boolean changed = false;

        // Example: OBSERVED at 0.1 becomes 0.05 during a false dawn.
        float rate = chatRate(phase) * (falseDawn ? 0.5F : 1F); // halved during a false dawn
        // A rate of 0 skips the draw entirely, so HOUSE_LIGHTS never consumes a random value.
        if (rate > 0F && RANDOM.nextFloat() < rate) {
            // Short-circuit: before OBSERVED the second draw is not taken and the mode is always
            // SWAP.
            WordDrift.Mode mode = phase.atLeast(DescentPhase.OBSERVED) && RANDOM.nextFloat() < VOCABULARY_SHARE
                    ? WordDrift.Mode.VOCABULARY : WordDrift.Mode.SWAP;
            Component drifted = WordDrift.driftOneWord(result, mode, ClientState.vocabulary(), RANDOM, false);
            if (drifted != null) { result = drifted; changed = true; }
        }

        // ourMessage runs on the already drifted result, so one line can get both changes.
        if (ourActive(phase, falseDawn)) {
            Component ours = WordDrift.ourMessage(result, false);
            if (ours != null) { result = ours; changed = true; }
        }

        // An untouched line is left as the original component.
        if (changed) event.setMessage(result);
    }

    /** Whether {@link WordDrift#ourMessage} applies: from {@code UNDERSTUDY} on, and not during a false dawn. */
    private static boolean ourActive(DescentPhase phase, boolean falseDawn) {
        return phase.atLeast(DescentPhase.UNDERSTUDY) && !falseDawn;
    }

    /**
     * Runs a line built by this mod through the same {@link WordDrift#ourMessage}
     * step {@link #onChat} gives incoming lines. Identity when that step is inactive.
     */
    static Component asDisplayedChat(Component line) {
        if (!enabled()) return line;
        DescentPhase phase = ClientState.phase();
        // Same gates as onChat's ourMessage step, but with no word drift. The mod's own lines only
        // get this step.
        if (!ourActive(phase, ClientState.falseDawn())) return line;
        Component ours = WordDrift.ourMessage(line, false);
        return ours != null ? ours : line;
    }

    // ==================================================================
    // Tooltips — the local player's only, from WRONG_HOUSE on.

    @SubscribeEvent(priority = EventPriority.NORMAL)
    public static void onTooltip(ItemTooltipEvent event) {
        List<Component> tooltip = event.getToolTip();
        // Tooltips built without a player, or for anyone but the local player, are left alone.
        if (event.getEntity() == null || event.getEntity() != Minecraft.getInstance().player) return;
        if (tooltip.isEmpty() || !enabled()) return;

        DescentPhase phase = ClientState.phase();
        if (!phase.atLeast(DescentPhase.WRONG_HOUSE) || ClientState.falseDawn()) return;

        ItemStack stack = event.getItemStack();
        // Seeded per item, name and time window, so the same tooltip reads the same within a window.
        long window = Util.getMillis() / TOOLTIP_WINDOW_MILLIS;
        // Each hashCode is widened by the long multiplier before multiplying, so the terms add up
        // in long arithmetic. The same item, name line, window and descent always give the same
        // seed and the same drift.
        long seed = BuiltInRegistries.ITEM.getKey(stack.getItem()).hashCode() * 31L
                + tooltip.get(0).getString().hashCode() * 17L + window * 1000003L + ClientState.descentId();
        RandomSource random = RandomSource.create(seed);
        if (random.nextFloat() < TOOLTIP_CHANCE) {
            WordDrift.Mode mode = random.nextFloat() < VOCABULARY_SHARE
                    ? WordDrift.Mode.VOCABULARY : WordDrift.Mode.SWAP;
            Component drifted = WordDrift.driftOneWord(tooltip.get(0), mode, ClientState.vocabulary(), random, true);
            // Only the name line at index 0 drifts.
            if (drifted != null) tooltip.set(0, drifted);
        }

        if (phase.atLeast(DescentPhase.UNDERSTUDY)) {
            for (int i = 0; i < tooltip.size(); i++) {
                // Lines without "my" anywhere skip the call. The test also matches inside words
                // such as "enemy".
                if (tooltip.get(i).getString().toLowerCase(Locale.ROOT).contains("my")) {
                    Component ours = WordDrift.ourMessage(tooltip.get(i), true);
                    if (ours != null) tooltip.set(i, ours);
                }
            }
        }
    }
}
