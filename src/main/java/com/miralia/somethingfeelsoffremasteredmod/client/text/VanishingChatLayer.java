/*
 * Holds at most one extra chat line: show stores it with the GUI tick it began on, and render,
 * called each frame, measures its age from that tick and draws it stacked just above the chat's
 * own unfaded lines. The line is cleared once it outlives DURATION_TICKS, when there is no player,
 * or when the chat screen opens. visibleLines reads the chat's trimmed line list through the
 * reflected field to find how many rows to skip.
 */
package com.miralia.somethingfeelsoffremasteredmod.client.text;

import com.miralia.somethingfeelsoffremasteredmod.MiraLia;
import com.miralia.somethingfeelsoffremasteredmod.config.ClientConfig;
import com.miralia.somethingfeelsoffremasteredmod.net.ChatIllusionPayload;

import java.lang.reflect.Field;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.GuiMessage;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.ChatComponent;
import net.minecraft.client.gui.components.ComponentRenderUtils;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.ChatVisiblity;
import net.neoforged.fml.util.ObfuscationReflectionHelper;

/**
 * A single chat line drawn just above the chat's still-visible lines, fading out over its last ticks.
 * Reading the chat's line list is one reflective field read per frame while a line is shown.
 */
public final class VanishingChatLayer {

    private VanishingChatLayer() {
    }

    public static final ResourceLocation LAYER =
            ResourceLocation.fromNamespaceAndPath("miralia", "vanishing_chat");

    /**
     * Lifetime of a shown line in GUI ticks; its last FADE_TICKS of these fade out.
     */
    static final int DURATION_TICKS = 120;
    static final int FADE_TICKS = 20;
    /**
     * Age at which a closed chat stops showing its own lines; visibleLines counts only lines
     * younger than this.
     */
    private static final int VANILLA_LINE_TICKS = 200;

    /**
     * Resolved once when the class loads; when null, visibleLines reports zero rows and the line
     * draws on the bottom row.
     */
    @Nullable
    private static final Field TRIMMED = findTrimmed();

    @Nullable
    private static Component line;
    private static int startTick;

    @Nullable
    private static Field findTrimmed() {
        try {
            return ObfuscationReflectionHelper.findField(ChatComponent.class, "trimmedMessages");
        } catch (RuntimeException e) {
            MiraLia.LOGGER.debug("[SFO] chat lines not readable; vanishing lines draw at the bottom");
            return null;
        }
    }

    /**
     * Shows one line, replacing any earlier one. Nothing is shown while the chat screen is open.
     */
    static void show(ChatIllusionPayload payload) {
        if (!ClientConfig.metaChatEcho()) return;
        Minecraft mc = Minecraft.getInstance();
        String sender = FakeChat.senderOrSelf(payload.sender());
        // An empty payload text means a line generated from the seed instead of the sent text.
        String text = payload.text().isEmpty() ? FakeChat.ownLine(payload.seed()) : FakeChat.clean(payload.text());
        if (sender.isEmpty() || text.isBlank() || mc.screen instanceof ChatScreen || !FakeChat.visible(mc, true)) return;

        line = TextCorruption.asDisplayedChat(FakeChat.chatLine(sender, Component.literal(text)));
        // render measures the line's age against this tick.
        startTick = mc.gui.getGuiTicks();
    }

    public static boolean active() {
        return line != null;
    }

    static void clear() {
        line = null;
    }

    /** Draws the current line over the chat. {@code deltaTracker} is unused, fades run in ticks. */
    static void render(GuiGraphics graphics, DeltaTracker deltaTracker) {
        Component current = line;
        if (current == null) return;
        Minecraft mc = Minecraft.getInstance();
        int age = mc.gui.getGuiTicks() - startTick;
        // A negative age means the GUI tick counter is now below startTick, so the line is
        // dropped.
        if (mc.player == null || age >= DURATION_TICKS || age < 0) {
            line = null;
            return;
        }
        if (mc.screen instanceof ChatScreen) {
            line = null;
            return;
        }
        // Hidden GUI or reduced chat only skips drawing; the line is kept and keeps aging, so it
        // can expire unseen.
        if (mc.options.hideGui || mc.options.chatVisibility().get() != ChatVisiblity.FULL) return;

        ChatComponent chat = mc.gui.getChat();
        double scale = chat.getScale();
        // The background width rounds up while the wrap width below rounds down, so wrapped text
        // always fits inside the filled box.
        int width = Mth.ceil(chat.getWidth() / scale);
        List<FormattedCharSequence> wrapped = ComponentRenderUtils.wrapComponents(
                current, Mth.floor(chat.getWidth() / scale), mc.font);
        if (wrapped.isEmpty()) return;

        int above = Math.min(visibleLines(chat, mc.gui.getGuiTicks()), chat.getLinesPerPage());
        // Fade stays at 1 until age 100, then falls quadratically: at age 110, remaining is 10 /
        // 20 = 0.5 and fade is 0.25.
        double remaining = Mth.clamp((DURATION_TICKS - age) / (double) FADE_TICKS, 0.0, 1.0);
        double fade = remaining * remaining;
        double textOpacity = mc.options.chatOpacity().get() * 0.9 + 0.1;
        double backgroundOpacity = mc.options.textBackgroundOpacity().get();
        double spacing = mc.options.chatLineSpacing().get();
        int lineHeight = (int) (9.0 * (spacing + 1.0));
        int textOffset = (int) Math.round(-8.0 * (spacing + 1.0) + 4.0 * spacing);
        int textAlpha = (int) (255.0 * fade * textOpacity);
        int backgroundAlpha = (int) (255.0 * fade * backgroundOpacity);
        // Minecraft's Font treats a colour with alpha below 4 as fully opaque, so near-transparent
        // text is skipped rather than flashing solid.
        if (textAlpha <= 3) return;

        graphics.pose().pushPose();
        graphics.pose().scale((float) scale, (float) scale, 1.0F);
        graphics.pose().translate(4.0F, 0.0F, 0.0F);
        int bottom = Mth.floor((graphics.guiHeight() - 40) / (float) scale);

        for (int k = 0; k < wrapped.size(); k++) {
            // The last wrapped piece sits on row `above` and earlier pieces go higher; with above
            // = 2, two pieces and lineHeight 9, piece 0 ends at bottom - 27 and piece 1 at bottom
            // - 18.
            int row = above + (wrapped.size() - 1 - k);
            int y = bottom - row * lineHeight;
            graphics.fill(-4, y - lineHeight, width + 8, y, backgroundAlpha << 24);
            graphics.pose().pushPose();
            graphics.pose().translate(0.0F, 0.0F, 50.0F);
            graphics.drawString(mc.font, wrapped.get(k), 0, y + textOffset, 0xFFFFFF + (textAlpha << 24));
            graphics.pose().popPose();
        }
        graphics.pose().popPose();
    }

    /** Counts the chat's newest lines that have not faded yet, so the overlay sits just above them. */
    private static int visibleLines(ChatComponent chat, int guiTicks) {
        if (TRIMMED == null) return 0;
        try {
            List<GuiMessage.Line> lines = (List<GuiMessage.Line>) TRIMMED.get(chat);
            int count = 0;
            for (GuiMessage.Line l : lines) {
                // Counting stops at the first line that is too old, so only the leading run of
                // fresh lines in the list is counted.
                if (guiTicks - l.addedTime() >= VANILLA_LINE_TICKS) break;
                count++;
            }
            return count;
        } catch (IllegalAccessException | RuntimeException e) {
            // Any failure to read the list falls back to zero rows, as if the field had not been
            // found.
            return 0;
        }
    }
}
