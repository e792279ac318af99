package com.miralia.somethingfeelsoffremasteredmod.events.sight;

import com.miralia.somethingfeelsoffremasteredmod.core.director.Archetype;
import com.miralia.somethingfeelsoffremasteredmod.core.director.ArchetypeModel;
import com.miralia.somethingfeelsoffremasteredmod.core.director.EventContext;
import com.miralia.somethingfeelsoffremasteredmod.core.director.Sightlines;
import com.miralia.somethingfeelsoffremasteredmod.core.ledger.Ledger;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

/**
 * Finds a spot where a figure can stand in view of the player, off to the side
 * of the look direction and within a distance band.
 *
 * <p>Spots are found with cheap heightmap math and verified with exactly one
 * eye-to-head ray ({@link Sightlines#clearLine}) each, drawn from a shared ray
 * budget. Candidates come from ledger marks the player has actually stood on,
 * from geometry around the player, or from open ground around the hearth.
 */
public final class OnlookerPlacement {

    /** The geometry class a placement was found with. */
    public enum Kind {
        /** On a mark the player has stood on. */
        MARK,
        /** High ground under open sky, well above the player. */
        RIDGE,
        /** A dimly lit floor spot at the edge of block light. */
        TORCH_EDGE,
        /** Across open ground from the hearth, watching the home. */
        ACROSS_FIELD,
        /** Ultimate fallback: a side-angled spot anywhere standable near the player. */
        OPEN
    }

    /**
     * A verified placement: {@code feet} is the foot position (block bottom
     * centre), {@code yaw} the facing at spawn.
     */
    public record Spot(Vec3 feet, float yaw, Kind kind) {
        /** The eye position the placement solved for. */
        public Vec3 head() {
            return feet.add(0.0, SightUtil.EYE, 0.0);
        }
    }

    /** Minimum player-to-figure distance. */
    public static final double MIN_DISTANCE = 24.0;
    /** Maximum player-to-figure distance. */
    public static final double MAX_DISTANCE = 64.0;
    /** Free-standing figures must sit at least this far off the look ray (degrees). */
    public static final double MIN_VIEW_ANGLE = 42.0;

    /** Line-of-sight checks a single search may spend. */
    public static final int MAX_RAYCASTS = 12;

    /** Sampling attempts per geometry class. */
    private static final int FALLBACK_TRIES = 28;

    private OnlookerPlacement() {
    }

    /** True if some mark in the player's dimension lies inside the distance band. */
    public static boolean hasMarkInRange(ServerPlayer player, Ledger ledger) {
        // Distance bands are measured from the player's feet position, while sight rays start at
        // the eye.
        Vec3 playerFeet = player.position();
        for (Ledger.Mark mark : ledger.marks()) {
            if (mark.pos().dimension() != player.level().dimension()) continue;
            double d2 = Vec3.atBottomCenterOf(mark.pos().pos()).distanceToSqr(playerFeet);
            // Squared compare, inclusive at both ends: 24 to 64 blocks is 576 to 4096.
            if (d2 >= MIN_DISTANCE * MIN_DISTANCE && d2 <= MAX_DISTANCE * MAX_DISTANCE) return true;
        }
        return false;
    }

    /**
     * The one-call lookup the family uses: a mark first, else the
     * archetype-weighted geometry search.
     */
    public static Optional<Spot> find(EventContext ctx) {
        // One-element array so every search in this lookup draws on one shared pool of 12 rays.
        int[] budget = {MAX_RAYCASTS};
        Optional<Spot> mark = onMark(ctx.player(), ctx.ledger(), ctx.random(), MIN_VIEW_ANGLE, budget);
        if (mark.isPresent()) return mark;
        return byArchetype(ctx.player(), ctx.blend(), ctx.random(), ctx.hearth(),
                MIN_DISTANCE, MAX_DISTANCE, MIN_VIEW_ANGLE, budget);
    }

