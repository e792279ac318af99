/*
 * Shows the finale credits: decoded lines scroll up the screen for 78 s, then the screen stays
 * black for 3 s, then "you can go" fades in and its voice line plays, and 6 s later the screen
 * moves on. The constructor turns the encoded strings into display lines once. init records the
 * start time and starts the music. tick drives the timeline from that start time, and render draws
 * whichever phase that time falls in. proceed either hands over to the strike page or sends the
 * bow choice and closes the screen.
 */
package com.miralia.somethingfeelsoffremasteredmod.client.screen;

import com.miralia.somethingfeelsoffremasteredmod.client.finale.ClientFinale;
import com.miralia.somethingfeelsoffremasteredmod.finale.CurtainCallCredits;
import com.miralia.somethingfeelsoffremasteredmod.finale.StrikeMode;
import com.miralia.somethingfeelsoffremasteredmod.net.FinaleChoicePayload;
import com.miralia.somethingfeelsoffremasteredmod.registry.ModSounds;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import net.minecraft.Util;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EntityType;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Scrolling credits built from the encoded curtain-call lines, followed by a beat of black and a
 * single "you can go" line before the screen moves on.
 *
 * The page carries no controls: ESC is swallowed and the game is not paused.
 */
public class CurtainCallScreen extends Screen {

    public static final String KEY = "miralia.finale.curtain_call";
    /** The line shown and spoken once the credits have finished. */
    public static final String YOU_CAN_GO_KEY = "miralia.finale.line.you_can_go";

    /** How long the credits take to scroll past. */
    private static final long SCROLL_MILLIS = 78_000L;
    /** Beat of dead black after the text, then "you can go" shows before proceeding. */
    private static final long BLACK_MILLIS = 3_000L, YOU_CAN_GO_MILLIS = 6_000L;
    /**
     * One unwrapped line in render takes a 10 px text row plus a 12 px gap, which adds up to this
     * 22.
     */
    private static final int LINE_HEIGHT = 22;
    private static final int COLOR = 0xE8E2D4;      // warm near-white
    private static final int COLOR_DIM = 0x8A8478;

    private final List<Component> lines = new ArrayList<>();
    private final StrikeMode mode;
    private final boolean skip;
    /**
     * A value of -1 means init has not run yet; init then sets the start time that every phase is
     * measured from.
     */
    private long opened = -1L;
    /**
     * spoke stops the voice line from replaying on later ticks, and done stops proceed from
     * running twice.
     */
    private boolean spoke;
    private boolean done;

    public CurtainCallScreen(List<String> encodedLines, StrikeMode mode, boolean skipAnimation) {
        super(Component.translatable(KEY));
        this.mode = mode;
        this.skip = skipAnimation;
        // Set after a SELF line so that the next padded kind does not get its own two blank lines.
        boolean afterBlanks = false;
        for (String code : encodedLines) {
            Optional<CurtainCallCredits.Line> line = CurtainCallCredits.decode(code);
            if (line.isEmpty()) continue;
            CurtainCallCredits.Kind kind = line.get().kind();
            // Two blank lines before the self, thanks and server-end lines, except directly after
            // a self line, so those that follow it stay right beneath it.
            if ((kind == CurtainCallCredits.Kind.SELF || kind == CurtainCallCredits.Kind.THANKS
                    || kind == CurtainCallCredits.Kind.SERVER_END) && !afterBlanks) {
                // For example, the codes PET, SELF, THANKS give PET, blank, blank, SELF, THANKS:
                // THANKS gets no blanks because SELF came just before it.
                lines.add(Component.empty());
                lines.add(Component.empty());
            }
            afterBlanks = (kind == CurtainCallCredits.Kind.SELF);
            lines.add(text(line.get()));
        }
    }

    @Override
    protected void init() {
        // init runs again whenever the window is resized, so the timer and the music only start
        // the first time.
        if (opened < 0L) {
            opened = Util.getMillis();
            if (!skip && minecraft != null) {
                ClientFinale.playMusic(minecraft, SimpleSoundInstance.forMusic(ModSounds.MUSIC_CURTAIN_CALL.value()));
            }
        }
    }

    @Override
    public void tick() {
        if (done || minecraft == null) return;
        long t = Util.getMillis() - opened;
        // With the animation skipped, the first tick goes straight on, and no credits, music or
        // voice line appear.
        if (skip) { proceed(); return; }
        // Timeline: the scroll ends at 78 000 ms, the voice line plays at 81 000 ms, and proceed
        // runs at 87 000 ms.
        if (!spoke && t >= SCROLL_MILLIS + BLACK_MILLIS) {
            spoke = true;
            minecraft.getSoundManager().play(
                    SimpleSoundInstance.forUI(ModSounds.LINE_YOU_CAN_GO.value(), 1.0F, 1.0F));
        }
        if (t >= SCROLL_MILLIS + BLACK_MILLIS + YOU_CAN_GO_MILLIS) proceed();
    }

    /** Real and dry-run strikes continue to the strike page; otherwise the bow is sent and the screen closes. */
    private void proceed() {
        // done is set before anything else, so the ticks that arrive while the screen changes do
        // nothing.
        done = true;
        // For the two strike modes the music is not stopped here, so it carries on into the next
        // screen.
        if (mode == StrikeMode.REAL || mode == StrikeMode.DRY_RUN) {
            minecraft.setScreen(new StrikeTheSetScreen(mode));
        } else {
            ClientFinale.stopMusic(minecraft);
            PacketDistributor.sendToServer(new FinaleChoicePayload(FinaleChoicePayload.Choice.BOW, true));
            minecraft.setScreen(null);
        }
    }

