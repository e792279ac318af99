package com.miralia.somethingfeelsoffremasteredmod.finale;

import com.miralia.somethingfeelsoffremasteredmod.MiraLia;
import com.miralia.somethingfeelsoffremasteredmod.core.director.Sightlines;
import com.miralia.somethingfeelsoffremasteredmod.core.ledger.Ledger;
import com.miralia.somethingfeelsoffremasteredmod.core.perceive.Cue;
import com.miralia.somethingfeelsoffremasteredmod.registry.ModAttachments;
import com.miralia.somethingfeelsoffremasteredmod.registry.ModEntities;
import com.miralia.somethingfeelsoffremasteredmod.registry.ModSounds;
import com.miralia.somethingfeelsoffremasteredmod.understudy.UnderstudyEntity;
import com.miralia.somethingfeelsoffremasteredmod.understudy.UnderstudyManager;
import com.miralia.somethingfeelsoffremasteredmod.understudy.UnderstudyMode;
import com.miralia.somethingfeelsoffremasteredmod.understudy.UnderstudyStage;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.OpenDoorGoal;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

/**
 * The performance: a route of up to {@link #MAX_STOPS} stops planned from the
 * player's ledger, walked by an {@link UnderstudyEntity} that places a sign at
 * each stop and then returns home to lie down.
 */
public final class PerformanceRoute {
    public static final int MAX_STOPS = 6;
    public static final double RADIUS = 64.0;
    public static final int MAX_TICKS = 4800; // 4 minutes of walking, then home anyway
    public static final int STOP_PAUSE_TICKS = 80; // a few seconds at each stop
    public static final int STUCK_TICKS = 160; // no progress for 8 s before unsticking
    public static final int REPATH_TICKS = 8; // ticks between path recomputations
    public static final int NO_PATH_LIMIT = 4; // refused paths in a row until we unstick
    public static final int MAX_HOME_UNSTICKS = 4; // failed unsticks on the way home before we give up
    public static final double VIEW_RADIUS = 64.0; // range the mimic line is heard in
    public static final String SIGN_PREFIX = "miralia.finale.sign.";
    public static final String PET_CALL_KEY = "miralia.finale.pet_call";
    public static final String I_KNOW_THIS_PART_KEY = "miralia.finale.line.i_know_this_part";

    // ------------------------------------------------------------------ //
    // Planning
    // ------------------------------------------------------------------ //

    /** What one stop is. */
    public enum Kind {
        CONTAINER, FIELD, PET, PET_MEMORY, DEATH, FIRST_SIGN, MARK
    }

    /**
     * One stop on the route. Everything its sign needs is in {@code signKey}
     * + {@code args}.
     */
    public record Stop(BlockPos pos, Kind kind, String signKey, List<String> args, @Nullable UUID pet) {
        public Stop {
            // Makes the args immutable. A null element fails here.
            args = List.copyOf(args);
        }
    }

