package com.miralia.somethingfeelsoffremasteredmod.events.sound;

import com.miralia.somethingfeelsoffremasteredmod.MiraLia;
import com.miralia.somethingfeelsoffremasteredmod.core.director.DirectorHooks;
import com.miralia.somethingfeelsoffremasteredmod.core.ledger.GhostTrackRecorder;
import com.miralia.somethingfeelsoffremasteredmod.core.ledger.Ledger;
import com.miralia.somethingfeelsoffremasteredmod.core.perceive.Cue;
import com.miralia.somethingfeelsoffremasteredmod.core.perceive.CueSender;
import com.miralia.somethingfeelsoffremasteredmod.core.safety.ShieldManager;
import com.miralia.somethingfeelsoffremasteredmod.core.schedule.ServerScheduler;
import com.miralia.somethingfeelsoffremasteredmod.registry.ModSounds;

import java.util.Optional;
import java.util.UUID;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.registries.DeferredHolder;

/**
 * SoundStaging — placement math, volume shaping, honest material sound sets
 * and delayed follow-ups for staged sounds.
 *
 * A desired gain at the listener is turned into a volume for the real
 * distance, assuming a linear falloff over HEARING_RANGE per unit of volume.
 *
 * Every delayed follow-up runs under a CueSender source, so its cues stay
 * attributed in the cue ledger.
 */
public final class SoundStaging {
    private SoundStaging() {}

    /** Audible range of a volume-1 sound. */
    public static final double HEARING_RANGE = 16.0;
    /**
     * Upper bound for computed volumes. At a 0.5 target gain, a volume of 4 reaches that gain only
     * out to 64 * 0.5 = 32 blocks; farther sounds come out quieter than asked.
     */
    public static final float MAX_VOLUME = 4.0F;

    /**
     * @param distance    block distance to the listener
     * @param targetGain  desired effective gain at that distance (0.01..0.95)
     */
    public static float volumeFor(double distance, float targetGain) {
        double d = Math.max(0.0, distance);
        // The 0.95 ceiling keeps 1 - g at least 0.05, so the fallback path never divides by zero.
        float g = Mth.clamp(targetGain, 0.01F, 0.95F);
        if (d < HEARING_RANGE) {
            // Inverts gainAt for volumes up to 1, where gain = v * (1 - d/16). Example: d = 8, g =
            // 0.25 gives v = 0.5.
            double v = g / (1.0 - (d / HEARING_RANGE));
            if (v <= 1.0) {
                return clampVolume(v);
            }
        }
        // Inverts gainAt for volumes above 1, where the range stretches to 16 * v and gain = 1 -
        // d/(16v). Example: d = 12, g = 0.5 gives 2.0 above, so this path yields 12 / 8 = 1.5, and
        // gainAt(1.5, 12) is 0.5 again.
        return clampVolume(d / (HEARING_RANGE * (1.0 - g)));
    }

    /** Effective gain a sound of {@code volume} presents at distance {@code d}. */
    public static float gainAt(float volume, double distance) {
        // Volumes above 1 lengthen the range but cap gain at 1. Volumes below 1 scale gain but
        // keep the 16-block range.
        double range = HEARING_RANGE * Math.max(1.0, volume);
        return (float) (Math.min(1.0, volume) * Math.max(0.0, 1.0 - (distance / range)));
    }

    private static float clampVolume(double v) {
        // The 0.02 floor keeps every computed volume above zero.
        return (float) Mth.clamp(v, 0.02, MAX_VOLUME);
    }

    // ---------- geometry ----------

    /** Flat (yaw-only) forward unit the player is looking. */
    public static Vec3 flatLook(ServerPlayer player) {
        Vec3 look = player.getLookAngle();
        Vec3 flat = new Vec3(look.x, 0.0, look.z);
        // Looking nearly straight up or down leaves a horizontal part under 0.01 long, so the yaw
        // alone gives the direction.
        if (flat.lengthSqr() < 1.0e-4) {
            flat = Vec3.directionFromRotation(0.0F, player.getYRot());
            flat = new Vec3(flat.x, 0.0, flat.z);
        }
        // The last resort is +Z, so callers always get a unit vector.
        return flat.lengthSqr() < 1.0e-6 ? new Vec3(0, 0, 1) : flat.normalize();
    }

    /** A spot {@code distance} blocks behind the player, {@code height} up. */
    public static Vec3 behind(ServerPlayer player, double distance, double height) {
        return player.position().subtract(flatLook(player).scale(distance))
                .add(0.0, height, 0.0);
    }

