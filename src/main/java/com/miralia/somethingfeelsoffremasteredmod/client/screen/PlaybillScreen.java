package com.miralia.somethingfeelsoffremasteredmod.client.screen;

import com.miralia.somethingfeelsoffremasteredmod.client.ClientPayloadHandlers;
import com.miralia.somethingfeelsoffremasteredmod.item.PlaybillEdition;
import com.miralia.somethingfeelsoffremasteredmod.net.OpenDocumentPayload;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.FormattedCharSequence;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;

/**
 * The playbill document screen: a printed theatre bill with a bold header
 * band, centred title and paragraphs, and cast rows joined by dot leaders.
 * The {@code textures/gui/playbill.png} backdrop draws behind the text at a
 * native 192x256 panel; every coordinate below is a fixed texel inside that
 * backdrop.
 * <p>
 * <b>Pixel-exact scaling.</b> The panel scales by a whole number of screen
 * pixels per texel ({@code texelPixels}), so every texel of the backdrop and
 * of the lettering is drawn the same size. Non-integer scales would turn
 * 1-px strokes uneven and blur the lettering.
 * <p>
 * Opens with a book-page sound; the body scrolls when it overflows, and
 * centred text avoids ending on a single orphaned word.
 */
public class PlaybillScreen extends Screen {

    public static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath(
            "miralia", "textures/gui/playbill.png");

    // Layout px. The whole screen (header + body) is ONE scaled backdrop,
    // every text line is 10px tall and scrolling is virtual.
    static final int WIDTH = 192;
    static final int HEIGHT = 256;

    // Texel bounds of the header band and of the body zone. All body text
    // is clipped to the body zone; header text is centred inside the band.
    static final int BAND_X0 = 9;
    static final int BAND_X1 = 181;
    static final int BAND_Y0 = 13;
    static final int BAND_Y1 = 51;
    static final int BODY_X0 = 12;
    static final int BODY_X1 = 180;
    static final int BODY_Y0 = 72;
    static final int BODY_Y1 = 245;

    // The scroll gutter and its chevrons sit between the body text and
    // FRAME_X, inside the backdrop's frame.
    static final int FRAME_X = 183;
    static final int GUTTER = 6;
    static final int ARROW_W = 9;
    static final int ARROW_H = 5;

    static final int PAD = 4;
    static final int LINE = 10; // line height

    static final int HEADER_COLOR = 0xFFF3E6C8;
    static final int TITLE_COLOR = 0xFF5A1212;
    static final int BODY_COLOR = 0xFF2E2418;
    static final int LEADER_COLOR = 0xFF8C7B60;
    static final int WARNING_COLOR = 0xFF7E0E0E;
    static final int FOOTER_COLOR = 0xFF5E4C36;

    private enum Align { LEFT, CENTRE, RIGHT }

    /** One body row: a wrapped line, a cast row (name, dot leader, role),
     * or a blank gap of the given height. */
    private record Row(FormattedCharSequence text, String castName, String castRole,
                       int color, Align align, int height) {}

    private final PlaybillEdition edition;
    private final List<String> lines;

    private final List<String> header = new ArrayList<>();
    private final List<Row> body = new ArrayList<>();
    private int bodyHeight;
    private double scroll;
    private int gutter; // body gutter width (0 unless the body overflows)
    private float scale = 1f;      // layout px -> screen px
    private int guiScale = 1;      // the window's GUI scale
    private int texelPixels = 1;   // screen px per art texel (whole number)
    private int left;
    private int top;

    /** How many pixels a centred text may be narrowed to keep its last line
     * from being a single orphaned word. */
    static final int ORPHAN_SLACK = 40;

    public PlaybillScreen(PlaybillEdition edition, List<String> lines) {
        super(Component.translatable("item.miralia.playbill"));
        this.edition = edition;
        this.lines = List.copyOf(lines);
    }

