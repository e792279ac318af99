/*
 * Shows advancement-style toasts built from the MetaTemplates.Toast values, plus plain multiline
 * system toasts for any given text. show finds the template by id, turns its title and description
 * keys into plain strings through MetaText and picks an item icon for the template. It returns
 * false without showing anything when the id is unknown or either text is missing. The private
 * toast class draws its own two phases, header and title first and then description, and hides
 * itself after a time scaled by the toast display multiplier.
 */
package com.miralia.somethingfeelsoffremasteredmod.client.meta;

import com.miralia.somethingfeelsoffremasteredmod.net.MetaTemplates;

import java.util.List;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.toasts.SystemToast;
import net.minecraft.client.gui.components.toasts.Toast;
import net.minecraft.client.gui.components.toasts.ToastComponent;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public final class FakeToasts {

    /**
     * One shared id is used for every toast from showText.
     */
    private static final SystemToast.SystemToastId FALLBACK_ID = new SystemToast.SystemToastId(8000L);

    private FakeToasts() {
    }

    public static boolean show(int templateId) {
        Optional<MetaTemplates.Toast> toast = find(templateId);
        if (toast.isEmpty()) {
            return false;
        }
        Optional<String> title = MetaText.plain(toast.get().langKey());
        Optional<String> desc = MetaText.plain(toast.get().descKey());
        if (title.isEmpty() || desc.isEmpty()) {
            return false;
        }
        Minecraft.getInstance().getToasts().addToast(new FakeAdvancementToast(
                Component.literal(title.get()),
                Component.literal(desc.get()),
                icon(toast.get())));
        return true;
    }

    public static void showText(String title, String text) {
        Minecraft mc = Minecraft.getInstance();
        mc.getToasts().addToast(SystemToast.multiline(mc, FALLBACK_ID,
                Component.literal(title), Component.literal(text)));
    }

    private static Optional<MetaTemplates.Toast> find(int id) {
        // Linear search over the enum; an unmatched id gives Optional.empty().
        for (MetaTemplates.Toast t : MetaTemplates.Toast.values()) {
            if (t.id() == id) {
                return Optional.of(t);
            }
        }
        return Optional.empty();
    }

    private static ItemStack icon(MetaTemplates.Toast toast) {
        // As a switch expression over the enum, this has to cover every constant, so adding a
        // Toast value without a case here fails to compile.
        return new ItemStack(switch (toast) {
            case KNOWN -> Items.NAME_TAG;
            case SLEEPWALKER -> Items.RED_BED;
            case UNDERSTUDY -> Items.ARMOR_STAND;
            case PLACES_PLEASE -> Items.BELL;
        });
    }

    /**
     * Draws like a vanilla advancement toast, but title and description are literal strings rather
     * than advancement data.
     */
    private static final class FakeAdvancementToast implements Toast {
        private static final ResourceLocation BACKGROUND_SPRITE =
                ResourceLocation.withDefaultNamespace("toast/advancement");
        private static final Component HEADER = Component.translatable("advancements.toast.task");
        private static final int TASK_COLOUR = 0x00FFFF00;
        private static final long DISPLAY_MILLIS = 7500L;
        private static final long SWITCH_MILLIS = 3500L;

        private final Component title;
        private final Component description;
        private final ItemStack icon;

        FakeAdvancementToast(Component title, Component description, ItemStack icon) {
            this.title = title;
            this.description = description;
            this.icon = icon;
        }

        @Override
        public Visibility render(GuiGraphics g, ToastComponent toasts, long time) {
            Minecraft mc = toasts.getMinecraft();
            // Both phase limits below are multiplied by this, so with a multiplier of 2 the
            // description appears at 7000 ms and the toast hides at 15000 ms.
            double scale = toasts.getNotificationDisplayTimeMultiplier();
            g.blitSprite(BACKGROUND_SPRITE, 0, 0, width(), height());

            // The title is wrapped to 125 pixels; the line count picks which title layout is used.
            List<FormattedCharSequence> lines = mc.font.split(title, 125);
            if (time < SWITCH_MILLIS * scale) {
                if (lines.size() == 1) {
                    g.drawString(mc.font, HEADER, 30, 7, -256, false);
                    g.drawString(mc.font, lines.get(0), 30, 18, -1, false);
                } else if (time < 1500L) {
                    // The header fades out over the 300 ms before 1500: at time 1350 the factor is
                    // 150/300 = 0.5, giving an alpha of 127 in the top byte.
                    int alpha = Mth.floor(Mth.clamp((1500L - time) / 300.0F, 0.0F, 1.0F) * 255.0F) << 24 | 0x4000000;
                    g.drawString(mc.font, HEADER, 30, 11, TASK_COLOUR | alpha, false);
                } else {
                    // The title fades in over the 300 ms after 1500 and is centred vertically; two
                    // lines start at height()/2 - 9.
                    int alpha = Mth.floor(Mth.clamp((time - 1500L) / 300.0F, 0.0F, 1.0F) * 252.0F) << 24 | 0x4000000;
                    int y = height() / 2 - lines.size() * 9 / 2;
                    for (FormattedCharSequence line : lines) {
                        g.drawString(mc.font, line, 30, y, 0x00FFFFFF | alpha, false);
                        y += 9;
                    }
                }
            } else {
                List<FormattedCharSequence> desc = mc.font.split(description, 125);
                // At most two description lines are drawn; anything beyond that is dropped.
                int shown = Math.min(2, desc.size());
                if (shown > 1) {
                    int y = height() / 2 - shown * 9 / 2;
                    for (int i = 0; i < shown; i++) {
                        g.drawString(mc.font, desc.get(i), 30, y, -1, false);
                        y += 9;
                    }
                } else {
                    // With one or no description lines, the first title line is shown again above
                    // it.
                    g.drawString(mc.font, lines.get(0), 30, 7, -256, false);
                    if (shown == 1) {
                        g.drawString(mc.font, desc.get(0), 30, 18, -1, false);
                    }
                }
            }
            g.renderFakeItem(icon, 8, 8);
            // Returning HIDE lets the toast component remove the toast once its scaled display
            // time has passed.
            return time >= DISPLAY_MILLIS * scale ? Visibility.HIDE : Visibility.SHOW;
        }
    }
}