    /**
     * A staging spot the player should NOT see: opposite the look direction,
     * rotated up to {@code spreadDegrees} either way so repeats vary.
     */
    public static Vec3 unseen(ServerPlayer player, double distance, double height,
                              float spreadDegrees) {
        // turn falls in [-spread, +spread), since nextFloat is in [0, 1).
        float turn = (player.getRandom().nextFloat() * 2.0F - 1.0F) * spreadDegrees;
        Vec3 away = rotateY(flatLook(player).scale(-1.0), turn);
        return player.position().add(away.scale(distance)).add(0.0, height, 0.0);
    }

    /** Rotates a horizontal vector about the Y axis. */
    public static Vec3 rotateY(Vec3 v, double degrees) {
        double r = Math.toRadians(degrees);
        double cos = Math.cos(r);
        double sin = Math.sin(r);
        return new Vec3(v.x * cos - v.z * sin, v.y, v.x * sin + v.z * cos);
    }

    /** The target, or the point on the eye→target ray at {@code maxDistance} if it is farther. */
    public static Vec3 toward(ServerPlayer player, Vec3 target, double maxDistance) {
        Vec3 eye = player.getEyePosition();
        Vec3 to = target.subtract(eye);
        double d = to.length();
        // A target at the eye itself is returned as is, rather than dividing by a near-zero
        // length.
        if (d <= maxDistance || d < 1.0e-4) {
            return target;
        }
        return eye.add(to.scale(maxDistance / d));
    }

    // ---------- vision probes ----------

    /** True when the player has a clear ray to the block's center. */
    public static boolean canSeeBlock(ServerPlayer player, BlockPos pos) {
        Vec3 eye = player.getEyePosition();
        BlockHitResult hit = player.level().clip(new ClipContext(
                eye, Vec3.atCenterOf(pos), ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, player));
        // Only collision shapes block the ray, and fluids are ignored. A hit on the target block
        // itself still counts as seen.
        return hit.getType() == HitResult.Type.MISS || hit.getBlockPos().equals(pos);
    }

    /** True when a colliding block sits within {@code blocks} above the player's head. */
    public static boolean hasCeiling(ServerPlayer player, int blocks) {
        Level level = player.level();
        // Checking starts one block above the block holding the eyes. A count of 0 or less always
        // gives false.
        BlockPos head = BlockPos.containing(player.getEyePosition());
        for (int dy = 1; dy <= blocks; dy++) {
            BlockPos p = head.above(dy);
            if (!level.isLoaded(p)) {
                return false; // unloaded chunk: not a ceiling we can speak for
            }
            if (!level.getBlockState(p).getCollisionShape(level, p).isEmpty()) {
                return true;
            }
        }
        return false;
    }

    // ---------- motion ----------

    /** Horizontal speed from the ghost recorder's motion. */
    public static double horizontalSpeed(ServerPlayer player) {
        return GhostTrackRecorder.motion(player).horizontalDistance();
    }

    /** Ticks since the ghost recorder last saw the player move. */
    public static long stillTicks(ServerPlayer player) {
        // Clamped so that a recorder tick ahead of the server count never yields a negative value.
        return Math.max(0L, player.server.getTickCount() - GhostTrackRecorder.lastMovedTick(player));
    }

    // ---------- ledger ----------

    /**
     * How much this player runs, 1.0..1.8, from the share of the first
     * escape style (1.0 with fewer than 3 recorded escapes).
     */
    public static float sprinterBoost(Ledger ledger) {
        int[] styles = ledger.habits().escapeStyles();
        int total = 0;
        for (int s : styles) {
            total += s;
        }
        // This also covers an empty styles array, so styles[0] is read only when total is at least
        // 3. Example: {6, 2, 2} gives 1 + 0.8 * 6/10 = 1.48.
        if (total < 3) {
            return 1.0F;
        }
        return 1.0F + (0.8F * styles[0] / total);
    }

    // ---------- playback ----------

    /**
     * Plays a sound for one player from an arbitrary world position, with
     * volume derived from the real eye-distance and the given target gain.
     * Goes through CueSender so the sound stays sourced in the ledger.
     *
     * @return the result of {@link CueSender#queue}
     */
    public static int play(ServerPlayer player, SoundEvent sound, Vec3 pos,
                           float targetGain, float pitch, SoundSource category) {
        float volume = volumeFor(player.getEyePosition().distanceTo(pos), targetGain);
        return CueSender.queue(player, Cue.sound(sound, pos, volume, pitch, category));
    }