    @Override
    protected void init() {
        // fit is the panel's size relative to its native 192x256 in GUI units, capped at 1. The 30
        // rows left free hold the Done button below, and the 8 columns are a side margin.
        float fit = Math.min(1f, Math.min((height - 30f) / HEIGHT, (width - 8f) / WIDTH));
        this.guiScale = Math.max(1, (int) Math.round(this.minecraft.getWindow().getGuiScale()));
        // The texel size is snapped down to whole screen pixels. The 1e-4 keeps a product that
        // lands a hair under a whole number from flooring one step low. Example: GUI scale 3, fit
        // 0.82 gives 2.46, so 2 px per texel and scale 2/3. When the window is too small, the
        // floor of 1 lets the panel overflow rather than shrink below one pixel per texel.
        this.texelPixels = Math.max(1, (int) Math.floor(fit * guiScale + 1e-4f));
        // fit is at most 1, so texelPixels never exceeds guiScale and scale never exceeds 1.
        this.scale = (float) texelPixels / guiScale;
        this.left = (int) ((width - WIDTH * scale) / 2f);
        // The 24 rows reserve room for the button under the panel. Top is never above 2.
        this.top = Math.max(2, (int) ((height - HEIGHT * scale - 24f) / 2f));

        layout();

        int buttonY = top + (int) (HEIGHT * scale) + 4;
        // The Done button is only added when it fits fully inside the window. Otherwise Escape is
        // the way out.
        if (buttonY + 20 <= height) {
            this.addRenderableWidget(Button.builder(CommonComponents.GUI_DONE, b -> onClose())
                    .bounds(width / 2 - 50, buttonY, 100, 20).build());
        }
    }

    /**
     * Two passes. The first lays out without a gutter. If that overflows, rows are laid out again
     * with the gutter, since the narrower width can only add lines, so the body still overflows.
     * Scroll survives re-init on resize and is clamped to the new range.
     */
    private void layout() {
        gutter = 0;
        layoutRows();
        if (maxScroll() > 0) {
            gutter = GUTTER;
            layoutRows();
        }
        scroll = Math.min(scroll, maxScroll());
    }

    private void layoutRows() {
        header.clear();
        body.clear();
        Font font = this.font;
        // Example: 180 - 12 - 8 = 160 px, or 154 with the 6 px gutter.
        int bodyWidth = (BODY_X1 - BODY_X0 - 2 * PAD) - gutter;
        // Centred text gives up the gutter on both sides so it stays symmetric about the body
        // centre: 160 - 12 = 148.
        int centredWidth = (BODY_X1 - BODY_X0 - 2 * PAD) - 2 * gutter;

        for (String raw : lines) {
            // Lines shorter than a two-character tag, including empty ones, are dropped.
            if (raw.length() < 2) continue;
            String tag = raw.substring(0, 2);
            String text = raw.substring(2);
            switch (tag) {
                case "H|" -> header.add(text);
                case "T|" -> {
                    addGap(3);
                    wrap(font, Component.literal(text).withStyle(ChatFormatting.BOLD),
                            centredWidth, TITLE_COLOR, Align.CENTRE);
                    addGap(3);
                }
                case "C|" -> {
                    int sep = text.indexOf('\t');
                    String name = sep < 0 ? text : text.substring(0, sep);
                    String role = sep < 0 ? "" : text.substring(sep + 1);
                    // The " ... " width is the least room a dot leader needs between name and
                    // role.
                    if (font.width(name) + font.width(role) + font.width(" ... ") <= bodyWidth) {
                        body.add(new Row(null, name, role, BODY_COLOR, Align.LEFT, LINE));
                    } else {
                        // too wide for one row: the name wraps over its own
                        // lines, the role follows right-aligned, and its last
                        // line is set as a cast row with the dot leader.
                        wrap(font, Component.literal(name), bodyWidth, BODY_COLOR, Align.LEFT);
                        // splitPlain always returns at least one line, so the last-line lookup
                        // below cannot fail.
                        java.util.List<String> roleLines = splitPlain(font, role, bodyWidth);
                        for (int i = 0; i < roleLines.size() - 1; i++) {
                            body.add(new Row(net.minecraft.network.chat.Component
                                    .literal(roleLines.get(i)).getVisualOrderText(),
                                    null, null, BODY_COLOR, Align.RIGHT, LINE));
                        }
                        // The name is empty here, so renderBody starts the leader at the left
                        // margin.
                        body.add(new Row(null, "", roleLines.get(roleLines.size() - 1),
                                BODY_COLOR, Align.LEFT, LINE));
                    }
                }
                case "P|" -> {
                    wrap(font, Component.literal(text).withStyle(ChatFormatting.ITALIC),
                            centredWidth, BODY_COLOR, Align.CENTRE);
                    addGap(2);
                }
                case "W|" -> {
                    addGap(2);
                    wrap(font, Component.literal(text), centredWidth, WARNING_COLOR, Align.CENTRE);
                    addGap(4);
                }
                case "F|" -> wrap(font, Component.literal(text).withStyle(ChatFormatting.ITALIC),
                        centredWidth, FOOTER_COLOR, Align.CENTRE);
                case "S|" -> addGap(6);
                // Untagged lines are set whole, including their first two characters.
                default -> wrap(font, Component.literal(raw), centredWidth, BODY_COLOR, Align.CENTRE);
            }
        }
        // bodyHeight counts gap rows as well as text rows. maxScroll depends on it.
        int h = 0;
        for (Row row : body) h += row.height();
        bodyHeight = h;
    }

