/*
 * Picks the nearest eligible named pet the player owns, chooses an empty standable spot around it,
 * and installs a top-priority goal that holds the pet still and makes it look at that spot. A
 * static map keyed by pet UUID holds each active goal. A self-rescheduling growl callback reads
 * that map every 45 to 64 ticks, plays a species sound, and ends the stare once the deadline
 * passes or the goal has marked itself broken. The spot is stored as a ledger flag that
 * pendingCorner decodes and consumeCorner clears.
 */
package com.miralia.somethingfeelsoffremasteredmod.events.sight;

import com.miralia.somethingfeelsoffremasteredmod.core.descent.DayClock;
import com.miralia.somethingfeelsoffremasteredmod.core.director.Archetype;
import com.miralia.somethingfeelsoffremasteredmod.core.director.ArchetypeModel;
import com.miralia.somethingfeelsoffremasteredmod.core.director.EventContext;
import com.miralia.somethingfeelsoffremasteredmod.core.director.EventFamily;
import com.miralia.somethingfeelsoffremasteredmod.core.director.EventKind;
import com.miralia.somethingfeelsoffremasteredmod.core.director.EventTier;
import com.miralia.somethingfeelsoffremasteredmod.core.director.HorrorEvent;
import com.miralia.somethingfeelsoffremasteredmod.core.ledger.Ledger;
import com.miralia.somethingfeelsoffremasteredmod.core.ledger.LedgerSampler;
import com.miralia.somethingfeelsoffremasteredmod.core.perceive.CueSender;
import com.miralia.somethingfeelsoffremasteredmod.core.schedule.ServerScheduler;
import com.miralia.somethingfeelsoffremasteredmod.registry.ModAttachments;
import com.miralia.somethingfeelsoffremasteredmod.registry.ModDimensions;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.animal.Cat;
import net.minecraft.world.entity.animal.Fox;
import net.minecraft.world.entity.animal.Ocelot;
import net.minecraft.world.entity.animal.Parrot;
import net.minecraft.world.entity.animal.horse.AbstractHorse;
import net.minecraft.world.entity.animal.horse.Llama;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Your named, tamed animal stops all at once and stares, growling, at an empty
 * corner for a while. The corner is recorded in the ledger for later.
 */
public final class PetStareEvent extends HorrorEvent {

    public static final String ID = "pet_stare";
    public static final int STARE_TICKS = 200; // ten seconds
    public static final double PET_RANGE = 24.0;
    /** Ledger flag: corner as a packed block position, day, dimension and pet name. */
    public static final String FLAG_CORNER = "sight.pet_stare_corner";
    /**
     * Base gap between growls; growl adds 0 to 19 random ticks, so the real delay is 45 to 64
     * ticks.
     */
    private static final int GROWL_EVERY = 45;

    /** Pets currently staring, uuid-keyed, so a pet can never be frozen twice. */
    private static final Map<UUID, StareGoal> STARING = new HashMap<>();

    @Override public String id() { return ID; }
    @Override public EventFamily family() { return EventFamily.SIGHT; }
    @Override public EventKind kind() { return EventKind.REAL; }
    @Override public EventTier tier() { return EventTier.MINOR; }
    @Override public int minPhase() { return 3; }
    @Override public int cooldownSeconds() { return 3600; }
    @Override public float tensionDelta() { return 7f; }

    @Override
    public float archetypeAffinity(ArchetypeModel.Blend blend) {
        return blend.affinity(0.5f, Archetype.KEEPER);
    }

    @Override
    public boolean personal(EventContext ctx) {
        return true; // private, always
    }

    @Override
    public boolean canRun(EventContext ctx) {
        ServerPlayer player = ctx.player();
        return player.isAlive() && !ModDimensions.isWings(player.level())
                && findPet(ctx).isPresent();
    }

