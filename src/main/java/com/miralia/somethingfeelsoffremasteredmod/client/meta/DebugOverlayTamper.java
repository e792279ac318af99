/*
 * Alters the F3 debug text for a limited number of ticks while the debug-screen option is on.
 * start arms a countdown of at least 20 ticks, tick counts it down, and clear stops it at once.
 * While armed, the event handler adds one to both numbers on the first entity-count line on the
 * left. When the crosshair is on nothing, it also appends a targeted-entity section for the player
 * entity type on the right.
 */
package com.miralia.somethingfeelsoffremasteredmod.client.meta;

import com.miralia.somethingfeelsoffremasteredmod.config.ClientConfig;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.phys.HitResult;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.CustomizeGuiOverlayEvent;

@EventBusSubscriber(modid = "miralia", value = Dist.CLIENT)
public final class DebugOverlayTamper {

    /**
     * Captures the two counts and keeps the rest of the line unchanged, e.g. "E: 12/40, B: 0"
     * becomes "E: 13/41, B: 0".
     */
    private static final Pattern ENTITY_LINE = Pattern.compile("^E: (\\d+)/(\\d+)(.*)$");
    /**
     * The exact header string is matched by the contains check below, so a section that already
     * has this header is not added twice.
     */
    private static final String TARGETED_ENTITY = ChatFormatting.UNDERLINE + "Targeted Entity";

    private static int ticksLeft;

    private DebugOverlayTamper() {
    }

    public static boolean start(int durationTicks) {
        if (!ClientConfig.metaDebugScreen()) {
            return false;
        }
        // Requests shorter than 20 ticks, including zero or negative ones, are raised to 20.
        ticksLeft = Math.max(20, durationTicks);
        return true;
    }

    public static boolean active() {
        return ticksLeft > 0;
    }

    static void tick() {
        if (ticksLeft > 0) {
            ticksLeft--;
        }
    }

    static void clear() {
        ticksLeft = 0;
    }

    @SubscribeEvent
    public static void onDebugText(CustomizeGuiOverlayEvent.DebugText event) {
        // The config is checked again here, so turning the option off takes effect on the next
        // frame even while ticks remain.
        if (ticksLeft <= 0 || !ClientConfig.metaDebugScreen()) {
            return;
        }

        // Bump the rendered/loaded entity counts by one
        List<String> left = event.getLeft();
        for (int i = 0; i < left.size(); i++) {
            String line = left.get(i);
            if (line == null) {
                continue;
            }
            Matcher m = ENTITY_LINE.matcher(line);
            if (m.matches()) {
                // A count too long for an int throws, and the line is left as it was.
                try {
                    int rendered = Integer.parseInt(m.group(1)) + 1;
                    int loaded = Integer.parseInt(m.group(2)) + 1;
                    left.set(i, "E: " + rendered + "/" + loaded + m.group(3));
                } catch (NumberFormatException ignored) {
                }
                // Stops at the first matching line whether or not the rewrite worked.
                break;
            }
        }

        // Report a targeted player while the crosshair is on nothing
        Minecraft mc = Minecraft.getInstance();
        // Counts as looking at nothing only when there is no hit or it missed, and no entity is
        // picked.
        boolean lookingAtNothing = (mc.hitResult == null || mc.hitResult.getType() == HitResult.Type.MISS)
                && mc.crosshairPickEntity == null;
        List<String> right = event.getRight();
        // Skipped when reduced debug info is on.
        if (lookingAtNothing && !mc.showOnlyReducedInfo() && !right.contains(TARGETED_ENTITY)) {
            right.add("");
            right.add(TARGETED_ENTITY);
            right.add(String.valueOf(BuiltInRegistries.ENTITY_TYPE.getKey(EntityType.PLAYER)));
            // Adds each tag on the player entity type as its own line with a leading "#".
            BuiltInRegistries.ENTITY_TYPE.wrapAsHolder(EntityType.PLAYER).tags()
                    .forEach(t -> right.add("#" + t.location()));
        }
    }
}