    /**
     * Like {@link #play}, but queued as a shared cue; the volume is measured
     * from this player's eye.
     */
    public static int playShared(ServerPlayer source, SoundEvent sound, Vec3 pos,
                                 float targetGain, float pitch, SoundSource category) {
        // Only the source player's distance sets the volume. Other receivers of the shared cue
        // hear whatever gain their own distance gives.
        float volume = volumeFor(source.getEyePosition().distanceTo(pos), targetGain);
        return CueSender.queueShared(source, Cue.sound(sound, pos, volume, pitch, category));
    }

    // ---------- honest material sets ----------

    /** Honest footstep set for a real block's step sound. */
    public static DeferredHolder<SoundEvent, SoundEvent> honestFootsteps(SoundType type) {
        return honestFootsteps(type.getStepSound().getLocation().getPath());
    }

    /** Honest footstep set by vanilla step-sound id path. */
    public static DeferredHolder<SoundEvent, SoundEvent> honestFootsteps(String stepPath) {
        // The first match wins, so order matters. "moss_carpet" hits moss before carpet and
        // becomes grass, "rooted_dirt" becomes gravel before the roots check, and mud bricks skip
        // the gravel rule and fall through to stone.
        String p = stepPath;
        if (p.contains("deepslate") || p.contains("sculk") || p.contains("tuff")) {
            return ModSounds.HONEST_FOOTSTEPS_DEEPSLATE;
        }
        if (p.contains("moss")) {
            return ModSounds.HONEST_FOOTSTEPS_GRASS;
        }
        if (p.contains("wool") || p.contains("carpet")) {
            return ModSounds.HONEST_FOOTSTEPS_WOOL;
        }
        if (p.contains("snow")) {
            return ModSounds.HONEST_FOOTSTEPS_SNOW;
        }
        if (p.contains("sand")) {
            return ModSounds.HONEST_FOOTSTEPS_SAND;
        }
        if (p.contains("gravel") || p.contains("rooted_dirt")
                || (p.contains("mud") && !p.contains("mud_brick"))) {
            return ModSounds.HONEST_FOOTSTEPS_GRAVEL;
        }
        if (p.contains("wood") || p.contains("ladder") || p.contains("scaffolding")
                || p.contains("bamboo") || p.contains("stem")
                || p.contains("chiseled_bookshelf")) {
            return ModSounds.HONEST_FOOTSTEPS_WOOD;
        }
        if (p.contains("grass") || p.contains("moss") || p.contains("azalea")
                || p.contains("leaves") || p.contains("roots") || p.contains("vine")
                || p.contains("nylium") || p.contains("fungus") || p.contains("dripleaf")
                || p.contains("crop") || p.contains("sweet_berry") || p.contains("wart")
                || p.contains("pink_petals") || p.contains("lily_pad") || p.contains("spore_blossom")) {
            return ModSounds.HONEST_FOOTSTEPS_GRASS;
        }
        return ModSounds.HONEST_FOOTSTEPS_STONE;
    }

    /** Honest mining strike (stone vs deepslate family) by a block's hit sound. */
    public static DeferredHolder<SoundEvent, SoundEvent> honestMining(SoundType type) {
        String p = type.getHitSound().getLocation().getPath();
        return p.contains("deepslate") || p.contains("tuff") || p.contains("sculk")
                ? ModSounds.HONEST_MINING_DEEPSLATE
                : ModSounds.HONEST_MINING_STONE;
    }

    /** Honest chest-armor equip set by the worn chest item (empty if none). */
    public static Optional<DeferredHolder<SoundEvent, SoundEvent>> honestArmor(ItemStack chest) {
        if (chest.isEmpty() || !(chest.getItem() instanceof ArmorItem armor)
                || armor.getType() != ArmorItem.Type.CHESTPLATE) {
            return Optional.empty();
        }
        // A material with no registry key maps to "" and, like any unlisted material, gets the
        // iron set.
        String material = armor.getMaterial().unwrapKey()
                .map(key -> key.location().getPath()).orElse("");
        return Optional.of(switch (material) {
            case "leather" -> ModSounds.HONEST_ARMOR_LEATHER;
            case "chainmail" -> ModSounds.HONEST_ARMOR_CHAIN;
            case "gold" -> ModSounds.HONEST_ARMOR_GOLD;
            case "diamond" -> ModSounds.HONEST_ARMOR_DIAMOND;
            case "netherite" -> ModSounds.HONEST_ARMOR_NETHERITE;
            default -> ModSounds.HONEST_ARMOR_IRON;
        });
    }