    private void wrap(Font font, net.minecraft.network.chat.Component text, int width,
                      int color, Align align) {
        if (align == Align.CENTRE) width = noOrphanWidth(font, text, width);
        for (FormattedCharSequence line : font.split(text, width)) {
            body.add(new Row(line, null, null, color, align, LINE));
        }
    }

    /** The widest width below {@code inner} (by at most {@link #ORPHAN_SLACK})
     * that wraps the text to the same line count with more than one word on
     * the last line; {@code inner} when there is no orphan or none can be
     * repaired. Wraps with the text's styles so bold text measures right. */
    static int noOrphanWidth(Font font, net.minecraft.network.chat.Component text, int inner) {
        // Lines are compared by their stripped text, so the space left at a wrap point doesn't
        // count as a word break.
        java.util.List<String> lines = splitStyled(font, text, inner);
        // Fewer than two lines, or a space on the last line, means there is no orphan to repair.
        if (lines.size() < 2 || lines.get(lines.size() - 1).contains(" ")) {
            return inner;
        }
        // Tries each width down to ORPHAN_SLACK below inner, but never below 1. With inner 148
        // that is 147 down to 108. It stops at the first width that would add a line.
        for (int w = inner - 1; w >= Math.max(1, inner - ORPHAN_SLACK); w--) {
            java.util.List<String> narrower = splitStyled(font, text, w);
            if (narrower.size() != lines.size()) return inner; // would add a line
            if (narrower.get(narrower.size() - 1).contains(" ")) return w;
        }
        return inner;
    }

    private static java.util.List<String> splitStyled(Font font,
            net.minecraft.network.chat.Component text, int width) {
        java.util.List<String> out = new java.util.ArrayList<>();
        for (net.minecraft.network.chat.FormattedText piece
                : font.getSplitter().splitLines(text, width,
                net.minecraft.network.chat.Style.EMPTY)) {
            out.add(piece.getString().strip());
        }
        return out;
    }

    /** Plain greedy wrap for cast roles (no styling to preserve). */
    static java.util.List<String> splitPlain(Font font, String text, int width) {
        // When the text fits, it is returned as is, which covers an empty role as one empty line.
        if (font.width(text) <= width) return java.util.List.of(text);
        java.util.List<String> out = new java.util.ArrayList<>();
        for (net.minecraft.network.chat.FormattedText piece
                : font.getSplitter().splitLines(text,
                width, net.minecraft.network.chat.Style.EMPTY)) {
            String line = piece.getString().strip();
            if (!line.isEmpty()) out.add(line);
        }
        // If every piece stripped to nothing, the whole text is kept as one line so callers always
        // get one element.
        return out.isEmpty() ? java.util.List.of(text) : out;
    }

