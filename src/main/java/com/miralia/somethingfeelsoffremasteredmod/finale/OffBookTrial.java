/*
 * Stages a timed trial in which an UnderstudyEntity actor gives a player predicted stage
 * directions and counts how often the player acts off script. start spawns the actor on the
 * house's first mark, builds the script from the player's Ledger and returns the trial, and the
 * caller then drives tick once per server tick. Static event listeners find the player's active
 * trial through ClosingNight. They pass acts to observe, which dims the house lights on a match,
 * or to unscripted, which counts improvisations in the session. When a threshold, the lights or
 * the time limit ends the scene, conclude records the result, and a 200-tick climax plays before
 * isFinished turns true.
 */
package com.miralia.somethingfeelsoffremasteredmod.finale;

import com.miralia.somethingfeelsoffremasteredmod.core.director.Sightlines;
import com.miralia.somethingfeelsoffremasteredmod.core.ledger.HearthSnapshots;
import com.miralia.somethingfeelsoffremasteredmod.core.ledger.Ledger;
import com.miralia.somethingfeelsoffremasteredmod.core.ledger.Vocabulary;
import com.miralia.somethingfeelsoffremasteredmod.core.perceive.Cue;
import com.miralia.somethingfeelsoffremasteredmod.core.perceive.CueSender;
import com.miralia.somethingfeelsoffremasteredmod.core.perceive.PayloadSender;
import com.miralia.somethingfeelsoffremasteredmod.core.schedule.ServerScheduler;
import com.miralia.somethingfeelsoffremasteredmod.net.CameraEffectPayload;
import com.miralia.somethingfeelsoffremasteredmod.registry.ModAttachments;
import com.miralia.somethingfeelsoffremasteredmod.registry.ModDimensions;
import com.miralia.somethingfeelsoffremasteredmod.registry.ModSounds;
import com.miralia.somethingfeelsoffremasteredmod.understudy.UnderstudyEntity;
import com.miralia.somethingfeelsoffremasteredmod.understudy.UnderstudyManager;
import com.miralia.somethingfeelsoffremasteredmod.understudy.UnderstudyMode;

import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.Vec3i;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.BarrelBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.SignBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.SignBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.ServerChatEvent;
import net.neoforged.neoforge.event.entity.living.LivingEntityUseItemEvent;
import net.neoforged.neoforge.event.entity.living.LivingEvent;
import net.neoforged.neoforge.event.entity.player.AnvilRepairEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;

@EventBusSubscriber(modid = "miralia")
public final class OffBookTrial {

    /**
     * 2400 ticks counted from start, measured only before the climax begins.
     */
    public static final int DURATION_TICKS = 20 * 120;   // the scene never runs past two minutes
    public static final int OFF_BOOK_AT = 5;          // unscripted acts that end the scene outright
    /**
     * A lower threshold used only when the scene ends on time or because the actor vanished: three
     * or more counted acts still give OFF_BOOK, and fewer give ON_BOOK.
     */
    public static final int OFF_BOOK_ON_TIMEOUT = 3;
    /**
     * The climax length in ticks, measured from conclude; tickClimax sets finished once this many
     * have passed.
     */
    public static final int CLIMAX_TICKS = 200;

    /**
     * The prefix for translation keys, so line("places") resolves to miralia.finale.line.places.
     */
    public static final String LINE_PREFIX = "miralia.finale.line.";
    /**
     * Kind tags passed to session.countUnscripted to name the sort of improvisation seen.
     */
    public static final String KIND_BLOCK = "block";
    public static final String KIND_STAND = "stand";
    public static final String KIND_SIGN = "sign";
    public static final String KIND_CHAT = "chat";
    public static final String KIND_NAME = "name";

    private final GalleryBuilder.TrialHouse house;
    private final UnderstudyEntity actor;
    private final List<StageDirections.Direction> script;
    /**
     * Every word on record for the player; chat or sign text containing none of these counts as
     * unscripted.
     */
    private final Set<String> knownWords;
    /**
     * The server tick at which the trial began; elapsed time is measured from it.
     */
    private final long start;

