/*
 * Draws a top-right debug panel from the client's mirrored values, on or off by a client config
 * toggle. At client setup it attaches a listener to every cue type and to the camera, chat, track,
 * finale and document payload streams. Each listener only appends a short line to a bounded deque
 * of recent events. Each frame, the render pass reads ClientState, the phantom and sustained-sound
 * counts and the input lock, then lists the recent lines after them.
 */
package com.miralia.somethingfeelsoffremasteredmod.client;

import com.miralia.somethingfeelsoffremasteredmod.client.audio.CueSounds;
import com.miralia.somethingfeelsoffremasteredmod.client.phantom.PhantomManager;
import com.miralia.somethingfeelsoffremasteredmod.config.ClientConfig;
import com.miralia.somethingfeelsoffremasteredmod.core.perceive.CueType;
import com.miralia.somethingfeelsoffremasteredmod.net.DescentSyncPayload;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.RegisterClientCommandsEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;

/**
 * The live debug overlay showing the client's mirrored descent values. Hidden by default:
 * {@code /sfo debug overlay} (client-side) toggles it, and it draws nothing until toggled on.
 *
 * <p>Reads the client mirrors only — if a value shows here, the server chose to sync it to this
 * client. It shows the phase, the progress, the understudy stage, the flag bits, the hearth, and
 * the most recent payloads received.</p>
 */
@EventBusSubscriber(modid = "miralia", value = Dist.CLIENT)
public final class DebugOverlay {
    private DebugOverlay() {}

    /**
     * Registered with registerAboveAll, so the panel is drawn over every other GUI layer.
     */
    public static final ResourceLocation LAYER = ResourceLocation.fromNamespaceAndPath(
            "miralia", "debug_overlay");

    /** Most recent probe activations remembered for display (ring buffer). */
    private static final int MAX_RECENT = 8;
    private static final int COLOR = 0xC8D0D8; // dev overlay, not themed UI
    /**
     * Holds the oldest line first; remember evicts from the head, so the deque never holds more
     * than MAX_RECENT lines.
     */
    private static final Deque<String> RECENT = new ArrayDeque<>();

    /**
     * Must be handed the mod event bus; the command and logout handlers arrive through the class
     * annotation instead.
     */
    public static void init(IEventBus modBus) {
        modBus.addListener(DebugOverlay::onRegisterLayers);
        modBus.addListener(DebugOverlay::onClientSetup);
    }

    private static void onRegisterLayers(RegisterGuiLayersEvent event) {
        event.registerAboveAll(LAYER, DebugOverlay::render);
    }

    /**
     * Tallies every probe this side of the wire can witness. The listeners are additions — they
     * only remember the cue id / kind / step the server sent last.
     */
    private static void onClientSetup(FMLClientSetupEvent event) {
        // Giving every CueType a listener also means ClientPayloadHandlers has a non-empty list
        // for each type after setup, so its "no client handler yet" debug line no longer fires.
        for (CueType type : CueType.values()) {
            ClientPayloadHandlers.listenCue(type, cue -> remember("cue " + name(type) + " #" + cue.id()));
        }
        ClientPayloadHandlers.listenCamera(p -> remember("camera " + name(p.kind())));
        ClientPayloadHandlers.listenChat(p -> remember("chat " + name(p.kind())));
        // The track line ends with the number of points the payload carried, e.g. "track <kind>
        // 12".
        ClientPayloadHandlers.listenTrack(p -> remember("track " + name(p.kind()) + " " + p.points().size()));
        ClientPayloadHandlers.listenFinale(p -> remember("finale " + name(p.step())));
        ClientPayloadHandlers.listenDocument(p -> remember("document " + name(p.kind())));
    }

    private static void remember(String line) {
        // With eight lines already held, the first is dropped before the new one is added, so the
        // size stays at eight.
        if (RECENT.size() >= MAX_RECENT) {
            RECENT.removeFirst();
        }
        RECENT.addLast(line);
    }

    /**
     * Locale.ROOT keeps the lower-casing independent of the user's default locale.
     */
    private static String name(Enum<?> e) {
        return e.name().toLowerCase(Locale.ROOT);
    }

    /** The debug toggle, stored in the client config. */
    public static boolean enabled() {
        return ClientConfig.debugOverlay();
    }