    private void addGap(int pixels) {
        body.add(new Row(null, null, null, 0, Align.LEFT, pixels));
    }

    private int maxScroll() {
        // The visible body is 245 - 72 - 4 = 169 px. maxScroll is whatever the rows exceed that
        // by.
        return Math.max(0, bodyHeight - (BODY_Y1 - BODY_Y0 - PAD));
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        super.render(g, mouseX, mouseY, partialTick);
        g.pose().pushPose();
        g.pose().translate(left, top, 0);
        g.pose().scale(scale, scale, 1f);

        g.blit(TEXTURE, 0, 0, 0, 0, WIDTH, HEIGHT);
        renderHeader(g);

        // Scissor bounds are given in screen coordinates, so the panel offset and scale are
        // applied here by hand. The far edges round up so a partial last pixel of the body isn't
        // cut off.
        g.enableScissor(left + (int) (BODY_X0 * scale), top + (int) (BODY_Y0 * scale),
                left + (int) Math.ceil(BODY_X1 * scale), top + (int) Math.ceil(BODY_Y1 * scale));
        renderBody(g);
        g.disableScissor();
        renderScrollHints(g);

        g.pose().popPose();
    }

    // ------------------------------------------------------------------
    // header: name and subtitle lines inside the top band
    // ------------------------------------------------------------------

    private void renderHeader(GuiGraphics g) {
        if (header.isEmpty()) return;
        int bandWidth = BAND_X1 - BAND_X0 - 2 * PAD;
        int centre = (BAND_X0 + BAND_X1) / 2;
        String first = header.get(0);

        // The first header line is the name: it sets larger than the rest
        // (up to 1.5x) when it fits, and wraps to at most two lines.
        float big = nameScale(font.width(first), bandWidth, texelPixels);
        // Room is measured before scaling: the band's 164 px divided by big, so the scaled name
        // fits. At 1.5x that is 109 px.
        java.util.List<String> nameLines = nameLines(first, (int) Math.floor(bandWidth / big));
        int nameStep = (int) (LINE * big);
        // The first line is 9 glyph px scaled, plus a line step for each extra line. At 1.5x with
        // two lines that is 13 + 15 = 28.
        int nameHeight = (int) (9 * big) + (nameLines.size() - 1) * nameStep;

        // The 3 px gap after the name only counts when subtitle lines follow.
        int total = nameHeight + (header.size() - 1) * LINE + (header.size() > 1 ? 3 : 0);
        // The block is centred in the band's 38 px and starts at least 1 px below the band top.
        int y = BAND_Y0 + Math.max(1, ((BAND_Y1 - BAND_Y0) - total) / 2);
        g.pose().pushPose();
        // Drawing at x = -width/2 inside this translated, scaled pose centres each name line on
        // the band.
        g.pose().translate(centre, y, 0);
        g.pose().scale(big, big, 1f);
        for (int i = 0; i < nameLines.size(); i++) {
            String shown = nameLines.get(i);
            g.drawString(font, shown, -font.width(shown) / 2, i * LINE, HEADER_COLOR, false);
        }
        g.pose().popPose();
        y += nameHeight + 3;

        // remaining lines: bold on the closing-night edition, italic
        // otherwise, while they still fit inside the band
        for (int i = 1; i < header.size() && y + 9 <= BAND_Y1; i++) {
            net.minecraft.network.chat.Component text = Component.literal(header.get(i))
                    .withStyle(edition == PlaybillEdition.CLOSING_NIGHT
                            ? ChatFormatting.BOLD : ChatFormatting.ITALIC);
            for (FormattedCharSequence line : font.split(text, bandWidth)) {
                if (y + 9 > BAND_Y1) break;
                g.drawString(font, line, centre - font.width(line) / 2, y, HEADER_COLOR, false);
                y += LINE;
            }
        }
    }

