package com.miralia.somethingfeelsoffremasteredmod.finale;

import com.miralia.somethingfeelsoffremasteredmod.core.ledger.Ledger;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.BlockItem;

/**
 * Predicts probable player actions as stage directions ({@link #COUNT} per
 * {@link #INTERVAL_TICKS}) and matches each one against what the player actually does.
 *
 * <p>This is a pure mapping: ledger habits in, ordered directions out.
 */
public final class StageDirections {
    private StageDirections() {}

    /** Translation-key prefix. */
    public static final String PREFIX = "miralia.finale.direction.";

    /** Interval between batches of directions, in ticks. */
    public static final int INTERVAL_TICKS = 240;
    /** Directions per interval. */
    public static final int COUNT = 10;

    /**
     * The closed set of predictable actions.
     */
    public enum Kind {
        OPEN_CHEST, PLACE_BLOCK, BREAK_BLOCK, LOOK_BEHIND, GO_TO_BED,
        STAND_BY_FURNACE, SAY_NOTHING, OPEN_DOOR, JUMP, EAT;

        public String key() {
            // Locale.ROOT keeps the key stable whatever the default locale is.
            return PREFIX + name().toLowerCase(Locale.ROOT);
        }
    }

    /**
     * One direction. {@code block} is set for PLACE/BREAK (the prediction target); null =
     * any.
     */
    public record Direction(Kind kind, @Nullable ResourceLocation block) {
        /** Renders the direction as gray italic text. */
        public Component text() {
            // The block's localized name goes in as a lowercase string argument, so it fits
            // mid-sentence.
            Component c = block == null
                    ? Component.translatable(kind.key())
                    : Component.translatable(kind.key(),
                    Component.translatable(BuiltInRegistries.BLOCK.get(block).getDescriptionId())
                            .getString().toLowerCase(Locale.ROOT));
            return c.copy().withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC);
        }
    }

    /**
     * One observed action. {@code block} is present only when the action has a target
     * (which block was placed or broken); otherwise it is null.
     */
    public record Act(Kind kind, @Nullable ResourceLocation block) {
        public static Act of(Kind kind) {
            return new Act(kind, null);
        }
    }

    /** A direction matches an act of the same kind; a direction without a block matches any block. */
    public static boolean matches(Direction d, Act a) {
        if (d.kind() != a.kind()) {
            return false;
        }
        // A direction without a block also matches an act without one.
        return d.block() == null || d.block().equals(a.block());
    }

    /**
     * Builds {@link #COUNT} directions by weighted random choice, each kind weighted by how
     * strongly the ledger shows the habit. The same kind never comes twice in a row.
     */
    public static List<Direction> predict(Ledger ledger, boolean homeHasBed, boolean homeHasFurnace,
                                          boolean homeHasChest, boolean homeHasDoor,
                                          boolean playerHasFavouriteBlock, RandomSource rng) {
        // kind → weight; each habit's contribution is capped.
        Map<Kind, Double> w = new EnumMap<>(Kind.class);
        Ledger.Habits h = ledger.habits();

        if (homeHasChest) {
            int opens = h.containers().stream().mapToInt(Ledger.ContainerRecord::opens).sum();
            // Every 40 opens adds 1.0, up to 3.0. For example, 80 opens gives 3.0, and 120 or more
            // gives the cap of 4.0.
            w.put(Kind.OPEN_CHEST, 1.0 + Math.min(3.0, opens / 40.0));
        }
        Optional<ResourceLocation> fav = topBlock(ledger);
        // Both conditions are needed; without a favourite block, PLACE_BLOCK is never predicted.
        if (fav.isPresent() && playerHasFavouriteBlock) {
            int placed = ledger.palette().getOrDefault(fav.get(), 0);
            // 200 placements add 1.0. The cap of 4.0 is reached at 600.
            w.put(Kind.PLACE_BLOCK, 1.0 + Math.min(3.0, placed / 200.0));
        }
        Optional<ResourceLocation> broken = ledger.firsts().firstBroken().map(Ledger.FirstBlock::block);
        if (broken.isPresent()) {
            w.put(Kind.BREAK_BLOCK, 0.6);
        }
        // Always present. For example, 50 look-behinds give 3.0, and 75 or more give 4.0.
        w.put(Kind.LOOK_BEHIND, 1.0 + Math.min(3.0, h.lookBehindCount() / 25.0));
        if (homeHasBed) {
            // For example, 10 nights give 2.0, and 20 or more reach the cap of 3.0.
            w.put(Kind.GO_TO_BED, 1.0 + Math.min(2.0, h.nightsSlept() / 10.0));
        }
        if (homeHasFurnace) {
            w.put(Kind.STAND_BY_FURNACE, 0.8);
        }
        // Saying nothing weighs more when the player has chatted little.
        w.put(Kind.SAY_NOTHING, ledger.words().chat().size() < 10 ? 2.5 : 0.7);
        if (homeHasDoor) {
            int opens = ledger.home().hearthDoors().stream().mapToInt(Ledger.DoorRecord::opens).sum();
            w.put(Kind.OPEN_DOOR, 0.8 + Math.min(2.0, opens / 50.0));
        }
        // Jumping and eating always have a base weight, raised by how often the player has done them.
        w.put(Kind.JUMP, 0.5 + Math.min(1.5, h.jumpCells().size() / 16.0));
        w.put(Kind.EAT, 0.4 + (h.eatFoodLevelEma() > 0 ? 0.4 : 0.0));

        List<Direction> out = new ArrayList<>();
        Kind last = null;
        for (int i = 0; i < COUNT; i++) {
            // No-repeat roulette: an equal verb never comes twice in a row.
            double total = 0;
            // EnumMap iterates in declaration order, so the same rng state always yields the same
            // sequence.
            for (Map.Entry<Kind, Double> e : w.entrySet()) {
                if (e.getKey() != last) {
                    total += e.getValue();
                }
            }
            // Weights are always positive and LOOK_BEHIND, SAY_NOTHING, JUMP and EAT are always
            // present, so the total stays above zero even with the last kind left out.
            double pick = rng.nextDouble() * total;
            Kind chosen = null;
            for (Map.Entry<Kind, Double> e : w.entrySet()) {
                if (e.getKey() == last) {
                    continue;
                }
                pick -= e.getValue();
                if (pick <= 0) {
                    chosen = e.getKey();
                    break;
                }
            }
            // Floating-point rounding can leave pick slightly above zero after the last entry;
            // SAY_NOTHING then stands in.
            if (chosen == null) {
                chosen = Kind.SAY_NOTHING;
            }
            // PLACE_BLOCK and BREAK_BLOCK only get a weight when their block is present, so these
            // never become null here.
            ResourceLocation block = switch (chosen) {
                case PLACE_BLOCK -> fav.orElse(null);
                case BREAK_BLOCK -> broken.orElse(null);
                default -> null;
            };
            out.add(new Direction(chosen, block));
            last = chosen;
        }
        return out;
    }

    /** The first of the top building blocks that has a block item, or empty if none does. */
    public static Optional<ResourceLocation> topBlock(Ledger ledger) {
        // Only the first eight entries are checked. Blocks with no BlockItem cannot be placed from
        // a hand, so they are skipped.
        for (ResourceLocation id : ledger.works().topBuilding(8)) {
            if (BuiltInRegistries.BLOCK.get(id).asItem() instanceof BlockItem) {
                return Optional.of(id);
            }
        }
        return Optional.empty();
    }
}