    /**
     * Stays -1 until the first direction opens 60 ticks in, then holds the script index of the
     * active direction.
     */
    private int directionIndex = -1;
    private long directionStart;
    /**
     * Set once the active direction is met or judged, which stops later matches, repeats and
     * closing checks for it.
     */
    private boolean directionDone;
    /**
     * Set by onChat on any message in the wings and reset with each new direction, so that a
     * SAY_NOTHING window can be judged.
     */
    private boolean chattedInWindow;
    /**
     * The house mark the actor is currently headed for; it starts at 0, where start spawns him.
     */
    private int markIndex;

    @Nullable
    private FinaleSavedData.TrialResult result;
    /**
     * Holds -1 before conclude and the conclude tick afterwards; any value of zero or more
     * switches tick over to the climax.
     */
    private long climaxStart = -1;
    private boolean finished;

    // Embodied observation state
    private float lastYaw;
    /**
     * Degrees of yaw change summed over the current 20-tick window.
     */
    private float turned;
    private int turnWindow;
    /**
     * The block the player last stood in, paired with stillTicks, which counts consecutive ticks
     * spent there.
     */
    private BlockPos stillPos = BlockPos.ZERO;
    private int stillTicks;
    /**
     * Wing positions already judged, so standing in the same spot again never counts twice.
     */
    private final Set<BlockPos> strangeSpotsCounted = new HashSet<>();
    /**
     * Consecutive ticks spent within 2.5 blocks of the furnace; it resets as soon as the player
     * leaves.
     */
    private int furnaceTicks;

    private OffBookTrial(GalleryBuilder.TrialHouse house, UnderstudyEntity actor,
                         List<StageDirections.Direction> script, Set<String> knownWords, long start) {
        this.house = house;
        this.actor = actor;
        this.script = script;
        this.knownWords = knownWords;
        this.start = start;
    }

    public static Optional<OffBookTrial> start(ServerPlayer player, ServerLevel wings,
                                               GalleryBuilder.TrialHouse house, FinaleSavedData.Session session) {
        // The actor always begins on the first mark, facing the player, and no trial is created if
        // spawning fails.
        BlockPos far = house.marks().get(0);
        Vec3 at = Vec3.atBottomCenterOf(far);
        float yaw = yawTowards(at, player.position());
        Optional<UnderstudyEntity> spawned = PerformanceRoute.spawnActor(player, wings, at, yaw, false);
        if (spawned.isEmpty()) return Optional.empty();

        UnderstudyEntity actor = spawned.get();
        actor.setMode(UnderstudyMode.STAND);

        Ledger ledger = player.getData(ModAttachments.LEDGER);
        // True only when the ledger names a top block and the player carries at least one of its
        // item; predict receives it along with which house features exist.
        boolean hasBlock = StageDirections.topBlock(ledger)
                .map(id -> player.getInventory().countItem(BuiltInRegistries.BLOCK.get(id).asItem()) > 0)
                .orElse(false);
        // The seed XORs the player's UUID low bits with the current tick count, so the script
        // varies between players and between attempts.
        List<StageDirections.Direction> script = StageDirections.predict(
                ledger, house.bed().isPresent(), house.furnace().isPresent(),
                house.container().isPresent(), house.door().isPresent(), hasBlock,
                RandomSource.create(player.getUUID().getLeastSignificantBits() ^ player.server.getTickCount()));

        OffBookTrial trial = new OffBookTrial(house, actor, script, knownWords(ledger),
                player.server.getTickCount());
        // Seeding lastYaw with the current yaw keeps the first watchBody delta from counting the
        // jump from zero as a turn.
        trial.lastYaw = player.getYRot();
        // The session reads NONE while the scene runs, until conclude writes the outcome.
        session.setTrialResult(FinaleSavedData.TrialResult.NONE);

        // "Places." — the stage is set, nothing has begun.
        CueSender.queue(player, Cue.sound(ModSounds.LINE_PLACES.value(), at.add(0, 1.6, 0), 1, 1, SoundSource.VOICE));
        player.displayClientMessage(line("places"), true);
        // The current lights step is sent as a fraction of HOUSE_LIGHT_STEPS; for example, step 3
        // out of 6 steps would send 0.5.
        PayloadSender.send(player, CameraEffectPayload.of(CameraEffectPayload.Kind.HOUSE_LIGHTS, 0,
                session.houseLightsStep() / (float) FinaleSavedData.HOUSE_LIGHT_STEPS));
        return Optional.of(trial);
    }