    /** Scale the header name sets at: up to 1.5x, shrunk to fit the band,
     * snapped to whole screen pixels per texel and never below about two
     * thirds of a texel's size. */
    static float nameScale(int nameWidth, int bandWidth, int texelPixels) {
        // A zero-width name takes the full 1.5x.
        float wanted = nameWidth <= 0 ? 1.5f : Math.min(1.5f, (float) bandWidth / nameWidth);
        int smallest = Math.max(1, (int) Math.ceil(texelPixels * 2f / 3f - 1e-4f));
        // Example: 3 px per texel, name 200 px, band 164 px. wanted 0.82 gives floor(2.46) = 2 px,
        // which is not below the smallest 2, so the scale is 2/3. At 1 px per texel the name is
        // never enlarged.
        int pixels = Math.max(smallest, (int) Math.floor(wanted * texelPixels + 1e-4f));
        return (float) pixels / texelPixels;
    }

    /** Wrap a name too wide for the band: greedy word wrap to at most two
     * lines, with an ellipsis on whatever still overflows. */
    private java.util.List<String> nameLines(String name, int room) {
        if (font.width(name) <= room) return java.util.List.of(name);
        java.util.List<String> split = new java.util.ArrayList<>();
        for (net.minecraft.network.chat.FormattedText piece
                : font.getSplitter().splitLines(name, room,
                net.minecraft.network.chat.Style.EMPTY)) {
            String text = piece.getString().strip();
            if (!text.isEmpty()) split.add(text);
        }
        if (split.isEmpty()) return java.util.List.of(ellipsize(name, room));
        if (split.size() == 1) return java.util.List.of(ellipsize(split.get(0), room));
        // Everything past the first wrapped line is joined back and ellipsized onto the second
        // line.
        String second = String.join(" ", split.subList(1, split.size()));
        return java.util.List.of(split.get(0), ellipsize(second, room));
    }

    private String ellipsize(String text, int room) {
        if (this.font.width(text) <= room) return text;
        String ellipsis = CommonComponents.ELLIPSIS.getString();
        // The room for text is floored at 0, so a tiny room yields just the ellipsis.
        return this.font.plainSubstrByWidth(text, Math.max(0, room - this.font.width(ellipsis)))
                .stripTrailing() + ellipsis;
    }

    // ------------------------------------------------------------------
    // body
    // ------------------------------------------------------------------

    private void renderBody(GuiGraphics g) {
        // Scroll is truncated so rows land on whole layout pixels.
        int y = BODY_Y0 + PAD - (int) scroll;
        int x0 = BODY_X0 + PAD;
        int x1 = BODY_X1 - PAD - gutter; // the gutter eats the right margin
        int centre = (BODY_X0 + BODY_X1) / 2;
        for (Row row : body) {
            // Rows wholly outside the body zone are skipped. Rows partly inside are clipped by the
            // scissor.
            if (y + row.height() >= BODY_Y0 && y <= BODY_Y1) {
                if (row.text() != null) {
                    int x = switch (row.align()) {
                        case LEFT -> x0;
                        case CENTRE -> centre - font.width(row.text()) / 2;
                        case RIGHT -> x1 - font.width(row.text());
                    };
                    g.drawString(font, row.text(), x, y, row.color(), false);
                } else if (row.castRole() != null) {
                    int nameEnd = x0;
                    if (!row.castName().isEmpty()) {
                        g.drawString(font, row.castName(), x0, y, row.color(), false);
                        nameEnd = x0 + font.width(row.castName());
                    }
                    // An overlong role is held at the left margin.
                    int roleX = Math.max(x0, x1 - font.width(row.castRole()));
                    g.drawString(font, row.castRole(), roleX, y, row.color(), false);
                    // dot leader filling the space between name and role,
                    // keeping 3px clear on each side
                    int dot = Math.max(1, font.width("."));
                    // Example: the name ends at 60, the role starts at 140 and a dot measures 2,
                    // so (80 - 6) / 2 = 37 dots.
                    int dots = (roleX - nameEnd - 6) / dot;
                    if (dots > 0) {
                        g.drawString(font, ".".repeat(dots), nameEnd + 3, y, LEADER_COLOR, false);
                    }
                }
            }
            y += row.height();
        }
    }