    /**
     * Builds the route from the ledger around {@code anchor}.
     *
     * <p>Stop order: container → field → pet → pet memory → death → first sign;
     * if fewer than two were found, marks fill in. Capped at {@link #MAX_STOPS}.
     */
    public static List<Stop> plan(ServerPlayer player, ServerLevel level, BlockPos anchor) {
        Ledger ledger = player.getData(ModAttachments.LEDGER);
        List<Stop> stops = new ArrayList<>();

        // The usual (or most opened) container.
        Optional<Ledger.ContainerRecord> container = ledger.habits().usualFirstContainer()
                .or(() -> ledger.habits().mostOpenedContainer());
        // Only a container within RADIUS, in this dimension and in a loaded chunk counts. The
        // usual first container wins over the most opened one.
        container.filter(c -> near(level, c.pos(), anchor)).ifPresent(c -> {
            Block block = BuiltInRegistries.BLOCK.get(c.block());
            String name = FinaleStage.serverText(block.getDescriptionId()).toLowerCase(Locale.ROOT);
            stops.add(new Stop(c.pos().pos(), Kind.CONTAINER,
                    "miralia.finale.sign.container", List.of(name), null));
        });

        // The field: the busiest harvest cell near the anchor.
        Ledger.CellCount field = null;
        // Cells are measured at the anchor's height, so only the horizontal offset decides. On
        // equal counts the earlier cell is kept.
        for (Ledger.CellCount spot : ledger.habits().harvestSpots()) {
            if (spot.dimension() == level.dimension()
                    && (field == null || spot.count() > field.count())) {
                BlockPos centre = Ledger.cell16Centre(spot.cell(), anchor.getY());
                if (centre.distSqr(anchor) <= RADIUS * RADIUS) field = spot;
            }
        }
        if (field != null) {
            BlockPos centre = Ledger.cell16Centre(field.cell(), anchor.getY());
            // The field cell is not checked for being loaded. If it is unloaded, surface keeps the
            // anchor's height.
            BlockPos ground = surface(level, centre);
            stops.add(new Stop(ground, Kind.FIELD, "miralia.finale.sign.field",
                    List.of(Integer.toString(field.count())), null));
        }

        // A named living pet nearby that isn't sitting.
        for (Ledger.Pet pet : ledger.livingPets()) {
            if (pet.name().isBlank()) continue;
            Entity entity = level.getEntity(pet.uuid());
            // getEntity finds only loaded entities, so pets elsewhere are skipped. The stop is
            // where the pet stood at planning time.
            if (entity instanceof Mob mob && mob.isAlive()
                    && mob.blockPosition().distSqr(anchor) <= RADIUS * RADIUS && !isSitting(mob)) {
                stops.add(new Stop(mob.blockPosition(), Kind.PET,
                        "miralia.finale.sign.pet", List.of(pet.name()), pet.uuid()));
                break;
            }
        }
        // The pet that isn't there anymore: where it died, near the anchor.
        for (Ledger.Pet pet : ledger.beloved()) {
            if (pet.alive() || pet.name().isBlank() || pet.deathPos().isEmpty()) continue;
            if (near(level, pet.deathPos().get(), anchor)) {
                stops.add(new Stop(pet.deathPos().get().pos(), Kind.PET_MEMORY,
                        "miralia.finale.sign.pet_memory", List.of(pet.name()), null));
                break;
            }
        }

        // The nearest death, with how many deaths happened around it.
        Ledger.Ending nearest = null;
        for (Ledger.Ending ending : ledger.endings()) {
            if (near(level, ending.pos(), anchor)
                    && (nearest == null || ending.pos().pos().distSqr(anchor)
                    < nearest.pos().pos().distSqr(anchor))) {
                nearest = ending;
            }
        }
        if (nearest != null) {
            BlockPos at = nearest.pos().pos();
            int times = 0;
            for (Ledger.Ending ending : ledger.endings()) {
                // The count includes the nearest death itself, so times is at least 1. Example:
                // three endings within 3 blocks of it give "death_times" with 3.
                if (ending.pos().dimension() == level.dimension()
                        && ending.pos().pos().distSqr(at) <= 9.0) times++;
            }
            stops.add(times > 1
                    ? new Stop(at, Kind.DEATH, "miralia.finale.sign.death_times",
                    List.of(Integer.toString(times)), null)
                    : new Stop(at, Kind.DEATH, "miralia.finale.sign.death_once",
                    List.of(), null));
        }

        // The first recorded sign, quoting its first non-blank line.
        ledger.firsts().firstSign().filter(s -> near(level, s.pos(), anchor)).ifPresent(s -> {
            // If every line is blank, the sign uses the key without a quote.
            String first = s.lines().stream().filter(l -> !l.isBlank()).findFirst().orElse("");
            stops.add(first.isEmpty()
                    ? new Stop(s.pos().pos(), Kind.FIRST_SIGN,
                    "miralia.finale.sign.first_sign", List.of(), null)
                    : new Stop(s.pos().pos(), Kind.FIRST_SIGN,
                    "miralia.finale.sign.first_sign_quote", List.of(first), null));
        });

        // Fill with marks if fewer than two stops were found.
        if (stops.size() < 2) {
            for (Ledger.Mark mark : ledger.routine().topMarks(8)) {
                if (stops.size() >= 2) break;
                // Marks closer than 4 blocks to the anchor are skipped, and marks never push the
                // route past two stops.
                if (near(level, mark.pos(), anchor) && mark.pos().pos().distSqr(anchor) > 16.0) {
                    stops.add(new Stop(mark.pos().pos(), Kind.MARK,
                            "miralia.finale.sign.mark", List.of(), null));
                }
            }
        }
        // The sections above add at most one stop of each kind, six in all, so the cap bites only
        // if more are added.
        return stops.size() > MAX_STOPS ? new ArrayList<>(stops.subList(0, MAX_STOPS)) : stops;
    }