    private static void render(GuiGraphics graphics, DeltaTracker delta) {
        Minecraft mc = Minecraft.getInstance();
        // Nothing is drawn while the GUI is hidden, while the vanilla debug screen is open, or
        // when there is no local player.
        if (!enabled() || mc.options.hideGui || mc.getDebugOverlay().showDebugScreen()
                || mc.player == null) {
            return;
        }
        List<String> lines = new ArrayList<>();
        // Progress is scaled to a percentage with one decimal, e.g. 0.4567 shows as " 45.7%";
        // until the first descent sync the line carries "(not synced) ".
        lines.add("SFO " + (ClientState.synced() ? "" : "(not synced) ")
                + "phase " + ClientState.phaseId() + " " + name(ClientState.phase())
                + String.format(Locale.ROOT, " %.1f%%", ClientState.progress() * 100f));
        lines.add("tension band " + ClientState.tensionBand()
                + "  understudy " + name(ClientState.understudyStage()));
        lines.add("flags " + flags(ClientState.flags()));
        lines.add("hearth " + ClientState.hearth()
                .map(h -> h.pos().toShortString()).orElse("-"));
        // Printed in hex, so a reset mirror shows "descent 0".
        lines.add("descent " + Long.toHexString(ClientState.descentId()));
        lines.add("phantoms " + PhantomManager.count()
                + "  held sounds " + CueSounds.sustainCount());
        if (InputLock.isLocked()) {
            lines.add("input locked");
        }
        lines.addAll(RECENT);

        Font font = mc.font;
        // Lines are right-aligned: for a line w pixels wide, the translucent black box spans
        // width-w-6 to width-2 and the text starts at width-w-4, leaving 2 px of padding on each
        // side. Rows step 10 px down from y=4.
        int width = graphics.guiWidth();
        int y = 4;
        for (String line : lines) {
            int w = font.width(line);
            graphics.fill(width - w - 6, y - 1, width - 2, y + 9, 0x80000000);
            graphics.drawString(font, line, width - w - 4, y, COLOR, false);
            y += 10;
        }
    }

    /**
     * names and bits are parallel arrays matched by index, so a new flag needs an entry in both.
     * With the false-dawn and reversal bits set the result is "false_dawn,reversal"; with no known
     * bit set it is "-".
     */
    private static String flags(int flags) {
        StringBuilder out = new StringBuilder();
        String[] names = {"false_dawn", "intermission", "closing_night", "finale", "holdover",
                "reversal", "hearth_safe", "hum", "honest_subtitles", "hush"};
        int[] bits = {DescentSyncPayload.FLAG_FALSE_DAWN, DescentSyncPayload.FLAG_INTERMISSION,
                DescentSyncPayload.FLAG_CLOSING_NIGHT, DescentSyncPayload.FLAG_FINALE_ACTIVE, DescentSyncPayload.FLAG_HOLDOVER,
                DescentSyncPayload.FLAG_REVERSAL, DescentSyncPayload.FLAG_HEARTH_SAFE, DescentSyncPayload.FLAG_HEARTH_HUM,
                DescentSyncPayload.FLAG_HONEST_SUBTITLES, DescentSyncPayload.FLAG_HUSH};
        for (int i = 0; i < bits.length; i++) {
            if ((flags & bits[i]) != 0) {
                out.append(out.isEmpty() ? "" : ",").append(names[i]);
            }
        }
        return out.isEmpty() ? "-" : out.toString();
    }

    @SubscribeEvent
    public static void onRegisterClientCommands(RegisterClientCommandsEvent event) {
        event.getDispatcher().register(Commands.literal("sfo")
                .then(Commands.literal("debug").then(Commands.literal("overlay").executes(c -> {
                    // Toggles from the current config value and stores the new one, then reports
                    // on or off; returning 1 signals one successful execution.
                    boolean on = !enabled();
                    ClientConfig.setDebugOverlay(on);
                    c.getSource().sendSuccess(() -> Component.translatable(on
                            ? "miralia.command.debug.overlay_on"
                            : "miralia.command.debug.overlay_off"), false);
                    return 1;
                }))));
    }

    /** Leaving a server drops the probe tally (the mirrors themselves reset in ClientEvents). */
    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        // Without this, lines from the previous server's payloads would still show after joining
        // the next one.
        RECENT.clear();
    }
}