    @Override
    public boolean run(EventContext ctx) {
        // The pet search is repeated rather than trusting canRun, and the method returns false
        // with no side effects if the pet or a corner is gone; nothing is recorded until stare.
        Optional<Mob> pet = findPet(ctx);
        if (pet.isEmpty()) return false;
        Optional<BlockPos> corner = findCorner(ctx.player(), pet.get());
        if (corner.isEmpty()) return false;
        stare(ctx.player(), pet.get(), corner.get());
        return true;
    }

    /**
     * The nearest named, owned, loaded pet that is not in danger and is
     * neither passenger nor vehicle. Unless forced, pets in a ghost-light
     * protected spot are skipped.
     */
    static Optional<Mob> findPet(EventContext ctx) {
        ServerPlayer player = ctx.player();
        ServerLevel level = player.serverLevel();
        Mob best = null;
        double bestD2 = Double.MAX_VALUE;
        for (Ledger.Pet record : ctx.ledger().livingPets()) {
            Entity entity = level.getEntity(record.uuid());
            // The STARING check keeps a frozen pet from being picked twice, and NoAI mobs are
            // skipped because their goals never tick.
            if (!(entity instanceof Mob mob) || !mob.isAlive() || !mob.hasCustomName()
                    || mob.isNoAi() || STARING.containsKey(mob.getUUID())
                    || inDanger(mob) || mob.isPassenger() || mob.isVehicle()
                    || !LedgerSampler.isOwnedBy(mob, player)) continue;
            double d2 = mob.distanceToSqr(player);
            // Squared comparison: 24 blocks means a limit of 576.
            if (d2 > PET_RANGE * PET_RANGE) continue;
            // The ghost-light test runs only for unforced runs, after the range check.
            if (!ctx.forced() && ctx.ghostLightProtects(mob.blockPosition())) continue;
            // Strict less-than, so on a tie the earlier ledger entry is kept.
            if (d2 < bestD2) {
                best = mob;
                bestD2 = d2;
            }
        }
        return Optional.ofNullable(best);
    }