    /**
     * Joins the vocabulary keys with the words Vocabulary.words finds in recorded chat, in sign
     * lines, and in book titles and excerpts, which are joined with a space so the words at their
     * edges stay apart.
     */
    private static Set<String> knownWords(Ledger ledger) {
        Set<String> words = new HashSet<>(ledger.vocabulary().keySet());
        ledger.words().chat().forEach(l -> words.addAll(Vocabulary.words(l.text())));
        ledger.works().signs().forEach(s -> s.lines().forEach(l -> words.addAll(Vocabulary.words(l))));
        ledger.works().books().forEach(b -> words.addAll(Vocabulary.words(b.title() + " " + b.excerpt())));
        return words;
    }

    public UnderstudyEntity actor() { return actor; }

    public GalleryBuilder.TrialHouse house() { return house; }

    public boolean isFinished() { return finished; }

    public boolean inClimax() { return climaxStart >= 0; }

    /** Returns true once the scene has fully closed. */
    public boolean tick(ServerPlayer player, FinaleSavedData.Session session, long now) {
        if (finished) return true;
        // After conclude, only the climax runs: directions, body watching and end checks all stop.
        if (climaxStart >= 0) {
            tickClimax(player, now);
            return finished;
        }

        if (actor.isRemoved()) {
            // The actor is gone; the scene ends on the current count.
            conclude(player, session, session.unscriptedActs() >= OFF_BOOK_ON_TIMEOUT
                    ? FinaleSavedData.TrialResult.OFF_BOOK : FinaleSavedData.TrialResult.ON_BOOK, now);
            // Returns false even though the scene has concluded, because the climax still has to
            // play on later ticks.
            return false;
        }

        long elapsed = now - start;

        // After a short pause, a new direction every 240 ticks.
        int wanted = elapsed >= 60
                ? (int) ((elapsed - 60) / 240)
                : -1;
        // Once the wanted index runs past the end of the script, no new direction is opened, and
        // the last one stays active until the scene concludes, except a "say nothing" direction,
        // which is judged when its window runs out.
        if (wanted != directionIndex && wanted < script.size()) {
            // Examples: elapsed 59 gives -1, elapsed 60 to 299 gives 0, and elapsed 300 gives 1.
            // The outgoing direction is closed first, so an unbroken SAY_NOTHING is credited
            // before the index moves on.
            closeDirection(player, session, now);
            // With an empty script, wanted is never below its size, so no direction ever opens and
            // only the end conditions apply.
            directionIndex = wanted;
            directionStart = now;
            directionDone = false;
            chattedInWindow = false;
            player.displayClientMessage(script.get(directionIndex).text(), true);
        } else if (wanted >= script.size() && directionIndex >= 0 && !directionDone
                && script.get(directionIndex).kind() == StageDirections.Kind.SAY_NOTHING) {
            // Past the last window, a pending SAY_NOTHING is judged once and then marked done, so
            // this branch never fires again.
            closeDirection(player, session, now);
            directionDone = true;
        } else if (directionIndex >= 0 && !directionDone
                && (now - directionStart) % 60 == 0) {
            // Still waiting. He repeats it, quietly.
            player.displayClientMessage(script.get(directionIndex).text(), true);
        }

        // Body checks run on every tick, whether or not a direction is open; observe drops any act
        // that arrives with no open direction.
        watchBody(player, session);
        // The actor turns toward the player only after his path is done, so facing does not pull
        // against navigation.
        if (actor.getNavigation().isDone()) {
            face(actor, player.position());
        }

        // These are checked in order: five counted acts end the scene OFF_BOOK at once, fully
        // dimmed lights end it ON_BOOK, and at 2400 ticks the threshold of three decides.
        if (session.unscriptedActs() >= OFF_BOOK_AT) {
            conclude(player, session, FinaleSavedData.TrialResult.OFF_BOOK, now);
        } else if (session.houseLightsStep() <= 0) {
            conclude(player, session, FinaleSavedData.TrialResult.ON_BOOK, now);
        } else if (elapsed >= DURATION_TICKS) {
            conclude(player, session, session.unscriptedActs() >= OFF_BOOK_ON_TIMEOUT
                    ? FinaleSavedData.TrialResult.OFF_BOOK : FinaleSavedData.TrialResult.ON_BOOK, now);
        }
        return false;
    }