    /**
     * A mark the player has actually stood on, off the look ray, inside the
     * distance band, whose head position the player's eye can see — weighted
     * towards marks with more time spent on them. The first clear one wins.
     * Budget-aware so callers can share one budget across searches.
     */
    public static Optional<Spot> onMark(ServerPlayer player, Ledger ledger, RandomSource random,
                                        double minAngle, int[] budget) {
        ServerLevel level = player.serverLevel();
        Vec3 playerFeet = player.position();

        // Parallel lists: the same index refers to a mark and its weight, so they are always
        // removed together.
        List<Ledger.Mark> candidates = new ArrayList<>();
        List<Double> weights = new ArrayList<>();
        for (Ledger.Mark mark : ledger.marks()) {
            GlobalPos pos = mark.pos();
            if (pos.dimension() != level.dimension()) continue;
            Vec3 feet = Vec3.atBottomCenterOf(pos.pos());
            double d2 = feet.distanceToSqr(playerFeet);
            if (d2 < MIN_DISTANCE * MIN_DISTANCE || d2 > MAX_DISTANCE * MAX_DISTANCE) continue;
            if (Sightlines.angleTo(player, feet.add(0.0, SightUtil.EYE, 0.0)) < minAngle) continue;
            candidates.add(mark);
            // Sub-linear weight: favour explored ground without hammering the busiest cell.
            weights.add(Math.sqrt(Math.max(1, mark.seconds())));
        }

        // Each pick removes its mark, so no mark is tried twice; stops when marks or rays run out.
        while (!candidates.isEmpty() && budget[0] > 0) {
            int index = pick(weights, random);
            Ledger.Mark mark = candidates.remove(index);
            weights.remove(index);
            BlockPos feetPos = mark.pos().pos();
            // Cheap checks first; a rejected mark costs no ray.
            if (!SightUtil.standable(level, feetPos) || otherPlayerAt(player, feetPos)) continue;
            Spot spot = new Spot(Vec3.atBottomCenterOf(feetPos), mark.yaw(), Kind.MARK);
            // Charged before the ray, so a blocked line still uses up budget.
            budget[0]--;
            if (Sightlines.clearLine(level, player.getEyePosition(), spot.head(), player)) {
                return Optional.of(spot);
            }
        }
        return Optional.empty();
    }

    /**
     * The search proper: try the {@code blend}-weighted kinds in random weighted
     * order, never past the ray budget, settling for anything standable near the
     * player when nothing class-specific verifies.
     */
    public static Optional<Spot> byArchetype(ServerPlayer player, ArchetypeModel.Blend blend,
                                             RandomSource random, Optional<GlobalPos> hearth,
                                             double minDist, double maxDist, double minAngle, int[] budget) {
        ServerLevel level = player.serverLevel();
        // Underground means no sky above the block over the player's feet.
        boolean underground = !level.canSeeSky(player.blockPosition().above());

        // The hearth only counts in the same dimension and within 96 blocks (distSqr at most
        // 9216).
        Optional<BlockPos> house = hearth
                .filter(h -> h.dimension() == level.dimension()
                        && h.pos().distSqr(player.blockPosition()) <= 96.0 * 96.0)
                .map(GlobalPos::pos);

        Map<Kind, Float> weights = new EnumMap<>(Kind.class);
        // Ridge is zeroed underground; torch edge gets a +1 boost there instead.
        weights.put(Kind.RIDGE, underground ? 0f
                : 0.2f + blend.weight(Archetype.WANDERER) + 0.5f * blend.weight(Archetype.HUNTER));
        weights.put(Kind.TORCH_EDGE, 0.2f + blend.weight(Archetype.BURROWER)
                + 0.5f * blend.weight(Archetype.BUILDER) + (underground ? 1f : 0f));
        weights.put(Kind.ACROSS_FIELD, house.isEmpty() || underground ? 0f
                : 0.1f + blend.weight(Archetype.KEEPER) + 0.5f * blend.weight(Archetype.BUILDER));
        // Dropping zero weights means those kinds are never sampled at all.
        weights.values().removeIf(w -> w <= 0f);

        // Weighted order without replacement: each round rolls over the remaining weights, then
        // removes the winner.
        List<Kind> order = new ArrayList<>();
        while (!weights.isEmpty()) {
            float total = 0f;
            for (float w : weights.values()) total += w;
            if (total <= 0f) break;
            float roll = random.nextFloat() * total;
            Kind chosen = null;
            for (Map.Entry<Kind, Float> e : weights.entrySet()) {
                roll -= e.getValue();
                // Ends on the last entry if float rounding leaves the roll non-negative, so chosen
                // is never null here.
                chosen = e.getKey();
                if (roll < 0f) break;
            }
            order.add(chosen);
            weights.remove(chosen);
        }
        // OPEN always comes last, whatever the weights were.
        order.add(Kind.OPEN);

        for (Kind kind : order) {
            Optional<Spot> spot = tryKind(player, level, kind, random, house, minDist, maxDist, minAngle, budget, null);
            if (spot.isPresent()) return spot;
            // An exhausted budget stops the search even if kinds remain.
            if (budget[0] <= 0) break;
        }
        return Optional.empty();
    }