    /**
     * Virtual-scroll cue: pixel chevrons in the gutter beside the body.
     * Double up-chevrons while scrolled down, double down-chevrons while
     * more text remains below; none when the body fits.
     */
    private void renderScrollHints(GuiGraphics g) {
        int max = maxScroll();
        if (max <= 0) return;
        // With the gutter the chevrons centre at (170 + 183) / 2 = 176.
        int cx = ((BODY_X1 - PAD - gutter) + FRAME_X) / 2;
        if (scroll > 0) {
            chevron(g, cx, BODY_Y0 + 1, true);
            chevron(g, cx, BODY_Y0 + 7, true);
        }
        if (scroll < max) {
            chevron(g, cx, BODY_Y1 - 13, false);
            chevron(g, cx, BODY_Y1 - 7, false);
        }
    }

    /** Five-row chevron, widening from a 1px tip to ±4 px. */
    private static void chevron(GuiGraphics g, int cx, int y, boolean up) {
        final int last = ARROW_H - 1;
        for (int row = 0; row < ARROW_H; row++) {
            // half runs 0..4 over the five rows, so rows are 1 to 9 px wide. Up chevrons have
            // their tip on the top row.
            int half = ((up ? row : last - row) * (ARROW_W - 5)) / last;
            g.fill(cx - half, y + row, cx + half + 1, y + row + 1, 0xFF000000 | TITLE_COLOR);
        }
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // GLFW key codes: 264 down, 265 up, 266 page up, 267 page down. Keys are only consumed
        // while the body can scroll.
        if (maxScroll() > 0 && keyCode >= 264 && keyCode <= 267) { // arrows / paging
            // A page is 173 * 0.8 = 138.4 px, and an arrow press is 20 px.
            double step = keyCode >= 266 ? (BODY_Y1 - BODY_Y0) * 0.8 : LINE * 2.0;
            double dir = (keyCode == 264 || keyCode == 267) ? 1 : -1;
            scroll = Math.max(0, Math.min(maxScroll(), scroll + dir * step));
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        if (maxScroll() > 0) {
            // A positive scrollY (wheel up) moves toward the top. One notch moves 20 px.
            scroll = Math.max(0, Math.min(maxScroll(), scroll - scrollY * LINE * 2));
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    // ------------------------------------------------------------------
    // handoff - the payload is queued when it arrives and the screen opens
    // on the next client tick
    // ------------------------------------------------------------------

    private static volatile OpenDocumentPayload pending;

    static void queue(OpenDocumentPayload payload) {
        // Other document kinds are ignored. A newer playbill replaces one not yet opened.
        if (payload.kind() == OpenDocumentPayload.Kind.PLAYBILL) pending = payload;
    }

    /**
     * Runs on every client tick. Clearing pending first means each queued payload opens at most
     * once.
     */
    static void openPending() {
        OpenDocumentPayload payload = pending;
        if (payload == null) return;
        pending = null;
        Minecraft mc = Minecraft.getInstance();
        // With no player in the world, the payload is discarded.
        if (mc.player == null) return;
        mc.setScreen(new PlaybillScreen(PlaybillEdition.byNumber(payload.edition()), payload.lines()));
        mc.getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.BOOK_PAGE_TURN, 1f));
    }

    @EventBusSubscriber(modid = "miralia", value = Dist.CLIENT)
    public static final class SetupHooks {
        private SetupHooks() {}

        @SubscribeEvent
        public static void onClientSetup(net.neoforged.fml.event.lifecycle.FMLClientSetupEvent event) {
            ClientPayloadHandlers.listenDocument(PlaybillScreen::queue);
        }
    }

    @EventBusSubscriber(modid = "miralia", value = Dist.CLIENT)
    public static final class TickHooks {
        private TickHooks() {}

        @SubscribeEvent
        public static void onClientTick(net.neoforged.neoforge.client.event.ClientTickEvent.Post event) {
            openPending();
        }
    }
}