    /**
     * Credits the active direction only if it is SAY_NOTHING and no chat happened in its window;
     * any other unmet direction lapses without anything being counted.
     */
    private void closeDirection(ServerPlayer player, FinaleSavedData.Session session, long now) {
        if (directionIndex < 0 || directionDone) return;
        StageDirections.Direction d = script.get(directionIndex);
        // "Say nothing" is kept by saying nothing; it is judged when its window closes.
        if (d.kind() == StageDirections.Kind.SAY_NOTHING && !chattedInWindow) {
            onScript(player, session);
        }
    }

    private void watchBody(ServerPlayer player, FinaleSavedData.Session session) {
        float yaw = player.getYRot();
        // wrapDegrees keeps each delta within a half-turn, so turning from 179 to -179 adds 2
        // degrees, not 358.
        turned += Math.abs(Mth.wrapDegrees(yaw - lastYaw));
        lastYaw = yaw;
        // Every 20 ticks the sum is judged: 150 degrees or more within that window reads as
        // looking behind, and the tally then restarts.
        if (++turnWindow >= 20) {
            if (turned >= 150) observe(player, session, StageDirections.Act.of(StageDirections.Kind.LOOK_BEHIND));
            turned = 0;
            turnWindow = 0;
        }

        house.bed().ifPresent(bed -> {
            // Being within 2.5 blocks of the bed centre, compared squared as 6.25, offers
            // GO_TO_BED on every tick spent there.
            if (player.position().distanceToSqr(Vec3.atCenterOf(bed)) <= 2.5 * 2.5) {
                observe(player, session, StageDirections.Act.of(StageDirections.Kind.GO_TO_BED));
            }
        });

        if (house.furnace().isPresent()
                && player.position().distanceToSqr(Vec3.atCenterOf(house.furnace().get())) <= 2.5 * 2.5) {
            // The stay must last 40 consecutive ticks; after that, observe is offered the act on
            // every tick until the player leaves.
            if (++furnaceTicks >= 40) {
                observe(player, session, StageDirections.Act.of(StageDirections.Kind.STAND_BY_FURNACE));
            }
        } else {
            furnaceTicks = 0;
        }

        BlockPos here = player.blockPosition();
        if (here.equals(stillPos)) {
            // The check fires only when a stay reaches exactly 60 ticks, so one continuous stay is
            // judged once, and moving resets the count.
            if (++stillTicks == 60) checkStrangeSpot(player, session, here);
        } else {
            stillPos = here;
            stillTicks = 0;
        }
    }

    /**
     * Counts a KIND_STAND act when the player lingers at a house spot whose real counterpart the
     * player's routine never recorded.
     */
    private void checkStrangeSpot(ServerPlayer player, FinaleSavedData.Session session, BlockPos here) {
        if (!house.contains(player.position())) return;
        // Only positions that map back to the real house can count.
        Optional<BlockPos> real = house.realOf(here);
        // Spots with no real counterpart are not recorded, while a spot already in the set ends
        // the check.
        if (real.isEmpty() || !strangeSpotsCounted.add(here)) return;

        Ledger ledger = player.getData(ModAttachments.LEDGER);
        GlobalPos realPos = GlobalPos.of(house.snapshot().get().dimension(), real.get());
        // Turns are matched by the cell4Key of the real position and marks by a distSqr of at most
        // 4, that is, within two blocks.
        long cell = Ledger.cell4Key(real.get());
        boolean stood = ledger.routine().turns().stream().anyMatch(t ->
                t.dimension() == realPos.dimension() && t.cell() == cell)
                || ledger.routine().marks().stream().anyMatch(m ->
                m.pos().dimension() == realPos.dimension() && m.pos().pos().distSqr(real.get()) <= 4);
        if (!stood) unscripted(player, session, KIND_STAND);
    }