    /** Opaque black: never the menu panorama or interface. */
    @Override
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        graphics.fill(0, 0, this.width, this.height, 0xFF000000);
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        renderBackground(graphics, mouseX, mouseY, partialTick);
        // Clamping at zero keeps the -1 "not yet opened" value out of the subtraction.
        long t = Util.getMillis() - Math.max(0L, opened);

        if (t < SCROLL_MILLIS) {
            float progress = t / (float) SCROLL_MILLIS;
            // The scroll covers the screen height plus the whole text block, so the title starts
            // just below the bottom edge and the last line has left the top by the end. For
            // example, with a height of 240 and 50 lines the total is 1380, and at 39 s the top is
            // 240 - 690 = -450.
            int totalHeight = height + lines.size() * LINE_HEIGHT + 40;
            int top = height - Mth.floor(progress * totalHeight);
            graphics.drawCenteredString(font, title, width / 2, top, COLOR_DIM);
            int y = top + 40;
            for (Component line : lines) {
                // Lines outside the visible band skip the wrap and only move down by LINE_HEIGHT.
                // A visible line wrapped into n parts takes 10n + 12 px instead.
                if (y > -LINE_HEIGHT && y < height + LINE_HEIGHT) {
                    for (FormattedCharSequence part : font.split(line, Math.max(120, width - 60))) {
                        graphics.drawCenteredString(font, part, width / 2, y, COLOR);
                        y += 10;
                    }
                    y += 12;
                } else {
                    y += LINE_HEIGHT;
                }
            }
        } else {
            long afterScroll = t - SCROLL_MILLIS;
            if (afterScroll >= BLACK_MILLIS) {
                // The text fades in over 1.5 s once the black beat ends. For example, 3 750 ms
                // after the scroll gives 0.5, which becomes alpha 127.
                float alpha = Mth.clamp((afterScroll - BLACK_MILLIS) / 1500f, 0f, 1f);
                // The font draws any alpha below 4 as fully opaque, so the floor of 4 keeps the
                // first frame nearly invisible instead of solid.
                int a = Math.max(4, (int) (alpha * 255f)) << 24;
                graphics.drawCenteredString(font,
                        Component.translatable(YOU_CAN_GO_KEY), width / 2, height / 2 - 4, a | COLOR);
            }
        }
    }

    @Override
    public boolean shouldCloseOnEsc() {
        return false;
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    /**
     * Builds one translated line from the key of its kind. Some kinds turn their first value into
     * a biome, block or killer name, or into hours and minutes. Every other kind gets the bare key
     * with no arguments.
     */
    static Component text(CurtainCallCredits.Line line) {
        String key = line.kind().key();
        return switch (line.kind()) {
            // Kinds that carry one plain argument.
            case PET, PET_MEMORY, SELF, UNDERSTUDY_ON, PROMPT_BOOK, NIGHTS, LOOKED_BEHIND, RAN ->
                    Component.translatable(key, line.value(0));
            case HOME -> Component.translatable(key, biome(line.value(0)));
            case HOUSE -> Component.translatable(key, block(line.value(0)));
            case KILLER -> Component.translatable(key, killer(line.value(0)));
            case PLAYTIME -> {
                long ticks;
                try {
                    // A playtime value that cannot be parsed falls back to 0 ticks, so the line
                    // still shows instead of failing.
                    ticks = Long.parseLong(line.value(0));
                } catch (NumberFormatException e) {
                    ticks = 0L;
                }
                long[] hm = CurtainCallCredits.hoursMinutes(ticks);
                yield Component.translatable(key, Long.toString(hm[0]), Long.toString(hm[1]));
            }
            default -> Component.translatable(key);
        };
    }

    private static Component biome(String id) {
        ResourceLocation rl = ResourceLocation.tryParse(id);
        if (rl == null) return Component.literal(id);
        // For example, "minecraft:plains" becomes the key "biome.minecraft.plains". An id that
        // does not parse is shown as it is.
        return Component.translatable("biome." + rl.getNamespace() + "." + rl.getPath());
    }

    private static Component block(String id) {
        ResourceLocation rl = ResourceLocation.tryParse(id);
        if (rl == null) return Component.literal(id);
        // A registered block shows its own name. An unknown id falls back to a title-cased version
        // of its path.
        return BuiltInRegistries.BLOCK.getOptional(rl)
                .map(b -> (Component) b.getName())
                .orElseGet(() -> Component.literal(pretty(rl.getPath())));
    }

    private static Component killer(String cause) {
        ResourceLocation rl = ResourceLocation.tryParse(cause);
        // A cause that is not a valid resource location is title-cased whole. A valid one shows
        // the entity type's name if it is registered, and otherwise its title-cased path.
        if (rl == null) return Component.literal(pretty(cause));
        Optional<EntityType<?>> type = BuiltInRegistries.ENTITY_TYPE.getOptional(rl);
        return type.map(t -> t.getDescription())
                .orElseGet(() -> Component.literal(pretty(rl.getPath())));
    }

    private static String pretty(String path) {
        // Dots count as underscores, empty pieces are skipped, and only the first letter of each
        // word is capitalised. For example, "cave_spider" becomes "Cave Spider".
        String[] words = path.replace('.', '_').split("_");
        StringBuilder out = new StringBuilder();
        for (String w : words) {
            if (w.isEmpty()) continue;
            if (!out.isEmpty()) out.append(' ');
            out.append(w.substring(0, 1).toUpperCase(Locale.ROOT)).append(w.substring(1));
        }
        return out.toString();
    }
}