    /** The worn chest plate as a material (empty if unarmoured). */
    public static Optional<DeferredHolder<SoundEvent, SoundEvent>> honestArmor(ServerPlayer player) {
        return honestArmor(player.getItemBySlot(EquipmentSlot.CHEST));
    }

    // ---------- delayed follow-ups ----------

    @FunctionalInterface
    public interface Step {
        /**
         * @return true to be scheduled again one period later
         */
        boolean tick(ServerPlayer player, int elapsedTicks);
    }

    /** Re-resolves the player and runs once after a delay. */
    public static void later(ServerPlayer player, int delayTicks, String source,
                             Consumer<ServerPlayer> task) {
        MinecraftServer server = player.server;
        UUID uuid = player.getUUID();
        // The player and dimension are captured now and resolved again at run time. A player who
        // logged out, died or changed dimension meanwhile gets nothing.
        ResourceKey<Level> dim = player.level().dimension();
        ServerScheduler.later(delayTicks, () -> {
            ServerPlayer current = server.getPlayerList().getPlayer(uuid);
            if (usable(current, dim)) {
                withSource(source, () -> task.accept(current));
            }
        });
    }

    /**
     * Re-resolves the player every {@code periodTicks} and runs {@code step}
     * until it returns false or {@code maxTicks} elapse. If the player is no
     * longer usable at any beat, the chain stops and {@code onAbort} runs
     * (with the possibly null player).
     *
     * @param onTimeout runs when the step still wanted more past maxTicks
     */
    public static void repeat(ServerPlayer player, int periodTicks, int maxTicks,
                              String source, Step step,
                              @Nullable Consumer<ServerPlayer> onTimeout,
                              @Nullable Consumer<ServerPlayer> onAbort) {
        MinecraftServer server = player.server;
        UUID uuid = player.getUUID();
        ResourceKey<Level> dim = player.level().dimension();
        // A period below 1 is raised to 1 tick.
        int period = Math.max(1, periodTicks);
        // One-element arrays let the lambda update its counter and reschedule itself.
        int[] elapsed = {0};
        Runnable[] self = new Runnable[1];
        self[0] = () -> {
            // elapsed includes the beat being run, so the first step sees periodTicks. Example:
            // period 20 and max 100 run the step at 20, 40, 60, 80 and 100; a step still returning
            // true at 100 leads to onTimeout at 120.
            elapsed[0] += period;
            ServerPlayer current = server.getPlayerList().getPlayer(uuid);
            // Usability is checked before the timeout, so a player lost on the last beat gets
            // onAbort, not onTimeout.
            if (!usable(current, dim)) {
                if (onAbort != null) {
                    withSource(source, () -> onAbort.accept(current));
                }
                return;
            }
            if (elapsed[0] > maxTicks) {
                if (onTimeout != null) {
                    withSource(source, () -> onTimeout.accept(current));
                }
                return;
            }
            boolean[] more = {false};
            // If step throws, withSource logs it and more stays false, so the chain ends with
            // neither callback.
            withSource(source, () -> more[0] = step.tick(current, elapsed[0]));
            // A step returning false ends the chain without calling either callback.
            if (more[0]) {
                ServerScheduler.later(period, self[0]);
            }
        };
        ServerScheduler.later(period, self[0]);
    }

    /** True when the player can still receive finale follow-ups. */
    public static boolean usable(@Nullable ServerPlayer player, ResourceKey<Level> dimension) {
        // Shielded players and players already in a finale are treated like missing ones.
        return player != null && player.isAlive() && !player.isRemoved()
                && !player.isSpectator() && player.level().dimension() == dimension
                && !ShieldManager.isShielded(player)
                && !DirectorHooks.finaleActive(player);
    }

    private static void withSource(String source, Runnable action) {
        String previous = CueSender.source();
        CueSender.setSource(source);
        try {
            action.run();
        } catch (RuntimeException e) {
            // A delayed follow-up must never crash the scheduler tick that
            // runs it — log with the source id so the chain stays visible.
            MiraLia.LOGGER.error("[SFO] {} follow-up failed", source, e);
        } finally {
            // The previous source is restored even when the action throws. An empty previous
            // source is restored as null.
            CueSender.setSource(previous.isEmpty() ? null : previous);
        }
    }
}