    /**
     * Credits the act only when no climax is running, a direction is open and not done, and
     * StageDirections.matches pairs the act with that direction.
     */
    void observe(ServerPlayer player, FinaleSavedData.Session session, StageDirections.Act act) {
        if (climaxStart >= 0 || finished) return;
        if (act.kind() == StageDirections.Kind.SAY_NOTHING) return; // handled at window close, where silence can be proven
        if (directionIndex < 0 || directionDone) return;
        if (!StageDirections.matches(script.get(directionIndex), act)) return;
        onScript(player, session);
    }

    private void onScript(ServerPlayer player, FinaleSavedData.Session session) {
        directionDone = true;
        // left is the value the session returns, sent as a fraction of HOUSE_LIGHT_STEPS; tick
        // separately concludes ON_BOOK once houseLightsStep reaches zero or below.
        int left = session.dimHouseLights();
        FinaleSavedData.get(player.server).setDirty();
        PayloadSender.send(player, CameraEffectPayload.of(CameraEffectPayload.Kind.HOUSE_LIGHTS, 40, left / (float) FinaleSavedData.HOUSE_LIGHT_STEPS));
        CueSender.queue(player, Cue.sound(ModSounds.HOUSE_LIGHTS_DOWN.value(),
                player.position().add(0, 3, 0), 0.8f, 1, SoundSource.AMBIENT));
        // A correct read carries him to the next mark.
        if (markIndex + 1 < house.marks().size()) {
            // On the last mark he stays put, so markIndex never passes the final index.
            markIndex++;
            BlockPos mark = house.marks().get(markIndex);
            actor.setMode(UnderstudyMode.PERFORM);
            actor.getNavigation().moveTo(mark.getX() + 0.5, mark.getY(), mark.getZ() + 0.5, 0.8);
            // After 60 ticks he returns to STAND, unless he was removed or the climax has since
            // taken over his mode.
            ServerScheduler.later(60, () -> {
                if (!actor.isRemoved() && climaxStart < 0) actor.setMode(UnderstudyMode.STAND);
            });
        }
    }

    /**
     * The session decides whether this kind is counted; only an accepted count makes the actor
     * stumble and ask for his line.
     */
    void unscripted(ServerPlayer player, FinaleSavedData.Session session, String kind) {
        if (climaxStart >= 0 || finished) return;
        if (!session.countUnscripted(kind)) return;
        FinaleSavedData.get(player.server).setDirty();
        UnderstudyManager.stumble(actor);
        CueSender.queue(player, Cue.sound(ModSounds.LINE_REQUEST.value(),
                actor.position().add(0, 1.6, 0), 0.9f, 1, SoundSource.VOICE));
        player.displayClientMessage(line("request"), true);
    }

    /**
     * Only the first call takes effect, and setting climaxStart hands every later tick to
     * tickClimax.
     */
    private void conclude(ServerPlayer player, FinaleSavedData.Session session, FinaleSavedData.TrialResult outcome, long now) {
        if (climaxStart >= 0) return;
        result = outcome;
        session.setTrialResult(outcome);
        FinaleSavedData.get(player.server).setDirty();
        climaxStart = now;
        // A removed actor is left alone, but his last position still places the sound below.
        if (!actor.isRemoved()) {
            actor.getNavigation().stop();
            actor.setMode(UnderstudyMode.STAND);
            face(actor, player.position());
        }
        CueSender.queue(player, Cue.sound(ModSounds.LINE_THAT_WAS_ME.value(),
                actor.position().add(0, 1.6, 0), 1, 1, SoundSource.VOICE));
        player.displayClientMessage(thatWasMe(player), true);
    }