    /**
     * Ridge search with the body facing {@code faceToward} instead of the
     * player; falls back to across-field when a house is known.
     */
    public static Optional<Spot> ridgeFacing(ServerPlayer player, RandomSource random,
                                             Optional<BlockPos> house, Vec3 faceToward, int[] budget) {
        ServerLevel level = player.serverLevel();
        Optional<Spot> ridge = tryKind(player, level, Kind.RIDGE, random, house,
                MIN_DISTANCE, MAX_DISTANCE, MIN_VIEW_ANGLE, budget, faceToward);
        // An empty ridge result is returned as is when there is no budget or no house to fall back
        // on.
        if (ridge.isPresent() || budget[0] <= 0 || house.isEmpty()) return ridge;
        return tryKind(player, level, Kind.ACROSS_FIELD, random, house,
                MIN_DISTANCE, MAX_DISTANCE, MIN_VIEW_ANGLE, budget, null);
    }

    /** Sample-and-verify loop for one geometry class. */
    private static Optional<Spot> tryKind(ServerPlayer player, ServerLevel level, Kind kind,
                                          RandomSource random, Optional<BlockPos> house,
                                          double minDist, double maxDist, double minAngle, int[] budget,
                                          Vec3 faceToward) {
        Vec3 playerFeet = player.position();
        Vec3 sightEye = player.getEyePosition();
        float look = player.getYRot();
        // Sampling reach: 40 for torch edge, 48 otherwise, never past maxDist; with defaults the
        // rings are 24–40 and 24–48.
        double reach = Math.min(maxDist, kind == Kind.TORCH_EDGE ? 40.0 : 48.0);

        // Skipped samples cost no ray, so up to 28 samples are drawn while budget lasts.
        for (int i = 0; i < FALLBACK_TRIES && budget[0] > 0; i++) {
            BlockPos feet;
            float yaw;
            if (kind == Kind.ACROSS_FIELD) {
                if (house.isEmpty()) return Optional.empty();
                BlockPos h = house.get();
                float dir = random.nextFloat() * 360f;
                // Ring 24 to 40 blocks from the hearth's block centre.
                double d = 24.0 + random.nextDouble() * 16.0;
                Vec3 off = SightUtil.horizontal(dir).scale(d);
                int x = Mth.floor(h.getX() + 0.5 + off.x), z = Mth.floor(h.getZ() + 0.5 + off.z);
                // Skips unloaded columns so the heightmap query only touches loaded chunks.
                if (!level.isLoaded(new BlockPos(x, h.getY(), z))) continue;
                // Surface height ignoring leaves, so the figure stands on top of the ground or
                // canopy floor.
                feet = new BlockPos(x, level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z), z);
                yaw = SightUtil.yawToward(Vec3.atBottomCenterOf(feet), Vec3.atCenterOf(h));
            } else {
                // Sample a cone on the chosen side of the look ray, between the
                // distance rings and beyond the view-angle margin.
                float side = random.nextBoolean() ? 1f : -1f;
                // Yaw offset from minAngle + 8 up to 180 degrees; default 50–180. The extra 8
                // keeps samples clear of the later angle check on the head.
                float offset = (float) (minAngle + 8.0 + random.nextFloat() * (180.0 - minAngle - 8.0));
                Vec3 dir = SightUtil.horizontal(look + side * offset);
                // max(1, …) keeps the range positive when reach does not exceed minDist.
                double d = minDist + random.nextDouble() * Math.max(1.0, reach - minDist);
                int x = Mth.floor(playerFeet.x + dir.x * d), z = Mth.floor(playerFeet.z + dir.z * d);
                if (!level.isLoaded(new BlockPos(x, player.getBlockY(), z))) continue;
                if (kind == Kind.RIDGE) {
                    feet = new BlockPos(x, level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z), z);
                } else {
                    // Non-ridge kinds look for a floor near the player's own height rather than
                    // the surface, so they also work underground.
                    Optional<BlockPos> floor = SightUtil.floorNear(level, x, player.getBlockY(), z, 6);
                    if (floor.isEmpty()) continue;
                    feet = floor.get();
                }
                // Faces faceToward when given, otherwise the player's feet position.
                yaw = SightUtil.yawToward(Vec3.atBottomCenterOf(feet),
                        faceToward != null ? faceToward : playerFeet);
            }