    private static boolean near(ServerLevel level, GlobalPos pos, BlockPos anchor) {
        return pos.dimension() == level.dimension()
                && pos.pos().distSqr(anchor) <= RADIUS * RADIUS
                && level.isLoaded(pos.pos());
    }

    /** Ground under a ledger column (harvest cells store no y). */
    private static BlockPos surface(ServerLevel level, BlockPos column) {
        // Unloaded columns are returned unchanged rather than loading the chunk for a height
        // lookup.
        if (!level.isLoaded(column)) return column;
        int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                column.getX(), column.getZ());
        return new BlockPos(column.getX(), y, column.getZ());
    }

    /**
     * Anything that is not a TamableAnimal never counts as sitting.
     */
    static boolean isSitting(Mob mob) {
        return mob instanceof TamableAnimal tame
                && (tame.isOrderedToSit() || tame.isInSittingPose());
    }

    // ------------------------------------------------------------------ //
    // Spawning
    // ------------------------------------------------------------------ //

    /**
     * Spawns the actor through the manager, falling back to a direct spawn, then
     * puts it in {@code PERFORM} holding the favourite tool and lets it use doors.
     */
    public static Optional<UnderstudyEntity> spawnActor(ServerPlayer player, ServerLevel level,
            Vec3 at, float yaw, boolean publicVisible) {
        UnderstudyEntity actor = null;
        // An exception or an empty result from the manager both fall through to the direct spawn.
        try {
            actor = UnderstudyManager.spawnScripted(player, level, at, yaw,
                    UnderstudyStage.PERFECT, publicVisible)
                    .orElse(null);
        } catch (RuntimeException e) {
            MiraLia.LOGGER.warn("[SFO] scripted Understudy refused;"
                    + " spawning the performer directly", e);
        }
        if (actor == null) {
            actor = ModEntities.UNDERSTUDY.get().create(level);
            if (actor == null) return Optional.empty();
            actor.moveTo(at.x, at.y, at.z, yaw, 0.0F);
            actor.setYHeadRot(yaw);
            actor.setTarget(player.getUUID(), player.getGameProfile().getName(), null);
            actor.setStage(UnderstudyStage.PERFECT);
            actor.setShadow(true);
            actor.setPublic(publicVisible);
            // If the level refuses the entity, nothing is returned and nothing is configured.
            if (!level.addFreshEntity(actor)) return Optional.empty();
        }
        // Runs on both spawn paths.
        actor.setMode(UnderstudyMode.PERFORM);
        actor.setItemSlot(EquipmentSlot.MAINHAND,
                favouriteTool(player));
        actor.addTag("sfo_finale_actor");
        // Let the actor open and pass through doors.
        if (actor.getNavigation() instanceof GroundPathNavigation ground) {
            ground.setCanOpenDoors(true);
            ground.setCanPassDoors(true);
            actor.addBehaviourGoal(1, new OpenDoorGoal(actor, false));
        }
        return Optional.of(actor);
    }

    /** The favourite tool from the ledger as a stack, or an empty stack. */
    public static ItemStack favouriteTool(ServerPlayer player) {
        // Unknown ids come back from the item registry as air, so the filter also covers them.
        return player.getData(ModAttachments.LEDGER).habits().favoriteTool()
                .map(id -> BuiltInRegistries.ITEM.get(id))
                .filter(item -> item != Items.AIR)
                .map(item -> item.getDefaultInstance())
                .orElse(ItemStack.EMPTY);
    }

    // ------------------------------------------------------------------ //
    // Runtime
    // ------------------------------------------------------------------ //

    /**
     * The walking performer: owns the actor, the called pet (if any), and the
     * progress along the stops.
     */
    public static final class Performance {
        private final UUID owner;
        private final ServerLevel level;
        private final BlockPos anchor;
        private final BlockPos homeSpot;
        private final List<Stop> stops;
        private final UnderstudyEntity actor;
        private int index;
        private int pauseLeft;
        private boolean signed;
        private boolean goingHome;
        private boolean home;
        private int ticks;
        private int stuckTicks;
        private int noPathCount;
        private int repathIn;
        private int homeUnsticks;
        private double bestDistance = Double.MAX_VALUE;
        @Nullable private Mob pet;
        @Nullable private FollowActorGoal petGoal;

        // Swing mimicry: the player's last three swings and the replay schedule.
        private final List<Long> swings = new ArrayList<>();
        private final List<Long> mimicSchedule = new ArrayList<>();
        private boolean mimicked;
        private long mimicEnd = -1L;

        public Performance(UUID owner, ServerLevel level, BlockPos anchor,
                BlockPos homeSpot, List<Stop> stops, UnderstudyEntity actor) {
            this.owner = owner;
            this.level = level;
            this.anchor = anchor;
            this.homeSpot = homeSpot;
            this.stops = List.copyOf(stops);
            this.actor = actor;
        }

        public UnderstudyEntity actor() {
            return actor;
        }

        public List<Stop> stops() {
            return stops;
        }

        public boolean isHome() {
            return home;
        }

        /** One server tick. Returns true once the actor is home or removed. */
        public boolean tick(ServerPlayer player, long now) {
            ticks++;
            if (actor.isRemoved()) {
                home = true;
                return true;
            }
            // The mimic runs ahead of every other check, including the home check, and the walk is
            // frozen until the schedule is empty and 50 ticks after the last replayed swing have
            // passed. The && binds tighter than ||.
            if (!mimicSchedule.isEmpty() || mimicEnd >= 0L && now < mimicEnd) {
                tickMimic(now);
                return false;
            }
            if (home) return true;
            // Running past MAX_TICKS only turns the actor homeward; it never ends the performance
            // by itself. The counters reset because progress is now measured against a new target.
            if (!goingHome && (index >= stops.size() || ticks > MAX_TICKS)) {
                goingHome = true;
                stuckTicks = 0;
                noPathCount = 0;
                repathIn = 0;
                bestDistance = Double.MAX_VALUE;
            }
            // This is null only when going home, so the index can equal stops.size() here without
            // a get() out of range. An empty route heads home on the first tick.
            Stop stop = goingHome ? null : stops.get(index);
            BlockPos target = goingHome ? homeSpot : stop.pos();
            double distance = actor.position().distanceTo(Vec3.atBottomCenterOf(target));
            // Stops need the actor within 2 blocks. Home accepts anything within 2.6.
            if (distance < 2.0 || (goingHome && distance < 2.6)) {
                actor.getNavigation().stop();
                if (goingHome) {
                    home = true;
                    return true;
                }
                arrive(player, stop);
                return false;
            }
            // Repath every few ticks; unstick after repeated refusals or no progress.
            if (--repathIn <= 0) {
                repathIn = REPATH_TICKS;
                if (actor.getNavigation().moveTo(target.getX() + 0.5, target.getY(),
                        target.getZ() + 0.5, 1.0)) {
                    noPathCount = 0;
                } else if (++noPathCount >= NO_PATH_LIMIT) {
                    unstick(target);
                    // Returns early so the progress check below cannot unstick a second time on
                    // the same tick.
                    return false;
                }
            }
            // Progress only counts when the actor gets at least half a block closer than its best
            // so far. 161 ticks without that triggers an unstick.
            if (distance < bestDistance - 0.5) {
                bestDistance = distance;
                stuckTicks = 0;
            } else if (++stuckTicks > STUCK_TICKS) {
                unstick(target);
            }
            return false;
        }

        /**
         * Called on every tick the actor is within range of the stop. The sign is placed only on
         * the first call. If the actor drifts out of range during the pause, it paths back to the
         * same stop without placing a second sign.
         */
        private void arrive(ServerPlayer player, Stop stop) {
            if (!signed) {
                signed = true;
                pauseLeft = STOP_PAUSE_TICKS;
                actor.getNavigation().stop();
                String text = FinaleStage.serverText(stop.signKey(), stop.args().toArray());
                FinaleStage.placeSign(level, stop.pos(), anchor, text, owner);
                if (stop.kind() == Kind.PET && stop.pet() != null) callPet(player, stop);
            }
            // The pause counts down only while the actor is in range, and the sign-placing tick
            // counts as one of the 80.
            if (--pauseLeft <= 0) {
                index++;
                signed = false;
                stuckTicks = 0;
                noPathCount = 0;
                repathIn = 0;
                bestDistance = Double.MAX_VALUE;
            }
        }

        /** The pet is called: a player-line in chat and a follow goal on the actor. */
        private void callPet(ServerPlayer player, Stop stop) {
            Entity entity = level.getEntity(stop.pet());
            if (!(entity instanceof Mob mob) || isSitting(mob) || !mob.isAlive()) return;
            String petName = stop.args().isEmpty() ? "" : stop.args().get(0);
            Component line = Component.translatable("chat.type.text", player.getDisplayName(),
                    Component.translatable("miralia.finale.pet_call", petName));
            for (ServerPlayer viewer : level.players()) {
                // The owner hears the call from anywhere. Other players hear it only within 64
                // blocks of the actor. "chat.type.text" makes it read as the player's own chat
                // line.
                if (viewer.getUUID().equals(owner) || viewer.distanceToSqr(actor) <= 64.0 * 64.0) {
                    viewer.sendSystemMessage(line);
                }
            }
            this.pet = mob;
            this.petGoal = new FollowActorGoal(mob, actor);
            // Priority 0 puts following ahead of the pet's other goals until releasePet removes
            // it.
            mob.goalSelector.addGoal(0, petGoal);
        }

        /**
         * Teleports the actor (and pet) next to the target when nobody can see it;
         * otherwise skips the current stop, or on the way home gives up after
         * {@link #MAX_HOME_UNSTICKS} tries.
         */
        private void unstick(BlockPos target) {
            stuckTicks = 0;
            noPathCount = 0;
            repathIn = 0;
            bestDistance = Double.MAX_VALUE;
            BlockPos hop = FinaleStage.findStandable(level, target, 2).orElse(target);
            Vec3 to = Vec3.atBottomCenterOf(hop);
            // Both the current spot and the destination must be unobserved. Otherwise no teleport
            // happens.
            if (Sightlines.isUnobserved(level, actor.position())
                    && Sightlines.isUnobserved(level, to)) {
                actor.teleportTo(to.x, to.y, to.z);
                if (pet != null && pet.isAlive()) pet.teleportTo(to.x, to.y, to.z);
            } else if (!goingHome) {
                // A skipped stop never gets its sign. If this was the last stop, the next tick
                // starts the way home.
                index++; // skip to the next stop
                signed = false;
            } else if (++homeUnsticks >= MAX_HOME_UNSTICKS) {
                actor.getNavigation().stop();
                home = true;
            }
        }

        /**
         * Swing mimicry: after three swings the actor replays them once with the
         * same timing, then says its line. Returns true when it starts.
         */
        public boolean onSwing(ServerPlayer player, long now) {
            swings.add(now);
            if (swings.size() > 3) swings.remove(0);
            // Mimicry happens at most once per performance. Later swings only refresh the last
            // three timestamps.
            if (mimicked || swings.size() < 3) return false;
            mimicked = true;
            actor.getNavigation().stop();
            // Turn partly away from the player.
            double dx = player.getX() - actor.getX();
            double dz = player.getZ() - actor.getZ();
            // 57.29... converts radians to degrees. atan2 minus 90 is the yaw that faces the
            // player, and the extra 110 turns the actor 110 degrees away from that.
            float away = (float) (Mth.atan2(dz, dx) * 57.2957763671875) - 90.0F + 110.0F;
            actor.setYRot(away);
            actor.setYHeadRot(away);
            actor.setYBodyRot(away);
            // Example: swings at ticks 100, 110 and 130 with now = 130 give replays at 142, 152
            // and 172. Each gap is at least 4 ticks.
            long start = now + 12L;
            mimicSchedule.add(start);
            mimicSchedule.add(start + Math.max(4L, swings.get(1) - swings.get(0)));
            mimicSchedule.add(start + Math.max(4L, swings.get(1) - swings.get(0))
                    + Math.max(4L, swings.get(2) - swings.get(1)));
            return true;
        }

        private void tickMimic(long now) {
            actor.getNavigation().stop();
            // A while rather than an if, so several swings that fall due on the same tick all
            // play, and the line is still spoken once the last one fires.
            while (!mimicSchedule.isEmpty() && now >= mimicSchedule.get(0)) {
                mimicSchedule.remove(0);
                actor.swing(InteractionHand.MAIN_HAND, true);
                actor.triggerAction("swing_mimic");
                if (mimicSchedule.isEmpty()) {
                    // Last swing replayed: speak the line.
                    mimicEnd = now + 50L;
                    FinaleStage.cueNear(level, actor.position().add(0, 1.6, 0), VIEW_RADIUS,
                            Cue.sound(ModSounds.LINE_I_KNOW_THIS_PART.value(),
                                    actor.position().add(0, 1.6, 0), 1.0F, 1.0F, SoundSource.VOICE));
                    for (ServerPlayer viewer : level.players()) {
                        // The action-bar line goes only to the owner, while the sound is cued to
                        // anyone around the actor within VIEW_RADIUS.
                        if (viewer.getUUID().equals(owner)) {
                            viewer.displayClientMessage(Component.translatable(
                                            "miralia.finale.line.i_know_this_part")
                                    .withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC), true);
                        }
                    }
                }
            }
        }

        /**
         * Lies down in the bed if possible; otherwise at the bed's head (or where
         * it stands) with the lie-down pose. Returns true if it lay in the bed.
         */
        public boolean lieDown(@Nullable BlockPos bed) {
            releasePet();
            actor.getNavigation().stop();
            actor.setMode(UnderstudyMode.RESIDE);
            // The pet is released and RESIDE is set before either outcome.
            if (bed != null && UnderstudyManager.lieInBed(actor, bed)) return true;
            if (bed != null) {
                BlockPos head = FinaleStage.bedHead(level, bed);
                // 0.5625 is the 9/16-block height of a bed's top.
                actor.teleportTo(head.getX() + 0.5, head.getY() + 0.5625, head.getZ() + 0.5);
            }
            actor.triggerAction("lie_down");
            // With AI off the actor stays in the pose where it was put.
            actor.setNoAi(true);
            return false;
        }

        /** Stops the pet following the actor. */
        public void releasePet() {
            if (pet != null && petGoal != null) {
                pet.goalSelector.removeGoal(petGoal);
                pet.getNavigation().stop();
            }
            // Both fields are cleared even when only one was set.
            pet = null;
            petGoal = null;
        }

        /** Exit cleanup: pet freed, actor discarded. */
        public void discard() {
            releasePet();
            UnderstudyManager.discard(actor);
        }
    }

    /** Makes a pet follow the actor, recomputing its path every 10 ticks. */
    static final class FollowActorGoal extends Goal {
        private final Mob pet;
        private final UnderstudyEntity actor;
        private int recalc;

        FollowActorGoal(Mob pet, UnderstudyEntity actor) {
            this.pet = pet;
            this.actor = actor;
            setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
        }

        @Override
        public boolean canUse() {
            // The pet stops following as soon as it sits or the actor dies, and canContinueToUse
            // applies the same rule.
            return actor.isAlive() && !isSitting(pet);
        }

        @Override
        public boolean canContinueToUse() {
            return canUse();
        }

        @Override
        public void tick() {
            pet.getLookControl().setLookAt(actor, 10.0F, pet.getMaxHeadXRot());
            // recalc starts at 0, so the first tick paths at once.
            if (--recalc > 0) return;
            recalc = 10;
            // A squared distance of 6 is about 2.45 blocks. Closer than that, the pet stands
            // still.
            if (pet.distanceToSqr(actor) > 6.0) {
                pet.getNavigation().moveTo(actor, 1.2);
            } else {
                pet.getNavigation().stop();
            }
        }

        @Override
        public void stop() {
            pet.getNavigation().stop();
        }
    }
}