    /**
     * The timeline runs from conclude: at 60 ticks he moves, at 130 he speaks, from 170 an
     * OFF_BOOK actor is discarded once out of sight, and at 200 the scene is finished.
     */
    private void tickClimax(ServerPlayer player, long now) {
        long t = now - climaxStart;
        if (t == 60 && !actor.isRemoved()) {
            if (result == FinaleSavedData.TrialResult.ON_BOOK) {
                // Carry him to within two blocks of the player.
                Vec3 toward = player.position().subtract(actor.position());
                // Scales the gap so he stops two blocks short: a 10-block gap gives a factor of
                // 0.8 and an 8-block walk. A gap of two blocks or less gives 0, and the 0.1 floor
                // avoids dividing by zero.
                Vec3 downstage = actor.position().add(toward.scale(Math.max(0, (toward.length() - 2) / Math.max(0.1, toward.length()))));
                actor.setMode(UnderstudyMode.PERFORM);
                actor.getNavigation().moveTo(downstage.x, downstage.y, downstage.z, 0.7);
            } else {
                // Carry him ten blocks away from the player.
                Vec3 away = actor.position().subtract(player.position()).normalize().scale(10);
                // The direction from the player to the actor, stretched to 10 blocks, is added to
                // his position, so he retreats straight away from the player.
                Vec3 to = actor.position().add(away);
                actor.setMode(UnderstudyMode.PERFORM);
                actor.getNavigation().moveTo(to.x, to.y, to.z, 0.5);
                actor.triggerAction("stumble");
            }
        }
        if (t == 130 && !actor.isRemoved()) {
            if (result == FinaleSavedData.TrialResult.ON_BOOK) {
                actor.getNavigation().stop();
                face(actor, player.position());
                UnderstudyManager.bow(actor);
                CueSender.queue(player, Cue.sound(ModSounds.LINE_TAKE_IT_FROM_HERE.value(),
                        actor.position().add(0, 1.6, 0), 1, 1, SoundSource.VOICE));
                player.displayClientMessage(line("take_it_from_here"), true);
            } else {
                CueSender.queue(player, Cue.sound(ModSounds.LINE_REQUEST.value(),
                        actor.position().add(0, 1.6, 0), 0.45f, 0.9f, SoundSource.VOICE));
                player.displayClientMessage(line("request"), true);
            }
        }
        // When he fails, he is taken down once the player can no longer see him.
        if (t >= 170 && result == FinaleSavedData.TrialResult.OFF_BOOK && !actor.isRemoved()
                && !Sightlines.canSee(player, actor.getEyePosition())) {
            UnderstudyManager.discard(actor);
        }
        // finished is set even if an OFF_BOOK actor is still in view at 200 ticks.
        if (t >= CLIMAX_TICKS) finished = true;
    }