            if (!SightUtil.standable(level, feet) || otherPlayerAt(player, feet)) continue;
            Vec3 feetVec = Vec3.atBottomCenterOf(feet);
            double d2 = feetVec.distanceToSqr(playerFeet);
            // Rechecked in 3D, because the stand height can differ from the player's.
            if (d2 < minDist * minDist || d2 > maxDist * maxDist) continue;
            Vec3 head = feetVec.add(0.0, SightUtil.EYE, 0.0);
            // Angle is judged at head height, as in onMark.
            if (Sightlines.angleTo(player, head) < minAngle) continue;
            if (!fits(level, kind, feet, player)) continue;

            // Every cheap check has passed; only now is a ray spent.
            budget[0]--;
            if (Sightlines.clearLine(level, sightEye, head, player)) {
                return Optional.of(new Spot(feetVec, yaw, kind));
            }
        }
        return Optional.empty();
    }

    /** Per-class last-correctness check against the actual cell. */
    private static boolean fits(ServerLevel level, Kind kind, BlockPos feet, ServerPlayer player) {
        return switch (kind) {
            // Ridge needs at least 4 blocks above the player's block and open sky.
            case RIDGE -> feet.getY() >= player.getBlockY() + 4
                    && level.canSeeSky(feet.above());
            case TORCH_EDGE -> {
                int block = level.getBrightness(LightLayer.BLOCK, feet);
                // Some torch light but dim: block light 1–7 and combined light at most 8; pure
                // darkness does not qualify.
                yield block >= 1 && block <= 7
                        && level.getMaxLocalRawBrightness(feet) <= 8;
            }
            case ACROSS_FIELD -> level.canSeeSky(feet.above());
            case MARK, OPEN -> true;
        };
    }

    /** True when another player, or the viewer itself, stands within four blocks of the spot. */
    private static boolean otherPlayerAt(ServerPlayer viewer, BlockPos feet) {
        for (ServerPlayer other : viewer.serverLevel().players()) {
            // distSqr 16 means within 4 blocks.
            if (other != viewer && other.blockPosition().distSqr(feet) <= 16.0) return true;
        }
        // The viewer itself also rules out spots within 4 blocks of it.
        return viewer.blockPosition().distSqr(feet) <= 16.0;
    }

    /** Weighted pick across parallel candidate/weight lists; returns the index. */
    private static int pick(List<Double> weights, RandomSource random) {
        double total = 0.0;
        for (double w : weights) total += w;
        double roll = random.nextDouble() * total;
        for (int i = 0; i < weights.size(); i++) {
            roll -= weights.get(i);
            if (roll < 0.0) return i;
        }
        // Reached only when float rounding leaves the roll non-negative; weights are at least 1,
        // so the total is positive.
        return weights.size() - 1;
    }
}