    /** Best empty standable spot near the pet: corners beat walls beat open floor, farther slightly preferred. */
    static Optional<BlockPos> findCorner(ServerPlayer player, Mob pet) {
        // The pet's own level is preferred; the player's level is used only if the pet's is not a
        // ServerLevel.
        ServerLevel level = pet.level() instanceof ServerLevel l ? l : player.serverLevel();
        BlockPos origin = pet.blockPosition();
        BlockPos best = null;
        double bestScore = -1.0;
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int dy = -1; dy <= 1; dy++) {
            for (int dx = -8; dx <= 8; dx++) {
                for (int dz = -8; dz <= 8; dz++) {
                    int d2 = dx * dx + dz * dz;
                    // Keeps a horizontal ring of 3 to 8 blocks: dx=3,dz=0 gives 9 and passes,
                    // dx=2,dz=2 gives 8 and fails, dx=6,dz=6 gives 72 and fails.
                    if (d2 < 9 || d2 > 64) continue;
                    pos.set(origin.getX() + dx, origin.getY() + dy, origin.getZ() + dz);
                    if (!SightUtil.standable(level, pos)) continue;
                    // Tiers never overlap: the distance bonus is at most 0.32 (0.02 × 16) and the
                    // jitter is under 0.05, so a wall spot tops out near 2.37, below any corner's
                    // 3.0, and open floor tops out near 1.37, below any wall's 2.0.
                    double score = SightUtil.isCorner(level, pos) ? 3.0
                            : (SightUtil.wallsAround(level, pos) > 0 ? 2.0 : 1.0);
                    score += 0.02 * Math.min(16.0, Math.sqrt(pos.distSqr(player.blockPosition())));
                    score += player.getRandom().nextDouble() * 0.05;
                    // The entity query runs only when the score would win, which saves lookups.
                    // The box is the block inflated by 0.2, with no excluded entity and a
                    // predicate that accepts everything.
                    if (score > bestScore
                            && level.getEntities((Entity) null, new AABB(pos).inflate(0.2),
                                    e -> true).isEmpty()) {
                        bestScore = score;
                        // pos is mutable and reused by the loop, so the winner must be copied.
                        best = pos.immutable();
                    }
                }
            }
        }
        return Optional.ofNullable(best);
    }

    static void stare(ServerPlayer player, Mob pet, BlockPos corner) {
        StareGoal goal = new StareGoal(pet,
                Vec3.atBottomCenterOf(corner).add(0.0, 0.6, 0.0),
                pet.level().getGameTime() + STARE_TICKS);
        // The goal has to be in STARING before growl runs, because growl returns at once when it
        // finds no entry.
        STARING.put(pet.getUUID(), goal);
        // Priority 0 is the highest slot in the goal selector.
        pet.goalSelector.addGoal(0, goal);
        pet.getNavigation().stop();
        Ledger ledger = player.getData(ModAttachments.LEDGER);
        // Packs value = corner.asLong(), extra = day index and text = dimension id; pendingCorner
        // reads these same three fields back.
        ledger.setFlag(FLAG_CORNER, new Ledger.Flag(corner.asLong(),
                DayClock.dayIndex(), pet.level().dimension().location().toString(), shortName(pet)));
        // The first growl plays immediately; later ones are scheduled from inside growl.
        growl(player.server, pet.getUUID(), pet.level().dimension(), 0);
        // Witness-real: the pet is staring at somewhere that holds nothing.
        if (pet.level() instanceof ServerLevel level) CueSender.witnessReal(level, pet.blockPosition());
    }

    private static String shortName(Mob pet) {
        String name = pet.getCustomName() == null ? "" : pet.getCustomName().getString();
        // Caps the stored name at 64 characters.
        return name.length() > 64 ? name.substring(0, 64) : name;
    }

    /** Growls every few seconds while the stare holds; ends the stare once it runs out or breaks. */
    private static void growl(MinecraftServer server, UUID petId,
                              ResourceKey<net.minecraft.world.level.Level> dimension, int count) {
        StareGoal goal = STARING.get(petId);
        ServerLevel level = server.getLevel(dimension);
        if (goal == null) return; // already ended
        // Two-argument remove only drops the entry if it still maps to this same goal, so a newer
        // stare on the same UUID is left alone. The goal cannot be detached here because the
        // entity is unavailable.
        if (level == null || !(level.getEntity(petId) instanceof Mob pet) || !pet.isAlive()) {
            STARING.remove(petId, goal); // pet gone or unloaded: just forget the stare
            return;
        }
        // The deadline is checked here as well as in the goal, so the map entry and the goal are
        // both released through end.
        if (level.getGameTime() >= goal.until || goal.broken) {
            end(pet);
            return;
        }
        // A null player means every nearby client hears it; pitch varies from 0.85 to 0.95.
        level.playSound(null, pet.getX(), pet.getEyeY(), pet.getZ(), growlOf(pet),
                SoundSource.NEUTRAL, 0.9f, 0.85f + pet.getRandom().nextFloat() * 0.1f);
        ServerScheduler.later(GROWL_EVERY + pet.getRandom().nextInt(20),
                () -> growl(server, petId, dimension, count + 1));
    }

    /** Releases a staring pet: forgets it and removes its goal. */
    static void end(Mob pet) {
        // Removing the map entry first makes any pending growl callback return without acting.
        StareGoal goal = STARING.remove(pet.getUUID());
        if (goal != null) pet.goalSelector.removeGoal(goal);
    }

    /**
     * Any threat breaks the stare: hurt time, fire, lava, freezing, lost air,
     * or a real fall.
     */
    public static boolean inDanger(Mob pet) {
        // Air below its maximum means the pet is running out of breath; a fall counts only beyond
        // 2 blocks.
        return pet.hurtTime > 0
                || pet.isOnFire() || pet.isInLava() || pet.isFreezing()
                || pet.getAirSupply() < pet.getMaxAirSupply()
                || pet.fallDistance > 2.0f;
    }

    static SoundEvent growlOf(Mob pet) {
        // Order matters: Llama is an AbstractHorse subclass, so it must be tested before the horse
        // case. Any other pet type gets the wolf growl.
        if (pet instanceof Cat || pet instanceof Ocelot) return SoundEvents.CAT_HISS;
        if (pet instanceof Llama) return SoundEvents.LLAMA_ANGRY;
        if (pet instanceof AbstractHorse) return SoundEvents.HORSE_ANGRY;
        if (pet instanceof Fox) return SoundEvents.FOX_AGGRO;
        if (pet instanceof Parrot) return SoundEvents.PARROT_AMBIENT;
        return SoundEvents.WOLF_GROWL;
    }

    /** The corner the pet stared at, and the day it happened. */
    public record Corner(GlobalPos pos, long day) {}

    /**
     * Returns empty when there is no flag or its text is not a valid resource location. Reading
     * does not clear the flag; consumeCorner does that.
     */
    public static Optional<Corner> pendingCorner(ServerPlayer player) {
        Optional<Ledger.Flag> flag = player.getData(ModAttachments.LEDGER).flag(FLAG_CORNER);
        if (flag.isEmpty()) return Optional.empty();
        ResourceLocation dim = ResourceLocation.tryParse(flag.get().text());
        if (dim == null) return Optional.empty();
        ResourceKey<net.minecraft.world.level.Level> key =
                ResourceKey.create(net.minecraft.core.registries.Registries.DIMENSION, dim);
        return Optional.of(new Corner(GlobalPos.of(key, BlockPos.of(flag.get().value())), flag.get().extra()));
    }

    public static void consumeCorner(ServerPlayer player) {
        player.getData(ModAttachments.LEDGER).clearFlag(FLAG_CORNER);
    }

    /** True while this pet is frozen in a stare. */
    public static boolean isStaring(Entity pet) {
        // Reflects only the map, so it turns false as soon as end or growl's cleanup removes the
        // entry.
        return STARING.containsKey(pet.getUUID());
    }

    static void clearAll() {
        // Only the map is emptied; pending growl callbacks then find no entry and stop.
        STARING.clear();
    }

    /** Top-priority goal holding the pet still and looking at the corner until time runs out or danger breaks it. */
    static final class StareGoal extends Goal {

        private final Mob pet;
        private final Vec3 target;
        final long until;
        private boolean broken;

        StareGoal(Mob pet, Vec3 target, long until) {
            this.pet = pet;
            this.target = target;
            this.until = until;
            // A sitting pet claims only LOOK. A standing one also claims MOVE, which keeps other
            // movement goals sharing that flag from running while the stare holds.
            boolean sitting = pet instanceof TamableAnimal tame && tame.isOrderedToSit();
            setFlags(sitting ? EnumSet.of(Goal.Flag.LOOK) : EnumSet.of(Goal.Flag.LOOK, Goal.Flag.MOVE));
        }

        @Override
        public boolean canUse() {
            // Once broken is set it stays set, so a stare released by danger never resumes.
            if (broken || pet.level().getGameTime() >= until || !pet.isAlive()) return false;
            if (inDanger(pet)) {
                broken = true; // a real threat releases the pet for good
                return false;
            }
            return true;
        }

        /**
         * Reuses canUse, so danger that appears mid-stare both stops the goal and sets broken; the
         * next growl call then ends it.
         */
        @Override public boolean canContinueToUse() { return canUse(); }
        /**
         * A non-interruptable goal cannot be preempted by another goal that claims the same flags.
         */
        @Override public boolean isInterruptable() { return false; }
        @Override public boolean requiresUpdateEveryTick() { return true; }

        @Override
        public void start() {
            if (getFlags().contains(Goal.Flag.MOVE)) pet.getNavigation().stop();
        }

        @Override
        public void tick() {
            // Turns the head toward the target at up to 30 degrees per tick in both yaw and pitch.
            pet.getLookControl().setLookAt(target.x, target.y, target.z, 30.0F, 30.0F);
            // Clears any path set since the last tick, so a standing pet stays in place for the
            // whole stare.
            if (getFlags().contains(Goal.Flag.MOVE)) pet.getNavigation().stop();
        }
    }
}