    /**
     * Picks the closing line: the first block broken, else the first block placed, else the plain
     * line. Days are shown one-based, so day 0 reads as 1.
     */
    static Component thatWasMe(ServerPlayer player) {
        Ledger.Firsts firsts = player.getData(ModAttachments.LEDGER).firsts();
        Optional<Ledger.FirstBlock> broken = firsts.firstBroken();
        if (broken.isPresent()) {
            return Component.translatable(LINE_PREFIX + "that_was_me.broken",
                    Component.translatable(BuiltInRegistries.BLOCK.get(broken.get().block()).getDescriptionId()),
                    Long.toString(broken.get().day() + 1)).withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC);
        }
        Optional<Ledger.FirstBlock> placed = firsts.firstPlaced();
        if (placed.isPresent()) {
            return Component.translatable(LINE_PREFIX + "that_was_me.placed",
                    Component.translatable(BuiltInRegistries.BLOCK.get(placed.get().block()).getDescriptionId()),
                    Long.toString(placed.get().day() + 1)).withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC);
        }
        return line("that_was_me");
    }

    /**
     * Every spoken line shares this gray italic style.
     */
    static Component line(String id) {
        return Component.translatable(LINE_PREFIX + id).withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC);
    }

    public void discard() {
        UnderstudyManager.discard(actor);
    }

    /**
     * Sets body, head and facing yaw together so that none of them lags behind the others.
     */
    private static void face(UnderstudyEntity entity, Vec3 target) {
        float yaw = yawTowards(entity.position(), target);
        entity.setYRot(yaw);
        entity.setYHeadRot(yaw);
        entity.setYBodyRot(yaw);
    }

    /**
     * Converts the horizontal direction into yaw, where 0 faces +Z. A target one block along +Z
     * gives atan2(1, 0) = 90 degrees, minus 90, which is 0; a target along +X gives -90.
     */
    static float yawTowards(Vec3 from, Vec3 to) {
        return (float) (Mth.atan2(to.z - from.z, to.x - from.x) * Mth.RAD_TO_DEG) - 90;
    }

    // --- Observation wiring -------------------------------------------------

    private static Optional<OffBookTrial> active(Object entity) {
        // Only server players in the wings dimension can have a trial; anything else yields empty.
        if (entity instanceof ServerPlayer player && ModDimensions.isWings(player.level())) {
            return ClosingNight.trial(player);
        }
        return Optional.empty();
    }

    private static FinaleSavedData.Session session(ServerPlayer player) {
        return FinaleSavedData.get(player.server).sessionFor(player.getUUID());
    }

    @SubscribeEvent
    public static void onPlace(BlockEvent.EntityPlaceEvent event) {
        active(event.getEntity()).ifPresent(trial -> {
            ServerPlayer player = (ServerPlayer) event.getEntity();
            BlockState placed = event.getPlacedBlock();
            ResourceLocation id = BuiltInRegistries.BLOCK.getKey(placed.getBlock());
            FinaleSavedData.Session session = session(player);
            trial.observe(player, session, new StageDirections.Act(StageDirections.Kind.PLACE_BLOCK, id));
            Ledger ledger = player.getData(ModAttachments.LEDGER);
            // The same placement can satisfy a PLACE_BLOCK direction and also count as unscripted
            // when the ledger has never recorded this block type.
            if (!ledger.placedTypes().contains(id)) trial.unscripted(player, session, KIND_BLOCK);
            // Read a placed sign's text once the player has had time to write it.
            if (placed.getBlock() instanceof SignBlock) {
                BlockPos pos = event.getPos().immutable();
                // The sign is read twice; the 400-tick read matters only when the first found no
                // words, because a counted sign is skipped.
                ServerScheduler.later(100, () -> trial.checkSign(player, pos));
                ServerScheduler.later(400, () -> trial.checkSign(player, pos));
            }
        });
    }

    /**
     * Signs already counted, so that the two delayed reads count a sign at most once.
     */
    private final Set<BlockPos> signsCounted = new HashSet<>();

    private void checkSign(ServerPlayer player, BlockPos pos) {
        // Runs later from the scheduler, so it rechecks the trial and the player; a sign gone by
        // then is ignored.
        if (finished || player.isRemoved() || signsCounted.contains(pos)) return;
        BlockEntity be = player.level().getBlockEntity(pos);
        if (!(be instanceof SignBlockEntity sign)) return;
        StringBuilder text = new StringBuilder();
        for (Component c : sign.getFrontText().getMessages(false)) text.append(c.getString()).append(' ');
        // Both faces are read, and a space follows each line so words never merge across lines.
        for (Component c : sign.getBackText().getMessages(false)) text.append(c.getString()).append(' ');
        List<String> words = Vocabulary.words(text.toString());
        // A sign without words is not recorded, which leaves the later read free to judge it.
        if (words.isEmpty()) return;
        // One known word anywhere on either face is enough to spare the sign.
        boolean anyKnown = words.stream().anyMatch(knownWords::contains);
        if (!anyKnown) {
            signsCounted.add(pos);
            unscripted(player, session(player), KIND_SIGN);
        }
    }

    @SubscribeEvent
    public static void onBreak(BlockEvent.BreakEvent event) {
        active(event.getPlayer()).ifPresent(trial -> {
            ServerPlayer player = (ServerPlayer) event.getPlayer();
            ResourceLocation id = BuiltInRegistries.BLOCK.getKey(event.getState().getBlock());
            // Breaking is only matched against directions and never counts as unscripted.
            trial.observe(player, session(player), new StageDirections.Act(StageDirections.Kind.BREAK_BLOCK, id));
        });
    }

    @SubscribeEvent
    public static void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
        active(event.getEntity()).ifPresent(trial -> {
            ServerPlayer player = (ServerPlayer) event.getEntity();
            BlockState state = player.level().getBlockState(event.getPos());
            FinaleSavedData.Session session = session(player);
            if (state.getBlock() instanceof ChestBlock
                    || state.getBlock() instanceof BarrelBlock) {
                trial.observe(player, session, StageDirections.Act.of(StageDirections.Kind.OPEN_CHEST));
            } else if (state.getBlock() instanceof DoorBlock) {
                trial.observe(player, session, StageDirections.Act.of(StageDirections.Kind.OPEN_DOOR));
            } else if (state.is(BlockTags.BEDS)) {
                // Using a bed counts as going to bed, but the player does not sleep.
                event.setCanceled(true);
                // Cancelling with SUCCESS reports the click as handled while stopping the sleep.
                event.setCancellationResult(InteractionResult.SUCCESS);
                trial.observe(player, session, StageDirections.Act.of(StageDirections.Kind.GO_TO_BED));
            }
        });
    }

    @SubscribeEvent
    public static void onChat(ServerChatEvent event) {
        active(event.getPlayer()).ifPresent(trial -> {
            ServerPlayer player = event.getPlayer();
            FinaleSavedData.Session session = session(player);
            // Set before any word check, so even a message with no words breaks a SAY_NOTHING
            // window.
            trial.chattedInWindow = true;
            List<String> words = Vocabulary.words(event.getRawText());
            if (words.isEmpty()) return;
            // A word he had heard before is one thing; a word he had not is an improvisation.
            if (words.stream().noneMatch(trial.knownWords::contains)) {
                trial.unscripted(player, session, KIND_CHAT);
            }
        });
    }

    @SubscribeEvent
    public static void onJump(LivingEvent.LivingJumpEvent event) {
        active(event.getEntity()).ifPresent(trial -> {
            ServerPlayer player = (ServerPlayer) event.getEntity();
            trial.observe(player, session(player), StageDirections.Act.of(StageDirections.Kind.JUMP));
        });
    }

    @SubscribeEvent
    public static void onEat(LivingEntityUseItemEvent.Finish event) {
        // Items without food properties are skipped before the trial lookup; only finished uses of
        // food reach observe.
        if (event.getItem().getFoodProperties(event.getEntity()) == null) return;
        active(event.getEntity()).ifPresent(trial -> {
            ServerPlayer player = (ServerPlayer) event.getEntity();
            trial.observe(player, session(player), StageDirections.Act.of(StageDirections.Kind.EAT));
        });
    }

    /** Using a custom name tag on an entity is unscripted; the naming itself is blocked. */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onEntityInteract(PlayerInteractEvent.EntityInteract event) {
        active(event.getEntity()).ifPresent(trial -> {
            // Only a tag carrying a custom name triggers this, so a plain name tag passes through.
            if (event.getItemStack().is(Items.NAME_TAG)
                    && event.getItemStack().has(DataComponents.CUSTOM_NAME)) {
                ServerPlayer player = (ServerPlayer) event.getEntity();
                event.setCanceled(true);
                event.setCancellationResult(InteractionResult.SUCCESS);
                trial.unscripted(player, session(player), KIND_NAME);
            }
        });
    }

    /** Taking a custom-named item from an anvil is unscripted. */
    @SubscribeEvent
    public static void onAnvilRename(AnvilRepairEvent event) {
        active(event.getEntity()).ifPresent(trial -> {
            // Counts whenever the taken output carries a custom name.
            if (event.getOutput().has(DataComponents.CUSTOM_NAME)) {
                ServerPlayer player = (ServerPlayer) event.getEntity();
                trial.unscripted(player, session(player), KIND_NAME);
            }
        });
    }
}
